package com.dalrirel.stubserver;

/** The context hub: geofences, beacons, signed events and locations, solved tasks and their rewards. */
public class Events {

    void register(StubServer s) {
    }
}
