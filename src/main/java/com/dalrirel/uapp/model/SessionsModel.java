/*
 * Logs in, reads and ends sessions, and keeps the id of the last logged-in account in a static
 * field. login checks the login string locally before sending anything. It then wraps the caller's
 * JsonResponse so the account id can be read from a successful reply.
 */
package com.dalrirel.uapp.model;

import com.android.volley.VolleyError;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.utils.DataVerify;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionsModel extends UtilVolley {

    private static final String url = AppConfig.getApiHost()+"/sessions.json";
    private static final String createUrl = AppConfig.getApiHost()+"/core/sessions.json";
    private static final String destroyUrl = AppConfig.getApiHost()+"/sessions/";
    /**
     * Stays 0 until a login reply is parsed, and is shared by every caller; destory does not reset
     * it.
     */
    private static int userId = 0;

    public static int getUserId(){
        return userId;
    }

    public static void getSessions(JsonResponse jsonResponse){
        BaseApplication.getUtilVolley().get(url, jsonResponse);
    }

    public static void login(String login,String password,final JsonResponse jsonResponse){
        Map<String,String> request = new HashMap<String, String>();
        // An email goes to account[login] and a mobile number to account[phone], with email
        // checked first. Anything else fails at once through onError with a VolleyError, and no
        // request is made.
        if(DataVerify.isEmail(login))    request.put("account[login]",login);
        else if(DataVerify.isMobileNO(login)) request.put("account[phone]",login);
        else {
            jsonResponse.onError(new VolleyError("login format error"));
            return;
        }
        request.put("account[password]",password);
        // remember_me is always sent as "1".
        request.put("remember_me","1");
        BaseApplication.getUtilVolley().post(createUrl, request, new JsonResponse() {
            @Override
            public void onSuccess(JSONObject response,JSONArray responseArray) {
                try {
                    // The caller's onSuccess runs before userId is stored, so getUserId inside
                    // that callback still returns the previous value. If account or id is missing,
                    // the JSONException is printed and userId keeps its old value.
                    jsonResponse.onSuccess(response,responseArray);
                    SessionsModel.userId = response.getJSONObject("account").getInt("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                jsonResponse.onError(error);
            }
        });
    }
    /**
     * Ends a session with a POST to /sessions/{id}.json that carries "_method" set to "delete".
     */
    public static void destory(int id,JsonResponse jsonResponse){
        Map<String,String> request = new HashMap<>();
        request.put("_method","delete");
        BaseApplication.getUtilVolley().post(destroyUrl + id + ".json", request, jsonResponse);
    }
}
