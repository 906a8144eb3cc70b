/*
 * Sends GET and form POST requests through one process-wide Volley queue and hands each body back
 * as a JSONObject or JSONArray; bitmaps go through the same queue. The first instance built with a
 * Context creates the shared queue and an ImageLoader backed by an LRU bitmap cache, and later
 * instances reuse both. The queue's URL rewriter percent-encodes characters a URL may not carry.
 * Each instance keeps its own user agent, saved cookie and toast switch, which are read when a
 * request's headers are built. Before each request, the saved cookie is copied into the default
 * CookieManager store unless a cookie of that name is already sent to that url.
 */
package com.dalrirel.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalrirel.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON over HTTP with Volley. The stack is HttpURLConnection (HurlStack), so the default
 * CookieHandler set by the application keeps the session cookie; callbacks come on the main
 * thread.
 */
public class UtilVolley {

    private static final String TAG = UtilVolley.class.getSimpleName();
    /**
     * Per-attempt timeout for DefaultRetryPolicy. With backoff multiplier 1, a retried GET waits
     * 60000 + 60000 × 1 = 120000 ms.
     */
    private static final int MY_SOCKET_TIMEOUT_MS = 60000;
    private static final String DEFAULT_CHARSET = "UTF-8";

    // one queue and one image loader for the whole app, so images share the cookies
    private static RequestQueue sQueue;
    /**
     * Created with sQueue under the class lock. A UtilVolley must have been built with a Context
     * before any request, since request and loadBitmap add to sQueue.
     */
    private static ImageLoader sImageLoader;

    /**
     * Application context, so the shared queue and the toasts hold no Activity.
     */
    private Context mContext;
    private boolean mShowErrorToast = true;
    /**
     * Both fields are volatile because getHeaders reads them on Volley's network thread, while the
     * setters run on the caller's thread.
     */
    private volatile String mUserAgent;
    /**
     * Never null, because setCookie maps null to empty and getHeaders calls length() without a
     * null check.
     */
    private volatile String mCookie = "";

    /**
     * For subclasses that only use the JsonResponse name; requests go through the instance made
     * with a Context.
     */
    protected UtilVolley() {
    }

    /**
     * Only the first instance's context builds the queue; the double check under the class lock
     * keeps two threads from creating two queues.
     */
    public UtilVolley(Context context) {
        mContext = context.getApplicationContext();
        synchronized (UtilVolley.class) {
            if (sQueue == null) {
                // HurlStack passes every request url through rewriteUrl before opening the
                // connection, so image urls are rewritten too.
                sQueue = Volley.newRequestQueue(mContext, new HurlStack(new HurlStack.UrlRewriter() {
                    @Override
                    public String rewriteUrl(String url) {
                        return encodeIllegal(url);
                    }
                }));
                sImageLoader = new ImageLoader(sQueue, new BitmapCache());
            }
        }
    }

    public void setShowErrorToast(boolean show) {
        mShowErrorToast = show;
    }

    /**
     * For example, preUA "A" with a system agent "B" gives "A B". With no system agent, preUA is
     * sent alone. Until this is called, no User-Agent header is added.
     */
    public void setPreUserAgent(String preUA) {
        String agent = System.getProperty("http.agent");
        mUserAgent = agent == null ? preUA : preUA + " " + agent;
    }

    /**
     * The saved session cookie ("name=value"). It goes into the cookie store for each host the
     * store holds no cookie of that name for, so a fresher session from the server wins.
     */
    public void setCookie(String cookie) {
        mCookie = cookie == null ? "" : cookie;
    }

    public String getCookie() {
        return mCookie;
    }

    /**
     * Forgets the saved cookie only; the CookieHandler store is left alone so a following logout
     * request still carries the session.
     */
    public void clearCookie() {
        mCookie = "";
    }

    public void get(String url, JsonResponse jsonResponse) {
        request(Request.Method.GET, url, null, jsonResponse);
    }

    public void post(String url, Map<String, String> params, JsonResponse jsonResponse) {
        request(Request.Method.POST, url, params, jsonResponse);
    }

    public ImageLoader getImageLoader() {
        return sImageLoader;
    }

