/*
 * Fetches the public pay-users summary with one GET through the shared UtilVolley, to a URL fixed
 * at class load.
 */
package com.dalrirel.uapp.model;

import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp_contexhub_lib.AppConfig;

public class USumModel extends UtilVolley {
    private static String url= AppConfig.getApiHost()+"/pay/users/public.json";
    public static void getSum(JsonResponse response) {
        BaseApplication.getUtilVolley().get(url, response);
    }
}
