// Part of the stand-in of the app's servers (StubServer).
package com.dalrirel.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/** One request to the stand-in server: query and form fields decoded, `_method` applied, session resolved. */
public class Request {

    public final StubServer server;
    public final String host;
    public final String path;
    public String method;
    public final Map<String, String> query = new LinkedHashMap<String, String>();
    public final Map<String, String> form = new LinkedHashMap<String, String>();
    public final Map<String, String> cookies = new LinkedHashMap<String, String>();
    public final String userAgent;
    Matcher match;
    String newSession;

    Request(StubServer server, HttpExchange ex) throws IOException {
        this.server = server;
        String h = ex.getRequestHeaders().getFirst("Host");
        host = h == null ? "" : h.replaceAll(":\\d+$", "");
        path = ex.getRequestURI().getRawPath();
        method = ex.getRequestMethod();
        userAgent = ex.getRequestHeaders().getFirst("User-Agent");
        parse(ex.getRequestURI().getRawQuery(), query);
        byte[] body = StubServer.readAll(ex.getRequestBody());
        if (body.length > 0) {
            parse(new String(body, StandardCharsets.UTF_8), form);
        }
        if (form.containsKey("_method")) {
            method = form.get("_method").toUpperCase();
        }
        List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String line : cookieHeaders) {
                for (String part : line.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) {
                        cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                    }
                }
            }
        }
    }

    private static void parse(String s, Map<String, String> into) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        // the app sends some query parts unencoded ("[", ">", Chinese); a bare "%" would break the decoder
        return URLDecoder.decode(s.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
    }

    /** A form field, or else a query field. */
    public String param(String name) {
        String v = form.get(name);
        return v != null ? v : query.get(name);
    }

    /** The n-th group of the route's path pattern. */
    public String group(int n) {
        return match.group(n);
    }

    /** The account of this request's session, or null. */
    public Accounts.Account account() {
        return server.accounts.bySession(cookies.get(Accounts.SESSION));
    }

    /** Starts a new session for the account; the answer sets the cookie. */
    public void startSession(Accounts.Account a) {
        newSession = server.accounts.newSession(a);
        cookies.put(Accounts.SESSION, newSession);
    }
}
