/*
 * Fetches geofences for a city, reports the user's location to the server as a signed post, and
 * asks an outside service to convert coordinates. The location report is built as nested JSON,
 * serialized into the query_string parameter and sent through postWithSign, so the signature
 * covers exactly the text that is sent.
 */
package com.dalrirel.model;

import android.net.Uri;

import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.uapp_contexhub_lib.UtilHelper;
import com.dalrirel.utils.AppInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoFenceModel extends ContextHubModel {

    private static final String url = AppConfig.getULifeHost() + "/geofences.json";
    private static final String convert_url = "http://api.zdoz.net/gcj2wgs.aspx";
    private static final String location_url = AppConfig.getULifeHost() + "/user_locations.json";

    public static void getGeoFences(String city, JsonResponse jsonResponse) {

        // Percent-encodes the city so non-ASCII names and spaces stay valid in the query; a space,
        // for example, becomes %20.
        String city_code = Uri.encode(city);
        get(url + "?city=" + city_code, jsonResponse);
    }

    public static void postLocation(String user_id, String city, String located_at, double lat, double lon, double alt, String device_id, JsonResponse jsonResponse) {
        JSONObject post = new JSONObject();
        JSONObject location = new JSONObject();
        JSONObject geo_context = new JSONObject();

        try {
            post.put("timestamp", UtilHelper.getNow());
            post.put("app_agent","android");
            post.put("app_version", AppInfo.getVersionName());
            post.put("user_id",user_id);
            post.put("device_id", device_id);

            location.put("user_id", user_id);
            location.put("city",city);
            location.put("located_at",located_at);
            location.put("os","android");

            post.put("location", location);

            // Course and speed are always sent as -1.
            geo_context.put("course", -1);
            geo_context.put("speed", -1);
            geo_context.put("longitude", lon);
            geo_context.put("latitude",lat);
            geo_context.put("altitude", alt);

            // location is already inside post; JSONObject keeps the reference, so geo_context
            // still shows up in post.toString().
            location.put("geo_context", geo_context);

        }catch (JSONException e) {
            // On a JSONException the partly built JSON is still signed and sent.
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        params.put(QUERY_STRING, post.toString());

        postWithSign(location_url, params, jsonResponse);
    }

    /**
     * Coordinates are appended by Double's toString, for example 31.2 and 121.5 give
     * lat=31.2&lng=121.5.
     */
    public static void convertLocation(double lat, double lon, JsonResponse jsonResponse){
        get(convert_url + "?lat=" + lat + "&lng=" + lon, jsonResponse);
    }
}
