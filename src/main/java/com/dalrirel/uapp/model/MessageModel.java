/*
 * Posts notification data to two notification_manager endpoints on the touch host. postDevice
 * registers a device token together with its app and version ids, and openLogs records that a user
 * opened a message on a device. Each builds a form map and hands it to the shared UtilVolley
 * instance.
 */
package com.dalrirel.uapp.model;

import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp_contexhub_lib.AppConfig;

import java.util.HashMap;

public class MessageModel extends UtilVolley {

    private final String TAG= "MessageModel";
    private static final String urlDevice = AppConfig.getTouchHost()+"/notification_manager/devices.json";
    private static final String urlLog = AppConfig.getTouchHost()+"/notification_manager/open_logs.json";

    public static void postDevice(String token, String appId, String versionId, JsonResponse jsonResponse){
        HashMap<String,String> request = new HashMap<String,String>();
        // The token is sent under the key ios_token.
        request.put("ios_token", token);
        request.put("app_id", appId);
        request.put("version_id", versionId);
        BaseApplication.getUtilVolley().post(urlDevice, request, jsonResponse);
    }

    public static void openLogs(String userId, String messageId, String deviceId, JsonResponse jsonResponse){
        HashMap<String,String> request = new HashMap<String,String>();
        request.put("open_log[user_id]", userId);
        request.put("open_log[message_id]", messageId);
        request.put("open_log[device_id]", deviceId);
        BaseApplication.getUtilVolley().post(urlLog, request, jsonResponse);
    }
}
