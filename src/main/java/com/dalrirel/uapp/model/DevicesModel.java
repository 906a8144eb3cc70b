/*
 * Sends device requests to the "/core/devices/" endpoint through the shared UtilVolley instance.
 * Activating a device and resending its code are POSTs with a "put" override, and show fetches a
 * device either by numeric id or by identifier.
 */
package com.dalrirel.uapp.model;

import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp_contexhub_lib.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class DevicesModel extends UtilVolley {

    private static final String url = AppConfig.getApiHost()+"/core/devices/";

    /**
     * The device id goes into the path and the activation code into the form.
     */
    public static void activate(String coreDeviceId, String activation_code, JsonResponse jsonResponse){

        Map<String,String> request = new HashMap<String, String>();

        request.put("_method", "put");
        request.put("core_device[activation_code]", activation_code);

        BaseApplication.getUtilVolley().post(url+coreDeviceId+"/activate.json", request, jsonResponse);
    }

    public static void send_activation_code(String id,JsonResponse jsonResponse){

        Map<String,String> request = new HashMap<String, String>();

        request.put("_method", "put");

        BaseApplication.getUtilVolley().post(url+id+"/send_activation_code.json", request, jsonResponse);
    }

    public static void show(int id,JsonResponse jsonResponse){
        BaseApplication.getUtilVolley().get(url+id+".json", jsonResponse);
    }

    public static void show(String deviceIdentifier,JsonResponse jsonResponse){
        // Looks the device up by identifier using path id 0 with version fixed to 1; the
        // identifier goes into the query as given.
        BaseApplication.getUtilVolley().get(url+"0.json?core_device[version]=1&core_device[identifier]="+deviceIdentifier, jsonResponse);
    }
}
