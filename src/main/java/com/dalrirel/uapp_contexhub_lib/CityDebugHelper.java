/*
 * Holds a fixed list of four cities and the selected one in static state guarded by the class
 * lock. Every accessor calls ensureCity, so the list is built on first use. changeLocation
 * overwrites a location with the selected city without looking at DEBUG_CITY, so callers check
 * isDebugCityOn first.
 */
package com.dalrirel.uapp_contexhub_lib;

import com.amap.api.location.AMapLocation;

import java.util.ArrayList;

public class CityDebugHelper {

    private static CityInfo mCurrentCity;
    private static ArrayList<CityInfo> mCityList;

    public static boolean DEBUG_CITY = false;

    public static synchronized void init() {
        mCityList = new ArrayList<>();
        mCityList.add(new CityInfo("北京市", 39.973564, 116.382599));
        mCityList.add(new CityInfo("天津市", 39.038742, 117.701808));
        mCityList.add(new CityInfo("福州市", 26.069134, 119.308986));
        mCityList.add(new CityInfo("邛崃市", 30.410135, 103.460488));
        // Calling init again rebuilds the list and resets the selection to the first entry.
        mCurrentCity = mCityList.get(0);
    }

    public static synchronized ArrayList<CityInfo> getCityList() {
        ensureCity();
        return mCityList;
    }

    public static synchronized CityInfo getCurrentCity() {
        ensureCity();
        return mCurrentCity;
    }

    public static synchronized void trunDebugCity(boolean status) {
        DEBUG_CITY = status;
    }

    public static synchronized boolean isDebugCityOn() {
        return DEBUG_CITY;
    }

    public static synchronized void setDebugCity(int cityIndex) {
        ensureCity();
        if (cityIndex < 0 || cityIndex >= mCityList.size()) {
            // Out-of-range indexes fall back to the first city; with four cities, index 4 or -1
            // selects index 0.
            cityIndex = 0;
        }
        mCurrentCity = mCityList.get(cityIndex);
    }

    public static synchronized AMapLocation changeLocation(AMapLocation mapLocation) {
        ensureCity();
        mapLocation.setCity(mCurrentCity.getName());
        mapLocation.setLatitude(mCurrentCity.getLatitude());
        mapLocation.setLongitude(mCurrentCity.getLongitude());
        return mapLocation;
    }

    private static synchronized void ensureCity() {
        if (mCurrentCity == null || mCityList == null) {
            init();
        }
    }
}
