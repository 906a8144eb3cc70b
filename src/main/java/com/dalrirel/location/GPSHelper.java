/*
 * Keeps one location as a JSON string under a single key in a shared-preferences file, so that any
 * process of the app can save it and later read it back as an AMapLocation.
 */
package com.dalrirel.location;

import android.content.Context;
import android.content.SharedPreferences;

import com.amap.api.location.AMapLocation;
import com.dalrirel.uapp_contexhub_lib.AMapConvertor;

import org.json.JSONException;
import org.json.JSONObject;

public class GPSHelper {
    public final static String TAG = "GPSHelper";

    /**
     * Used as both the preferences file name and the key inside it.
     */
    public static final String SHARE_P_LOCATION = "share_preference_location";

    /**
     * Returns null when the stored text does not parse as a JSON object, because the exception is
     * swallowed.
     */
    public static AMapLocation getLocation(Context context){
        // MODE_MULTI_PROCESS rechecks the file for changes made by another process.
        SharedPreferences sp = context.getSharedPreferences(SHARE_P_LOCATION, Context.MODE_MULTI_PROCESS);
        AMapLocation aMapLocation= null;
        try {
            JSONObject locationJsonObject = new JSONObject(sp.getString(SHARE_P_LOCATION, ""));
            aMapLocation = AMapConvertor.jsonToAMap(locationJsonObject);

        } catch (JSONException e) {

        }
        return aMapLocation;
    }

    public static void saveLocation(Context context, JSONObject location) {
        SharedPreferences sp = context.getSharedPreferences(SHARE_P_LOCATION, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SHARE_P_LOCATION, location.toString());
        // commit writes synchronously before returning; its success result is ignored.
        editor.commit();
    }

    public static void clearLocation(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARE_P_LOCATION, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        // Overwrites the value rather than removing the key.
        editor.putString(SHARE_P_LOCATION, "");
        editor.commit();
    }
}
