/*
 * Prepares app-wide state when the process starts. onCreate stores the application context and
 * sets up the default cookie handler, the UtilVolley helper with its user agent prefix, the
 * database, ContextHubModel and an analytics tracker, and it restores login state. The static
 * helpers keep the server session cookie in multi-process shared preferences, give it to
 * UtilVolley and copy it into the WebView cookie store. Being logged in means only that UtilVolley
 * holds a non-empty cookie. Every static helper relies on mContext, so none may run before
 * onCreate.
 */
package com.dalrirel.uapp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieSyncManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.dalrirel.model.ContextHubModel;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.uapp_contexhub_lib.DatabaseHelper;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.utils.AppInfo;
import com.dalrirel.utils.DensityHelper;
import com.dalrirel.utils.FontHelper;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.HashMap;
import java.util.List;

public class BaseApplication extends Application {

    private static final String TAG = BaseApplication.class.getSimpleName();
    private final int CACHE_SIZE = 0;
    private static Dalrirel dalrirel;

    private static Context mContext;

    private static UtilVolley mUtilVolley;

    private static final String SP_USER_INFO = "sp_userinfo.xml";
    private static final String SP_LOGIN = "sp_login";
    /**
     * Default CookieHandler, which HttpURLConnection uses, so response cookies gather here;
     * saveCookies reads the session cookie from its store.
     */
    public static CookieManager mCookieManager;

    public static UtilVolley getUtilVolley() {
        return mUtilVolley;
    }

    private static final String UAPP_TRAKER = "uapp_ga_traker";
    public static final String S_DALRIREL_SESSION = "uapp_dalrirel_session_sharedpreference";

    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();
        dalrirel = new Dalrirel(mContext);
        com.dalrirel.utils.Log.setDebug(false);

        // initialize a cookie manager
        mCookieManager = new CookieManager();
        // assign it as default
        CookieHandler.setDefault(mCookieManager);

