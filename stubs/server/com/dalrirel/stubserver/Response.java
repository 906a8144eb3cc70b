// Part of the stand-in of the app's servers (StubServer).
package com.dalrirel.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** An answer of the stand-in server; handlers may return one, or any JSON value. */
public class Response {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    int status = 200;
    String type = "application/json; charset=utf-8";
    byte[] body = new byte[0];
    final Map<String, String> headers = new LinkedHashMap<String, String>();

    public static Response json(Object o) {
        Response r = new Response();
        String s = o == null ? "" : o instanceof String ? (String) o
                : o instanceof JsonElement ? GSON.toJson((JsonElement) o) : GSON.toJson(o);
        r.body = s.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    public static Response status(int status, String text) {
        Response r = json(text);
        r.status = status;
        return r;
    }

    public static Response bytes(String type, byte[] body) {
        Response r = new Response();
        r.type = type;
        r.body = body;
        return r;
    }

    public Response header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    void send(HttpExchange ex) throws IOException {
        for (Map.Entry<String, String> h : headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        StubServer.write(ex, status, type, body);
    }
}