    /**
     * A fresh bitmap, not one held by the image cache, so the caller may recycle it.
     */
    public void loadBitmap(final String url, final onHttpResponseBitmap response) {
        // Max width and height of 0 ask ImageRequest for a full-size decode. The request goes
        // straight to sQueue and skips sImageLoader's cache.
        ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                response.success(bitmap);
            }
        }, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showError(url, error);
                response.fial(error);
            }
        });
        sQueue.add(imageRequest);
    }

    /**
     * Headers and form are built on the network thread at send time, from this instance's fields.
     * The listeners run on the main thread.
     */
    private void request(final int method, final String url, final Map<String, String> params, final JsonResponse jsonResponse) {
        Log.d(TAG, "request url:" + url);
        StringRequest strRequest = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArr = null;
                    JSONObject jsonObj = null;

                    // The first non-blank character picks the parser. A body starting with neither
                    // '[' nor '{', such as empty or plain text, still reaches onSuccess, with both
                    // arguments null.
                    if (response.trim().startsWith("["))
                        jsonArr = new JSONArray(response);
                    else if (response.trim().startsWith("{"))
                        jsonObj = new JSONObject(response);

                    jsonResponse.onSuccess(jsonObj, jsonArr);
                } catch (JSONException e) {
                    Log.e(TAG, "bad JSON from " + url);
                    // A malformed body reaches the caller as onError but shows no toast, because
                    // showError is not called on this path.
                    jsonResponse.onError(new VolleyError("convert response to JSONObject or JSONArray error"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showError(url, volleyError);
                jsonResponse.onError(volleyError);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Only User-Agent goes into the map. getHeaders runs before HurlStack opens the
                // connection, so a cookie placed in the store here is sent with this same request.
                Map<String, String> headers = new HashMap<String, String>();
                if (mUserAgent != null)
                    headers.put("User-Agent", mUserAgent);
                // Read once into a local, so a clearCookie on another thread can't change the
                // value between the check and the store.
                String cookie = mCookie;
                // For example, with mCookie "sid=abc" and a store that already sends "sid=xyz" to
                // this url, nothing is stored, and the server's sid stays.
                if (cookie.length() > 0 && !isCookieStored(url, cookie))
                    storeCookie(url, cookie);
                return headers;
            }

            /**
             * A null value is sent as an empty field, so the key still reaches the server.
             */
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                if (params == null) return null;
                Map<String, String> form = new HashMap<String, String>();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    form.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
                return form;
            }

            // Volley falls back to ISO-8859-1 without a charset; the server's text is UTF-8
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    // For example, "Content-Type: text/html; charset=GBK" decodes as GBK; with no
                    // charset given, UTF-8 is used.
                    String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, DEFAULT_CHARSET));
                    return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };

        // a timed-out POST is not sent again, so nothing is submitted twice
        strRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                method == Request.Method.GET ? 1 : 0, 1f));
        sQueue.add(strRequest);
    }

    private void showError(String url, VolleyError error) {
        Log.w(TAG, "request failed: " + url + " " + error);
        if (mShowErrorToast)
            Toast.makeText(mContext, "网络连接失败，请稍后重试", Toast.LENGTH_SHORT).show();
    }

    /**
     * URLs are sent as given, but for the characters a URL may not hold (some queries carry a raw
     * "[value][>]"), which go percent-encoded as a phone's HTTP stack sends them.
     */
    private static String encodeIllegal(String url) {
        // Works one char at a time. It encodes chars up to space, DEL and everything non-ASCII,
        // plus the listed punctuation. '%', '?', '&', '[' and ']' pass unchanged, so existing
        // escapes aren't encoded twice. For example, "[value][>]" becomes "[value][%3E]".
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c <= ' ' || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
                try {
                    // URLEncoder turns a space into '+', so it is replaced to give "%20".
                    // Non-ASCII chars become their UTF-8 bytes, e.g. 'é' becomes "%C3%A9".
                    out.append(URLEncoder.encode(String.valueOf(c), DEFAULT_CHARSET).replace("+", "%20"));
                } catch (UnsupportedEncodingException e) {
                    out.append(c);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Puts the saved cookie into the CookieManager's store for the url's host; the store then
     * sends it, and still holds it after clearCookie, so a logout request carries the session.
     */
    private static void storeCookie(String url, String cookie) {
        CookieHandler handler = CookieHandler.getDefault();
        if (!(handler instanceof CookieManager)) return;
        try {
            URL u = new URL(url);
            // Only the first cookie in the string is used. A string that HttpCookie can't parse
            // throws, and the catch below logs it.
            HttpCookie httpCookie = HttpCookie.parse(cookie).get(0);
            // the domain and path a server's cookie of the same name gets, so that one replaces it
            httpCookie.setDomain(u.getHost());
            httpCookie.setPath("/");
            httpCookie.setVersion(0);
            ((CookieManager) handler).getCookieStore().add(new URI(u.getProtocol(), u.getHost(), "/", null), httpCookie);
        } catch (Exception e) {
            Log.w(TAG, "cookie not stored: " + e);
        }
    }

    /**
     * Whether the CookieHandler already sends a cookie of the saved cookie's name to this url.
     */
    private static boolean isCookieStored(String url, String cookie) {
        CookieHandler handler = CookieHandler.getDefault();
        if (handler == null) return false;
        // The name keeps its '=', so "sid=" doesn't match "sidx=1". For example, "sid=abc" gives
        // "sid=".
        String name = cookie.split("=", 2)[0].trim() + "=";
        try {
            URL u = new URL(url);
            // Query and fragment are dropped, so only scheme, host, port and path decide which
            // cookies apply.
            URI uri = new URI(u.getProtocol(), null, u.getHost(), u.getPort(), u.getPath(), null, null);
            List<String> headers = handler.get(uri, new HashMap<String, List<String>>()).get("Cookie");
            if (headers != null) {
                for (String header : headers) {
                    // One header may join several cookies, as in "a=1; sid=2", so it is split and
                    // each part trimmed before matching.
                    for (String part : header.split(";")) {
                        if (part.trim().startsWith(name)) return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "cookie lookup failed: " + e);
        }
        return false;
    }

    private static class BitmapCache implements ImageLoader.ImageCache {

        private final LruCache<String, Bitmap> mCache;

        BitmapCache() {
            // an eighth of the heap, counted in KB
            int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            mCache = new LruCache<String, Bitmap>(maxKb) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Counted in KB to match maxKb. For example, a 100×100 ARGB_8888 bitmap is
                    // 40000 bytes, which gives 39 by integer division.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        @Override
        public Bitmap getBitmap(String url) {
            return mCache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            mCache.put(url, bitmap);
        }
    }

    /**
     * Called on the main thread. At most one of onSuccess's arguments is non-null.
     */
    public interface JsonResponse {
        void onSuccess(JSONObject response, JSONArray responseArray);

        void onError(VolleyError error);
    }

    public interface onHttpResponseBitmap {
        void success(Bitmap response);

        void fial(VolleyError error);
    }
}