        AppInfo.init(this, getPackageName());
        mUtilVolley = new UtilVolley(mContext);
        mUtilVolley.setShowErrorToast(false);
        // This prefix is set on UtilVolley, not on ContextHubModel's shared user agent.
        mUtilVolley.setPreUserAgent("Uapp/" + AppInfo.getVersionName());
        // init util
        Util.init(mContext);
        // Needs mContext and mUtilVolley, both set above. Run earlier, its exception would be
        // swallowed and the saved session would not load.
        loadLoginStatus();
        // init db
        DatabaseHelper.init(this);
        DensityHelper.init(this);
        ContextHubModel.init(this);
        FontHelper.getInstance(this);
        getTracker();
        try {
            System.out.println("Application Id :" + Dalrirel.getApplicationId(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each call creates a new tracker, replaces the map entry and returns that new tracker.
     */
    synchronized Tracker getTracker() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        Tracker tracker = analytics.newTracker(R.xml.app_tracker_pro);
        mTrackers.put(TrackerName.APP_TRACKER, tracker);
        return mTrackers.get(TrackerName.APP_TRACKER);
    }

    public static Context getContext()
    {
        return mContext;
    }

    public static Dalrirel getDalrirel() {
        return dalrirel;
    }

    public static void stopNotificationService(){
        Intent mqttIntent = new Intent(mContext, MqttService.class);
        mContext.stopService(mqttIntent);
    }

    /**
     * The service gets the MQTT host and the topic for this context as the host and topic extras.
     */
    public static void startNotificationService(){
        Log.d(TAG, " start Notification Service ...");
        Intent mqttIntent = new Intent(mContext, MqttService.class);
        mqttIntent.putExtra("host", AppConfig.getMQTTHost());
        mqttIntent.putExtra("topic", AppConfig.getMQTTTopic(mContext));
        mContext.startService(mqttIntent);
        Log.d(TAG, " start Notification Service success.");
    }

    /**
     * Scans every stored cookie, and if several are named _dalrirel_session, the last one wins.
     * Its HttpCookie.toString form is saved together with uid. When no session cookie is found,
     * nothing is saved and only a debug line is logged.
     */
    public static void saveCookies(int uid) {
        CookieStore cookieStore = mCookieManager.getCookieStore();
        List<HttpCookie> cookies = cookieStore.getCookies();

        com.dalrirel.utils.Log.i(TAG, "List<Cookie> cookies...."+cookies.toString());

        HttpCookie session = null;

        for (HttpCookie cookie : cookies) {
            if (cookie.getName().equals("_dalrirel_session")) {
                session = cookie;
            }
        }

        if (session != null) {
            com.dalrirel.utils.Log.d(TAG, " save session:" + session + " value "
                    + session.getValue());
            SharedPreferences sessionPreferences = mContext.getSharedPreferences(
                    S_DALRIREL_SESSION, Context.MODE_MULTI_PROCESS);

            SharedPreferences.Editor sessionEditor = sessionPreferences.edit();

            sessionEditor.putString("_dalrirel_session", session.toString());
            sessionEditor.putInt("user_id", uid);

            // commit writes synchronously, so setUlifeCookie below reads the new value.
            sessionEditor.commit();

            setUlifeCookie();
        } else {
            com.dalrirel.utils.Log.d(TAG, " _dalrirel_session not found");
        }
    }

    /**
     * Wipes every WebView cookie, then sets the stored session string on three hosts and flushes
     * the result. When no session is stored, the default empty string is what gets set.
     * createInstance must come before CookieSyncManager.getInstance.
     */
    public static void setUlifeCookie(){
        CookieSyncManager.createInstance(mContext);
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.removeAllCookie();

        SharedPreferences preferences = mContext.getSharedPreferences(
                S_DALRIREL_SESSION, Context.MODE_MULTI_PROCESS);

        String sessionStr = preferences.getString("_dalrirel_session", "");

        cookieManager.setCookie(".shop-host.example", sessionStr);
        // 兑换商城与抽奖页面所在的域名
        cookieManager.setCookie(AppConfig.getTouchHost(), sessionStr);
        cookieManager.setCookie(AppConfig.getLotteryHost(), sessionStr);

        CookieSyncManager.getInstance().sync();
    }

    /**
     * Clears the whole session preference file, user_id included, and then UtilVolley's cookie.
     * WebView cookies stay until setUlifeCookie runs again.
     */
    public static  void clearLocalCookie() {
        SharedPreferences sessionPreferences = mContext.getSharedPreferences(
                S_DALRIREL_SESSION, Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor sessionEditor = sessionPreferences.edit();

        sessionEditor.clear();

        sessionEditor.commit();

        getUtilVolley().clearCookie();
    }

    /**
     * A missing user id reads as 0. Any failure, such as being called before onCreate, is printed
     * and swallowed.
     */
    public static void loadLoginStatus() {
        try {

            SharedPreferences preferences = mContext.getSharedPreferences(
                    S_DALRIREL_SESSION, Context.MODE_MULTI_PROCESS);

            int uid = preferences.getInt("user_id", 0);

            String session = preferences.getString("_dalrirel_session", "");
            com.dalrirel.utils.Log.d(TAG, " Load cookie " + session);
            getUtilVolley().setCookie(session);

            Dalrirel.setUserId(uid);
            setUlifeCookie();

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception while reading the cookie counts as logged out.
     */
    public static boolean isLogin() {
        boolean isLogin = false;
        try {
            if (getUtilVolley().getCookie() != null
                    && !getUtilVolley().getCookie().isEmpty())
                isLogin = true;
        } catch (Exception e) {
        }
        return isLogin;
    }

    public static void logOut() {
        clearLocalCookie();

    }

    public static void exit(){
        // Kills this app's own process at once.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * The user name goes in its own private preference file, apart from the session preferences.
     */
    public static void saveUserName(String userName) {
        SharedPreferences sp = getContext().getSharedPreferences(SP_USER_INFO, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SP_LOGIN, userName);
        editor.commit();
    }

    public static String loadUserName() {
        SharedPreferences sp = getContext().getSharedPreferences(SP_USER_INFO, MODE_PRIVATE);
        return sp.getString(SP_LOGIN, "");
    }
}
