package com.dalrirel.stubserver;

/** Push devices, open logs, app versions and the update APK. */
public class Messages {

    void register(StubServer s) {
    }
}
