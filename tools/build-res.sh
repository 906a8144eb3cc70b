#!/usr/bin/env bash
# Compiles src/main/res with Debian's aapt2, ids pinned to those of the committed R.java,
# and makes the stand-in server's TLS certificate. Usage: build-res.sh <framework-res.apk> <target dir>
set -euo pipefail
fw=$1; out=$2
mkdir -p "$out/res"
awk '
/public static final class [a-z]+ *\{/ { type = $5; next }
# integer/google_play_services_version (a library id, unused) shares its id with style/AppBaseTheme
type != "styleable" && type != "integer" && /public static final int [A-Za-z0-9_]+ *= *[0-9]+;/ {
    name = $5; v = $7; sub(/;.*/, "", v)
    printf "com.dalrirel.uapp:%s/%s = 0x%08x\n", type, name, v
}' src/main/java/com/dalrirel/uapp/R.java > "$out/res/stable-ids.txt"
rm -f "$out/res/compiled.zip"
aapt2 compile --dir src/main/res -o "$out/res/compiled.zip"
aapt2 link -I "$fw" --manifest src/main/AndroidManifest.xml --stable-ids "$out/res/stable-ids.txt" \
    -A src/main/assets --auto-add-overlay -o "$out/uapp.ap_" "$out/res/compiled.zip"
if [ ! -f "$out/stub-server.jks" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storepass changeit \
        -keypass changeit -keystore "$out/stub-server.jks" -dname "CN=www.example" \
        -ext "SAN=dns:www.example,dns:touch.example,dns:ulife.example,dns:t0.example,dns:i0.example,dns:epm.example,dns:wx.example,dns:mqtt.example,dns:localhost"
fi
