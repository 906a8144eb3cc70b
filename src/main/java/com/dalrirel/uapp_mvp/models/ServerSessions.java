/*
 * Gson model. The clock stays a raw string; nothing here parses it.
 */
package com.dalrirel.uapp_mvp.models;

/**
 * The sessions answer; only the server clock ("yyyy-MM-dd HH:mm:ss") is read.
 */
public class ServerSessions {
    private String current_time;

    public String getCurrent_time() {
        return current_time;
    }
}
