package com.dalrirel.stubserver;

/** Settings, web pages, sharing, the sign-in and consume popups, code scan, the image host. */
public class Pages {

    void register(StubServer s) {
    }
}
