/*
 * Refreshes the stored coin balance: every intent this receiver gets triggers a user-info fetch,
 * and on success the pay_user balance is passed to Dalrirel.setUserCoin. sendRefresh broadcasts
 * the action this receiver is named for.
 */
package com.dalrirel.uapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.model.UserModel;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefreshBroadcast extends BroadcastReceiver {

    public static final String ACTION_REFRESH = "com.dalrirel.uapp.refresh";
    public static final String P_TYPE = "notification_type";
    private static final String TAG = "RefreshBroadcast";

    /**
     * A public no-argument constructor lets the system create the receiver when it is declared in
     * the manifest.
     */
    public RefreshBroadcast() {

    }

    /**
     * The intent's action and extras are not checked, so every delivered intent starts the same
     * fetch.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, " Receive : refresh action,refreshing");
        // 更新coin balance
        UserModel.fetchUserInfo(new UtilVolley.JsonResponse() {

            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {
                Log.d(TAG, "更新用户数据成功");
                try {
                    // getInt takes a number or numeric string; an empty or null balance throws
                    // JSONException and the stored count stays.
                    int balance = response.getJSONObject("pay_user").getInt("balance");
                    Dalrirel.setUserCoin(balance);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Failures are ignored, leaving the stored balance as it was.
            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    public static void sendRefresh(Context context) {
        Log.d(TAG, " send refresh");
        // Implicit broadcast that carries only the action and no extras.
        Intent refresh = new Intent();
        refresh.setAction(ACTION_REFRESH);
        context.sendBroadcast(refresh);
    }

}
