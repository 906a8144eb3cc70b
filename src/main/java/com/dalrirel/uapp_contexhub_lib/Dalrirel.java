/*
 * Entry point for the library. init stores the city, geo name and user id in static fields that
 * the static getters read. It then sets a shared User-Agent prefix on the three model classes,
 * gives EventDao a device id, and asks for the city's fences. When that request succeeds, it
 * starts GeofenceSensor with the fence list. getDeviceId works out a lasting id and caches it both
 * in memory and in a private prefs file, while stop halts the beacon and geofence services.
 */
package com.dalrirel.uapp_contexhub_lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dalrirel.location.EstimoteBeaconSensorService;
import com.dalrirel.location.GeofenceSensor;
import com.dalrirel.model.BeaconModel;
import com.dalrirel.model.ContextHubModel;
import com.dalrirel.model.GeoFenceModel;
import com.dalrirel.utils.Log;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dalrirel 类，对外提供的调用类
 */

public class Dalrirel {
    private static final String TAG = "Dalrirel";
    private static final String APP_ID = "DalrirelAppID"; // 在manifest xml中配置
    private Context mContext;
    /**
     * These fields are static, so every Dalrirel instance shares them. The city stays "" and the
     * geo name stays null until init runs.
     */
    private static String mCity = "";
    protected static String mGeoName;
    protected static UserInfo mUserInfo = new UserInfo();
    protected static int mCoin = 0;
    protected static final String PREFS_FILE = "gank_device_id.xml";
    protected static final String PREFS_DEVICE_ID = "gank_device_id";
    /**
     * Filled once by getDeviceId and kept in lowercase UUID form; each return uppercases it.
     */
    protected static String uuid;
    public final static String P_COIN_COUNT = "sharedpreference_coin_count";

    /**
     * The context is kept for init and stop; stop does nothing when it is null.
     */
    public Dalrirel(Context context) {
        mContext = context;
    }

    /**
     * Reads the DalrirelAppID meta-data entry from the manifest. If the package lookup fails or
     * the manifest has no meta-data, it shows a toast and returns "".
     */
    public static String getApplicationId(Context context) {
        ApplicationInfo ai;
        String appId = "";
        try {
            // A null metaData is rethrown as NameNotFoundException so that both failures reach the
            // same toast.
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) {
                throw new PackageManager.NameNotFoundException(APP_ID);
            }
            // If meta-data exists but has no DalrirelAppID key, Bundle.getString gives null, so
            // the method returns null rather than "".
            appId = ai.metaData.getString(APP_ID);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context,"没有找到 app id ,请在AndroidManifest.xml中添加 app id 数据",Toast.LENGTH_SHORT).show();
        }
        return appId;
    }

    /**
     * Sources are tried in order: the stored prefs value, then ANDROID_ID, then the telephony
     * device id, then a random UUID. Whichever wins is saved, so even a random id stays the same
     * on later runs. nameUUIDFromBytes is name-based, so the same ANDROID_ID always maps to the
     * same UUID.
     */
    public static String getDeviceId(Context context) {
        if (uuid == null) {
            // The second null check under the class lock means that threads racing on the first
            // call compute and store the id only once.
            synchronized (Dalrirel.class) {
                if (uuid == null) {
                    final SharedPreferences prefs = context.getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE);
                    final String id = prefs.getString(PREFS_DEVICE_ID, null);

                    if (id != null) {
                        // Use the ids previously computed and stored in the prefs file
                        uuid = id;

                    } else {

                        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                        // Use the Android ID unless it's broken, in which case fallback on deviceId,
                        // unless it's not available, then fallback on a random number which we store
                        // to a prefs file
                        try {
                            // A missing ANDROID_ID and this one value are treated as unusable and
                            // go to the fallbacks.
                            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                                uuid =  UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
                            } else {
                                final String deviceId = ((TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE )).getDeviceId();
                                uuid = deviceId!=null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString() : UUID.randomUUID().toString();
                            }
                        } catch (UnsupportedEncodingException e) {
                            // An encoding failure is rethrown unchecked, so callers never handle a
                            // checked exception.
                            throw new RuntimeException(e);
                        }

                        // Write the value out to the prefs file
                        prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();
                    }
                }
            }
        }
        return uuid.toUpperCase();
    }

    /**
     * Order matters here: the user id and User-Agent prefixes are set, and the device id is handed
     * over, before the fence request fires.
     */
    public void init(final String cityName, final String geoName , final int userId , final String appVersion) {
        Log.d(TAG, " Init  cityName:" + cityName + " userId " + userId);
        mCity = cityName;
        mGeoName = geoName;
        setUserId(userId);
        // 初始化 ContextHubModel
        ContextHubModel.init(mContext);
        // 设置  User-Agent
        String userAgentPre = "Uapp/" + appVersion;
        // For example, appVersion "2.1" gives the prefix "Uapp/2.1" on all three models.
        ContextHubModel.setPreUserAgent(userAgentPre);
        BeaconModel.setPreUserAgent(userAgentPre);
        GeoFenceModel.setPreUserAgent(userAgentPre);
        Log.d(TAG, "BeaconModel User-Agent " + BeaconModel.getPreUserAgent());
        Log.d(TAG, "GeoFenceModel User-Agent " + GeoFenceModel.getPreUserAgent());

        // This must come before any event is serialised, since EventDao.toJson writes this static
        // id into each upload.
        EventDao.setDeviceId(getDeviceId(mContext));
        // 获取城市的所有 Fence
        GeoFenceModel.getGeoFences(cityName, new ContextHubModel.JsonResponse() {
            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {
                Log.d(TAG, " get City fence success :\n" + responseArray + " response " + response);
                // 获取第一个围栏作为默认的围栏

                JSONObject defaultFence = null;
                if (responseArray != null && responseArray.length() > 0) {
                    try {
                        defaultFence = responseArray.getJSONObject(0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
              // The geofence service is started only after the city's fences load, without fences
              // when the answer holds no list. On error it is never started, and the failure is
              // only logged.
              Intent intent = new Intent(mContext, GeofenceSensor.class);
              intent.putExtra("user_id",userId);
              intent.putExtra("city_name",cityName);
              intent.putExtra("geofences",responseArray == null ? "" : responseArray.toString());
              intent.putExtra("uapp_version",appVersion);
              mContext.startService(intent);
            }

            @Override
            public void onError(VolleyError error) {
                Log.e(TAG, " Error :" + error.getMessage());
            }
        });
    }

    public void stop(){
        if(mContext != null) {
            EstimoteBeaconSensorService.stop(mContext);
            GeofenceSensor.stop(mContext);
        }
    }

    public static int getUserId() {
        return mUserInfo.getId();
    }

    /**
     * The id goes into the one shared UserInfo, so getUserId and getUserInfo see it right away.
     */
    public static void setUserId(int userId) {
        mUserInfo.setId(userId);
    }

    public static String getCity() {
        return mCity;
    }

    public static String getGeoName() {
        return mGeoName;
    }

    public static UserInfo getUserInfo() {
        if(mUserInfo == null) {
            mUserInfo = new UserInfo();
        }
        return mUserInfo;
    }

    /**
     * The count is stored on the shared UserInfo object.
     */
    public static void setUserCoin(int count) {
        Log.d(TAG, " setUserCoin " + count);
        mUserInfo.setCoin(count);
    }
}
