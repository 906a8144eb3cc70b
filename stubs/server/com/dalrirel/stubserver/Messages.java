// Part of the stand-in of the app's servers (StubServer).
package com.dalrirel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Push devices, open logs, app versions and the update APK. Versions come from
 * data/messages-versions.json; the broker itself runs in StubServer (publish).
 */
public class Messages {

    /** Push topic ("uapp/<deviceId>") → the app version it registered with. */
    private final Map<String, String> mDevices = new ConcurrentHashMap<String, String>();
    /** Message id → the device ids that opened it. */
    private final ConcurrentHashMap<String, List<String>> mOpens = new ConcurrentHashMap<String, List<String>>();
    /** Android versions out besides those of the data file: a test adds them and clears them. */
    public final List<String> released = new CopyOnWriteArrayList<String>();

    void register(StubServer s) {
        // a device registers its push topic (sent as ios_token)
        s.on("POST", "/notification_manager/devices\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                String topic = req.param("ios_token");
                if (topic == null || topic.isEmpty()) {
                    return StubServer.error("ios_token 不能为空");
                }
                mDevices.put(topic, String.valueOf(req.param("version_id")));
                JsonObject o = new JsonObject();
                o.addProperty("ios_token", topic);
                o.addProperty("app_id", req.param("app_id"));
                o.addProperty("version_id", req.param("version_id"));
                return o;
            }
        });
        // a pushed message was opened on a device
        s.on("POST", "/notification_manager/open_logs\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                String messageId = String.valueOf(req.param("open_log[message_id]"));
                mOpens.putIfAbsent(messageId, Collections.synchronizedList(new ArrayList<String>()));
                mOpens.get(messageId).add(String.valueOf(req.param("open_log[device_id]")));
                JsonObject o = new JsonObject();
                o.addProperty("user_id", req.param("open_log[user_id]"));
                o.addProperty("message_id", messageId);
                o.addProperty("device_id", req.param("open_log[device_id]"));
                return o;
            }
        });
        // versions of an app and os above number[gt], compared part by part as the app does
        s.on("GET", "/notification_manager/versions\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) throws Exception {
                String above = req.param("number[gt]");
                JsonArray versions = StubServer.data("messages-versions.json").getAsJsonArray();
                for (String number : released) {
                    JsonObject v = new JsonObject();
                    v.addProperty("app_id", "1");
                    v.addProperty("os", "Android");
                    v.addProperty("number", number);
                    v.addProperty("desc", number);
                    v.addProperty("mode", "false");
                    versions.add(v);
                }
                JsonArray out = new JsonArray();
                for (JsonElement e : versions) {
                    JsonObject v = e.getAsJsonObject();
                    String number = v.get("number").getAsString();
                    if (v.get("app_id").getAsString().equals(req.param("appid"))
                            && v.get("os").getAsString().equals(req.param("os"))
                            && (above == null || compare(number, above) > 0)) {
                        JsonObject o = new JsonObject();
                        o.addProperty("number", number);
                        o.add("desc", v.get("desc"));
                        o.addProperty("download_url", "http://" + req.host + "/notification_manager/apk/uapp-" + number + ".apk");
                        o.add("mode", v.get("mode"));
                        out.add(o);
                    }
                }
                return out;
            }
        });
        // the APK of an Android version: a small zip holding its manifest
        s.on("GET", "/notification_manager/apk/uapp-([\\w.]+)\\.apk", new StubServer.Handler() {
            @Override
            public Object handle(Request req) throws Exception {
                for (JsonElement e : StubServer.data("messages-versions.json").getAsJsonArray()) {
                    JsonObject v = e.getAsJsonObject();
                    if (v.get("os").getAsString().equals("Android") && v.get("number").getAsString().equals(req.group(1))) {
                        return Response.bytes("application/vnd.android.package-archive", apk(req.group(1)));
                    }
                }
                return Response.status(404, "not found");
            }
        });
    }

    private static byte[] apk(String number) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        zip.write(("<manifest package=\"com.dalrirel.uapp\" android:versionName=\"" + number + "\"/>")
                .getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    /** Compares version numbers part by part, a longer number part being the greater: "1.10" is above "1.9". */
    private static int compare(String v1, String v2) {
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");
        for (int i = 0; i < p1.length && i < p2.length; i++) {
            int c = p1[i].matches("\\d+") && p2[i].matches("\\d+") ? p1[i].length() - p2[i].length() : 0;
            if (c == 0) {
                c = p1[i].compareToIgnoreCase(p2[i]);
            }
            if (c != 0) {
                return c;
            }
        }
        return p1.length - p2.length;
    }

    /** The app version a push topic was registered with, or null. */
    public String registered(String topic) {
        return mDevices.get(topic);
    }

    /** The device ids that reported opening a message. */
    public List<String> openedBy(int messageId) {
        List<String> devices = mOpens.get(String.valueOf(messageId));
        return devices == null ? new ArrayList<String>() : new ArrayList<String>(devices);
    }
}
