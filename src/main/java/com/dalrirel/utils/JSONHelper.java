/*
 * Thin wrappers over optJSONArray and optJSONObject: a missing key, a JSON null or a value of
 * another type gives null. A null json object throws NullPointerException.
 */
package com.dalrirel.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads that give null for a missing key or a JSON null instead of throwing.
 */
public class JSONHelper {

    public static JSONArray getJsonArray(JSONObject json, String key) {
        return json.optJSONArray(key);
    }

    public static JSONObject getJsonObject(JSONObject json, String key) {
        return json.optJSONObject(key);
    }
}
