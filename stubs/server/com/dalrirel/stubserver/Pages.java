// Part of the stand-in of the app's servers (StubServer).
package com.dalrirel.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** Settings, web pages, sharing, the sign-in and consume popups, code scan, the image host. */
public class Pages {

    /** ImgHelper's sized path: "<path>.<size name>.jpg". */
    private static final Pattern SIZED = Pattern.compile("(.+)\\.(\\w+)\\.jpg");
    /** A size name's width and optional height: "fw640", "m90", "cp145x150". */
    private static final Pattern SIZE = Pattern.compile("[a-z]*(\\d+)(?:x(\\d+))?");
    /** Width of an image asked for without a size, or by a size name without digits. */
    private static final int ORIGINAL = 720;

    void register(StubServer s) {
        // the web pages of the touch and lottery hosts (data/pages-web.json, by host and path)
        s.on("GET", "/ulife/\\w+", new StubServer.Handler() {
            @Override
            public Object handle(Request req) throws Exception {
                JsonObject page = StubServer.data("pages-web.json").getAsJsonObject()
                        .getAsJsonObject(req.host + req.path);
                if (page == null) {
                    return Response.status(404, "not found");
                }
                String version = req.param("version");
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                        + page.get("title").getAsString() + "</title></head><body>"
                        + page.get("body").getAsString().replace("{version}", version == null ? "" : version)
                        + "</body></html>";
                return Response.bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        });
        // the image hosts: any path is an image, sized as ImgHelper.genImgUrl's suffix asks
        s.on("GET", "/.+", new StubServer.Handler() {
            @Override
            public Object handle(Request req) throws Exception {
                Matcher sized = SIZED.matcher(req.path);
                if (!req.host.equals("t0.example") && !req.host.equals("i0.example") && !sized.matches()) {
                    return Response.status(404, "{\"error\":{\"message\":\"not found\"}}");
                }
                return image(sized.matches() ? sized.group(1) : req.path, sized.matches() ? sized.group(2) : "");
            }
        });
    }

    /** The sign-in code at a store's counter: the app's download link naming the store's beacon (data/events-beacons.json). */
    public String signInCode(int storeId) throws Exception {
        for (JsonElement e : StubServer.data("events-beacons.json").getAsJsonArray()) {
            JsonObject b = e.getAsJsonObject();
            if (b.get("store_id").getAsInt() == storeId) {
                return "http://touch.example/ulife/uapp_download?UUID=" + b.get("uuid").getAsString()
                        + "&Major=" + b.get("major").getAsInt() + "&Minor=" + b.get("minor").getAsInt();
            }
        }
        return null;
    }

    /** A PNG of one colour (from the image's path), as wide (and high) as the size name says. */
    static Response image(String path, String size) throws Exception {
        Matcher m = SIZE.matcher(size);
        int w = m.matches() ? Integer.parseInt(m.group(1)) : ORIGINAL;
        int h = m.matches() && m.group(2) != null ? Integer.parseInt(m.group(2)) : w * 2 / 3;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0xffffff;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Response.bytes("image/png", out.toByteArray());
    }
}
