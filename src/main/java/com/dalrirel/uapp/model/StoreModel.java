/*
 * Fetches one store by id, optionally with a user id, or a list of stores filtered by city and
 * tags, from the ULife host through the shared UtilVolley instance.
 */
package com.dalrirel.uapp.model;

import android.net.Uri;

import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp_contexhub_lib.AppConfig;

public class StoreModel extends UtilVolley {

    private static final String store_url = AppConfig.getULifeHost()+"/stores/";
    private static final String stores_url = AppConfig.getULifeHost()+"/stores.json";

    public static void fetchStore(int storeId, JsonResponse jsonResponse) {
        BaseApplication.getUtilVolley().get(String.format(store_url+"%d.json",storeId),
                jsonResponse);
    }

    public static void fetchStore(int storeId, int userId, JsonResponse jsonResponse) {
        // userId is joined into the format string before formatting, and then %d takes storeId,
        // e.g. store 4 and user 9 give stores/4.json?user_id=9.
        BaseApplication.getUtilVolley().get(String.format(store_url+"%d.json?user_id="+userId,storeId),
                jsonResponse);
    }

    public static void fetchStores(String city, String tag, int userId,JsonResponse jsonResponse) {
        // City and tag are both Uri-encoded, and userId is formatted with %s, e.g. Shanghai, food
        // and 3 give stores.json?city=Shanghai&multi_tags=food&user_id=3.
        city = Uri.encode(city);
        tag = Uri.encode(tag);

        BaseApplication.getUtilVolley().get(String.format(stores_url+"?city=%s&multi_tags=%s&user_id=%s",city,tag,userId),
                jsonResponse);
    }
}
