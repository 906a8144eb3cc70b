/*
 * Drives the home screen. The constructor parses the home and limit JSON from the launching Intent
 * and caches tags, the default list, the first geo fence, invite info and ads in fields. It calls
 * init on BaseApplication.getDalrirel(), then shows either the pre-home page or, a second later,
 * the version alert. Later calls push the cached fields to the IHomeView, or refresh them from the
 * network and write results back into the same fields and the view. triggerLoginEvent reports a
 * login through SensorPipline.
 */
package com.dalrirel.uapp_mvp.presenters;

import android.content.Intent;
import android.os.Handler;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp.StaticArg;
import com.dalrirel.uapp.model.AccountsModel;
import com.dalrirel.uapp.model.HomeModel;
import com.dalrirel.uapp.model.UserModel;
import com.dalrirel.uapp_contexhub_lib.CompletionHandler;
import com.dalrirel.uapp_contexhub_lib.Event;
import com.dalrirel.uapp_contexhub_lib.EventDao;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.uapp_contexhub_lib.SensorPipline;
import com.dalrirel.uapp_mvp.iviews.IHomeView;
import com.dalrirel.uapp_mvp.models.Advertising;
import com.dalrirel.utils.AppInfo;
import com.dalrirel.utils.JSONHelper;
import com.dalrirel.utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePresenter {

    /**
     * Intent extra keys. P_CITY holds the city, and P_HOME_LIMIT_JSON holds JSON object text with
     * "home" and "limit" objects.
     */
    public static final String P_CITY = "p_city";
    public static final String P_HOME_LIMIT_JSON = "p_home_json";

    /**
     * Keys read from the home JSON and its nested objects.
     */
    public static final String A_INVITEE_COUNT = "invitee_count";
    public static final String A_REACHED_LIMIT = "reached_limit";
    public static final String A_LIMIT = "limit";
    public static final String A_GEOFENCES = "geofences";
    public static final String A_MERCHANT_NAME = "merchant_name";
    public static final String A_MERCHANT_ID = "merchant_id";
    public static final String A_MULTI_TAGS = "multi_tags";
    public static final String A_HOME = "home";
    public static final String A_LIST = "list";
    private final String TAG = getClass().getName();
    public final static String A_ADVERTISING = "advertising";// 首页广告
    public final static String A_INVIT_INFO = "invit_info";// 邀请
    public static final String P_IS_PASS = "ispass";
    private IHomeView mHomeView;
    private JSONObject mHomeJson;
    private JSONObject mLimitJson;
    private String mCity;
    private JSONArray mTags;
    private JSONArray mDefaultList;
    /**
     * Merchant id of the first geo fence, or 0 when there is none. It is sent to
     * AccountsModel.getLimit as a string.
     */
    private int mGeoId;
    /**
     * Starts as an empty string, not null, so init and renderPages get "" when no fence names a
     * merchant.
     */
    private String mGeoName = "";
    private boolean mIsReachLimit;// 超过上限
    private int mInviteeCount;// 邀请人数
    /**
     * Raw ad array, kept so getAdList can rebuild mAdList.
     */
    private JSONArray mAdvertisingJsonArr;
    /**
     * Null when the ad array is missing, empty or fails to parse.
     */
    private ArrayList<Advertising> mAdList;


    /**
     * The order matters: fields are parsed before init uses mGeoName and before needShowPreHome
     * reads mHomeJson. A JSONException at any step, such as a missing "home" or "limit", skips the
     * remaining steps. Later fields then keep their defaults, and neither the pre-home page nor
     * the version alert is shown.
     */
    public HomePresenter(IHomeView view, Intent intent) {
        if (view == null || intent == null) {
            Log.e(TAG, "Argument view is null");
        }
        mHomeView = view;
        try {
            JSONObject jsonObj = new JSONObject(intent.getStringExtra(P_HOME_LIMIT_JSON));
            mHomeJson = jsonObj.getJSONObject(A_HOME);
            mLimitJson = jsonObj.getJSONObject(A_LIMIT);
            mCity = intent.getStringExtra(P_CITY);
            mTags = JSONHelper.getJsonArray(mHomeJson, A_MULTI_TAGS);
            mDefaultList = JSONHelper.getJsonArray(mHomeJson, A_LIST);

            JSONArray geoFences = JSONHelper.getJsonArray(mHomeJson, A_GEOFENCES);
            // Only the first fence is used. Its id and name are read only when present and
            // non-null, otherwise mGeoId stays 0 and mGeoName stays "".
            if (geoFences != null && geoFences.length() > 0) {
                JSONObject geoFence = geoFences.getJSONObject(0);
                if (!geoFence.isNull(A_MERCHANT_ID)) {
                    mGeoId = geoFence.getInt(A_MERCHANT_ID);
                }

                if (!geoFence.isNull(A_MERCHANT_NAME)) {
                    mGeoName = geoFence.getString(A_MERCHANT_NAME);
                }
            }

            // Runs after the geo fence step so the merchant name, or "", is passed along with the
            // city, user id and app version name.
            BaseApplication.getDalrirel().init(mCity, mGeoName, Dalrirel.getUserId(), AppInfo.getVersionName());

            JSONObject inviteInfo = JSONHelper.getJsonObject(mHomeJson, A_INVIT_INFO);
            // Both invite keys are optional. When absent, mIsReachLimit stays false and
            // mInviteeCount stays 0.
            if (inviteInfo != null) {
                if (inviteInfo.has(A_REACHED_LIMIT)) {
                    mIsReachLimit = inviteInfo.getBoolean(A_REACHED_LIMIT);
                }

                if (inviteInfo.has(A_INVITEE_COUNT)) {
                    mInviteeCount = inviteInfo.getInt(A_INVITEE_COUNT);
                }
            }
            // 广告
            mAdvertisingJsonArr = JSONHelper.getJsonArray(mHomeJson, A_ADVERTISING);
            // convertAdvertisingList sets mAdList itself on success. This assignment also makes
            // the field null when the array is missing or empty.
            mAdList = convertAdvertisingList(mAdvertisingJsonArr);
            // 是否展示预首页的动画效果
            if (needShowPreHome()) {
                mHomeView.showPreHomePage();
            } else {
                // new Handler() binds to the looper of the thread running the constructor, so the
                // alert runs on that thread after about 1000 ms.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mHomeView.showVersionAlert();
                    }
                }, 1000);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Returns true only when the home JSON has a non-null "city" object with a non-null "image"
     * and a bitmap is already stored in StaticArg. A "city" value that is not an object throws
     * JSONException and gives false.
     */
    public boolean needShowPreHome() {
        try {
            if (!mHomeJson.isNull("city")
                    && !mHomeJson.getJSONObject("city").isNull("image")
                    && StaticArg.getBitmapArg() != null) {
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the cached fields, so it reflects the constructor's data until loadPagesFromRemote
     * replaces mTags and mDefaultList.
     */
    public void loadPages() {
        mHomeView.renderPages(mTags, mDefaultList, mCity, mIsReachLimit, mInviteeCount, mGeoName);
    }

    /**
     * Gson needs a TypeToken because the generic element type is erased at runtime. Returns null
     * for a null or empty array or on any parse error. On success the result is also stored in
     * mAdList.
     */
    public ArrayList<Advertising> convertAdvertisingList(JSONArray array) {
        if (array == null || array.length() == 0) {
            Log.w(TAG, " 广告数据为空");
            return null;
        }
        try {
            Gson gson = new Gson();
            mAdList = gson.fromJson(array.toString(), new TypeToken<ArrayList<Advertising>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return mAdList;
    }

    /**
     * Re-parses the stored array on every call, so it returns a fresh list, or null, rather than
     * the one built in the constructor.
     */
    public ArrayList<Advertising> getAdList() {
        mAdList = convertAdvertisingList(mAdvertisingJsonArr);
        return mAdList;
    }

    /**
     * Returns true when at least one ad parses. As a side effect it refreshes mAdList through
     * getAdList.
     */
    public boolean needShowAd() {
        getAdList();
        if (mAdList != null && mAdList.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Renders the limit JSON taken from the launching Intent, with no network call.
     */
    public void loadLimit() {
        mHomeView.renderLimit(mLimitJson);
    }


    public void loadPagesFromRemote() {
        HomeModel.fetchHome(mCity, Dalrirel.getUserId(), new UtilVolley.JsonResponse() {
            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {
                if (response != null) {
                    try {
                        // If "multi_tags" parses but "list" is missing, mTags is already replaced
                        // while mDefaultList and the view stay unchanged.
                        mTags = response.getJSONArray(A_MULTI_TAGS);
                        mDefaultList = response.getJSONArray(A_LIST);
                        loadPages();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "HomeListFromRemote response is null");
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * Requests the limit for the fence merchant, passing "0" when no fence was found, and renders
     * the response as is.
     */
    public void loadLimitFromRemote() {
        AccountsModel.getLimit(String.valueOf(mGeoId), new UtilVolley.JsonResponse() {

            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {
                Log.d(TAG, "response : " + response.toString());
                mHomeView.renderLimit(response);
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * The coin is stored in Dalrirel before the level is parsed. If "level" is missing, the new coin
     * is kept but renderCoin is not called.
     */
    public void loadPayUser() {
        UserModel.fetchUserInfo(new UtilVolley.JsonResponse() {
            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {
                Log.d(TAG, "更新用户数据成功");
                try {
                    // Expects pay_user.balance as an int and pay_user.level.name. The level name
                    // is saved before renderCoin runs.
                    JSONObject payUserJson = response.getJSONObject("pay_user");
                    int coin = payUserJson.getInt("balance");
                    Dalrirel.setUserCoin(coin);

                    JSONObject levelJson = payUserJson.getJSONObject("level");
                    String levelName = levelJson.getString("name");
                    Dalrirel.getUserInfo().setLevel(levelName);
                    mHomeView.renderCoin(coin);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * Only updates the user name in Dalrirel's user info. Nothing is rendered.
     */
    public void loadAccountFromRemote() {
        AccountsModel.getUserInfo(new UtilVolley.JsonResponse() {

            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {
                try {
                    JSONObject user = response.getJSONObject("user");
                    Dalrirel.getUserInfo().setUserName(user.getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * Sends a login event for the current user through SensorPipline.instance. On failure it only
     * logs, so saveHasTriggerLogin is never called for that attempt.
     */
    public void triggerLoginEvent() {
        EventDao eventDao = EventDao.createLoginEvent(Dalrirel.getUserId());
        Event event = new Event(eventDao);
        SensorPipline.instance.triggerEvent(event, new CompletionHandler() {

            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {
                Log.d(TAG, " triggerLoginEvent success " + response);
                // Called before the payloads are parsed, so the login counts as triggered even if
                // "payloads" is malformed or empty. The animation plays only for a non-empty
                // array.
                mHomeView.saveHasTriggerLogin();
                try {
                    if (!response.isNull("payloads")) {
                        if (response.getJSONArray("payloads").length() > 0) {
                            mHomeView.showTaskSolvedAnim(response.getJSONArray("payloads"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
                Log.d(TAG, " triggerLoginEvent failed " + error);
            }
        });
    }

}
