package com.dalrirel.stubserver;

/** The home data: cities, the city's index (tags, stores, ads, geofences), merchants' limits, stores. */
public class Home {

    void register(StubServer s) {
    }
}
