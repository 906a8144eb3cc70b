/*
 * Builds beacon list queries for the beacons endpoint, filtered by either a geofence id or a store
 * id, and sends them through the inherited get.
 */
package com.dalrirel.model;

import com.dalrirel.uapp_contexhub_lib.AppConfig;

public class BeaconModel extends ContextHubModel {
    private static String url = AppConfig.getULifeHost() + "/beacons.json";

    public static void getBeaconsByGeo(int id, JsonResponse jsonResponse) {

        get(url + "?geofence_id=" + id, jsonResponse);
    }

    public static void getBeaconsByStore(int id, JsonResponse jsonResponse) {

        get(url + "?store_id=" + id, jsonResponse);
    }
}
