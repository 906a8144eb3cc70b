/*
 * Fetches home page data and city records and passes each reply to the caller's JsonResponse.
 * Every method encodes the city with Uri.encode before it enters the query. Home data comes from
 * the ULife host, city lookups from the API host.
 */
package com.dalrirel.uapp.model;

import android.net.Uri;
import android.util.Log;

import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp_contexhub_lib.AppConfig;

/**
 * Because this class does not extend UtilVolley, JsonResponse has to be qualified.
 */
public class HomeModel {
    private static final String TAG = "HomeModel";
    private static final String url = AppConfig.getULifeHost() + "/api/index.json";
    private static final String cityUrl = AppConfig.getApiHost()+"/pay/cities.json?where[name]=%s";

    public static void fetchHome(String city, UtilVolley.JsonResponse jsonResponse) {
        Log.d(TAG, "FetchHome");
        // Uri.encode escapes spaces and non-ASCII characters, as in the overload below.
        city = Uri.encode(city);
        BaseApplication.getUtilVolley().get(String.format(url+"?city=%s",city),
                jsonResponse);
    }

    /**
     * Same request with user_id added, e.g. city Beijing and user 12 give
     * index.json?city=Beijing&user_id=12.
     */
    public static void fetchHome(String city, int userId, UtilVolley.JsonResponse jsonResponse) {
        city = Uri.encode(city);
        BaseApplication.getUtilVolley().get(String.format(url+"?city=%s",city)+"&user_id="+userId,
                jsonResponse);
    }

    public static void fetchCity(String city, UtilVolley.JsonResponse jsonResponse) {
        city = Uri.encode(city);
        // cityUrl holds one %s, which takes the encoded city name.
        BaseApplication.getUtilVolley().get(String.format(cityUrl,city),jsonResponse);
    }
}
