/*
 * Copies an AMapLocation's provider, position, altitude, speed, bearing, time and city into a
 * JSONObject, and rebuilds a location from such an object. Both directions use the same key
 * constants, so what aMapTojson writes, jsonToAMap reads back. No other location fields are kept.
 */
package com.dalrirel.uapp_contexhub_lib;

import com.amap.api.location.AMapLocation;
import com.dalrirel.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts a location fix to JSON for the prefs cache (GPSHelper) and back.
 */
public class AMapConvertor {
    private static final String TAG = "AMapConvertor";

    private static final String PROVIDER = "provider";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ALTITUDE = "altitude";
    private static final String SPEED = "speed";
    private static final String BEARING = "bearing";
    private static final String TIME = "time";
    private static final String CITY = "city";

    public static JSONObject aMapTojson(AMapLocation location) {
        JSONObject json = new JSONObject();
        try {
            json.put(PROVIDER, location.getProvider());
            json.put(LATITUDE, location.getLatitude());
            json.put(LONGITUDE, location.getLongitude());
            json.put(ALTITUDE, location.getAltitude());
            // Speed and bearing are floats. They are widened to double here and narrowed back when
            // read.
            json.put(SPEED, (double) location.getSpeed());
            json.put(BEARING, (double) location.getBearing());
            json.put(TIME, location.getTime());
            // JSONObject.put with a null value removes the key, so a location without a city later
            // fails getString in jsonToAMap.
            json.put(CITY, location.getCity());
        } catch (JSONException e) {
            // A failure partway returns the object with only the keys put so far.
            e.printStackTrace();
            Log.e(TAG, "location to json error");
        }
        return json;
    }

    /**
     * Throws JSONException when a field is missing, so a broken cache reads as no location.
     */
    public static AMapLocation jsonToAMap(JSONObject json) throws JSONException {
        // Only the provider has a fallback ("lbs"). Every other key is required, and a missing one
        // throws.
        AMapLocation location = new AMapLocation(json.optString(PROVIDER, "lbs"));
        location.setLatitude(json.getDouble(LATITUDE));
        location.setLongitude(json.getDouble(LONGITUDE));
        location.setAltitude(json.getDouble(ALTITUDE));
        location.setSpeed((float) json.getDouble(SPEED));
        location.setBearing((float) json.getDouble(BEARING));
        location.setTime(json.getLong(TIME));
        location.setCity(json.getString(CITY));
        return location;
    }
}
