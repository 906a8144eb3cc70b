/*
 * Runs every JSON request for the model classes through one shared Volley queue and hands results
 * to a JsonResponse callback. init must run first: it creates the queue, loads the RSA private key
 * used by postWithSign and reads the default WebView user agent. get and post go straight to
 * request, while postWithSign first signs the query_string entry and adds sign and app fields.
 * request parses the body as a JSON array or object and adds the token header only for the app's
 * own host, plus the shared user agent.
 */
package com.dalrirel.model;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.uapp_contexhub_lib.Base64;
import com.dalrirel.uapp_contexhub_lib.RSAHelper;
import com.dalrirel.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContextHubModel {

    private static final String TAG = ContextHubModel.class.getSimpleName();
    // The following lines of declare token
    private static final String APP = "app";
    private static final String UAPP = "uapp";
    private static final String SIGN = "sign";
    private static final String TOKEN = "Token token=\"YOUR_API_TOKEN\"";
    private static final String AUTH = "Authorization";
    /**
     * Initial per-attempt timeout; with one retry and a backoff multiplier of 1, Volley allows
     * 60000 ms for the first attempt and 60000 + 60000 × 1 = 120000 ms for the retry.
     */
    private static final int MY_SOCKET_TIMEOUT_MS = 60000;

    /**
     * Shared by every subclass; created only on the first init call, and while it is null request
     * logs an error and drops the call.
     */
    private static RequestQueue queue;

    /**
     * Encoded private key bytes set by init; it stays null if reading the key file throws.
     */
    private static byte[] privateKey = null;
    /**
     * Sent as the User-Agent header on every request while non-null.
     */
    public static String mUserAgent;

    public static final String QUERY_STRING = "query_string";

    /**
     * A repeat call keeps the existing queue but reloads the key and the user agent. The WebView
     * is built only to read its default user agent string.
     */
    public static void init(Context context) {
        if (queue == null)
            queue = Volley.newRequestQueue(context);

        try {
            privateKey = RSAHelper.getPrivateKeyFromFileDer(AppConfig.getPrivateKey(), context).getEncoded();

            WebView wv = new WebView(context);
            WebSettings ws = wv.getSettings();

            // This runs in the same try as the key load, so if the key cannot be read the user
            // agent is never set here.
            mUserAgent = ws.getUserAgentString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "ERROR when read privatekey");
        }

    }

    /**
     * Prepends once: if the agent already contains "Uapp", nothing changes, so repeated calls do
     * not stack. For example, "Uapp/1.2 " + "Mozilla/5.0…" gives "Uapp/1.2 Mozilla/5.0…". init
     * assigns mUserAgent directly, so a prefix set before init is overwritten.
     */
    public synchronized static void setPreUserAgent(String preUA) {
        if (mUserAgent == null)
            mUserAgent = "";
        if (mUserAgent.indexOf("Uapp") == -1)
            mUserAgent = preUA + mUserAgent;
    }

    public synchronized static String getPreUserAgent() {
        return mUserAgent;
    }

    public static void get(String url, JsonResponse jsonResponse) {

        request(Request.Method.GET, url, null, jsonResponse);
    }

    public static void post(String url, Map<String, String> post, JsonResponse jsonResponse) {
        request(Request.Method.POST, url, post, jsonResponse);
    }

    /**
     * Mutates the caller's map. The query_string value is signed with the platform-default byte
     * encoding. If signing throws for any reason, including a missing query_string entry, the
     * error is only logged and the map is posted without sign and app.
     */
    public static void postWithSign(String url, Map<String, String> post, JsonResponse jsonResponse) {

        String queryString = post.get(QUERY_STRING);
        try {
            byte[] sign = RSAHelper.sign(queryString.getBytes(), privateKey);

            String client_assertion = Base64.encodeToString(sign);
            Log.d(TAG, "sign: " + client_assertion);
            post.put(SIGN, client_assertion);
            post.put(APP, UAPP);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, " ERROR when sign arg");
        }
        Log.d(TAG, "post _ request: " + post);
        post(url, post, jsonResponse);
    }

    /**
     * Returns without any callback when init has not run. On success, at most one of the two JSON
     * arguments is non-null. A body that starts with neither [ nor { after trimming, an empty body
     * for example, reaches onSuccess with both null.
     */
    public static void request(int method, final String url, final Map<String, String> params, final JsonResponse jsonResponse) {
        if (queue == null) {
            Log.e(TAG, "queue not init,please init model first");
            return;
        }
        Log.d(TAG, "request url:" + url);
        StringRequest strRequest;
        strRequest = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArr = null;
                    JSONObject jsonObj = null;

                    if (response.trim().startsWith("["))
                        jsonArr = new JSONArray(response);
                    else if (response.trim().startsWith("{"))
                        jsonObj = new JSONObject(response);

                    jsonResponse.onSuccess(jsonObj, jsonArr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures are wrapped as a VolleyError, so callers handle network and
                    // format errors in the single onError path.
                    jsonResponse.onError(new VolleyError("convert response to JSONObject or JSONArray error"));
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                jsonResponse.onError(volleyError);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A fresh map is built for each request, so a later change to mUserAgent applies
                // to requests sent after it.
                Map<String, String> headers = new HashMap<String, String>();
                // the token only goes to the app's own server
                if (url.startsWith(AppConfig.getULifeHost()))
                    headers.put(AUTH, TOKEN);
                Log.d(TAG, " User-Agent" + mUserAgent);
                if (mUserAgent != null)
                    headers.put("User-Agent", mUserAgent);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Null for get calls; Volley reads params only when it builds a POST or PUT body.
                return params;
            }
        };

        DefaultRetryPolicy drp = new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                1,
                1f);

        strRequest.setRetryPolicy(drp);
        queue.add(strRequest);
    }


    /**
     * Success hands over either a parsed array or a parsed object; failures of any kind arrive as
     * a VolleyError.
     */
    public static interface JsonResponse {
        public void onSuccess(JSONObject jsonObject, JSONArray jsonArray);

        public void onError(VolleyError volleyError);
    }

    public static interface StringResponse {
        public void onSuccess(String str);

        public void onError(VolleyError volleyError);
    }
}
