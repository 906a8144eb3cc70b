/*
 * Immutable name and coordinates, set once in the constructor and read through the getters.
 */
package com.dalrirel.uapp_contexhub_lib;

/**
 * A city with a fixed point, used by CityDebugHelper to fake the located city.
 */
public class CityInfo {
    private String mName;
    /**
     * Degrees exactly as the caller passes them; nothing checks their range.
     */
    private double mLatitude;
    private double mLongitude;

    public CityInfo(String name, double latitude, double longitude) {
        mName = name;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public String getName() {
        return mName;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
