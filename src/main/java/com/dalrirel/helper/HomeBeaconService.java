/*
 * Binding with a store id connects a BeaconManager. onServiceReady then fetches the store's
 * beacons via BeaconModel and ranges a region built from the first entry's uuid field. Ranging
 * callbacks are counted in mBeaconRangeCallbackTime, and the first one that finds a beacon while
 * GPSHelper has a location sends one "beacon_in" event through SensorPipline; the pipeline's
 * response, or null on failure, ends the scan. Empty or location-less callbacks end it only after
 * the count passes MAX_CALLBACK_TIME, while an empty store list ends it at once. Each ending calls
 * the callback registered through BeaconBinder and stops the service.
 */
package com.dalrirel.helper;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.android.volley.VolleyError;
import com.prilarex.aprilbrothersdk.Beacon;
import com.prilarex.aprilbrothersdk.BeaconManager;
import com.prilarex.aprilbrothersdk.Region;
import com.dalrirel.location.GPSHelper;
import com.dalrirel.model.BeaconModel;
import com.dalrirel.model.ContextHubModel;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp_contexhub_lib.CompletionHandler;
import com.dalrirel.uapp_contexhub_lib.Event;
import com.dalrirel.uapp_contexhub_lib.EventDao;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.uapp_contexhub_lib.SensorPipline;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same flow as EstimoteHomeBeaconService, built on the April Brother SDK. The user id comes from
 * Dalrirel.getUserId() rather than the intent. Only the first listed beacon's UUID is ranged.
 */
public class HomeBeaconService extends Service implements BeaconManager.ServiceReadyCallback {

    protected static final String TAG = "HomeBeaconService";

    /**
     * This is the only extra read in onBind. onServiceReady parses it with Integer.parseInt, so
     * non-numeric text throws NumberFormatException.
     */
    public static final String P_STORE_ID = "store_id";

    private BeaconManager beaconManager = null;

    /**
     * Receives the scan result and is set through BeaconBinder. While it is null, results are only
     * logged.
     */
    private IOnBeaconScanDone mOnBeaconScanDone = null;

    private BeaconBinder mBeaconBinder = new BeaconBinder();

    public interface IOnBeaconScanDone {
        void onScanDone(JSONObject json);
    }

    private AMapLocation mLocation = null;
    private static LocationManagerProxy mLocationManagerProxy;
    /**
     * The region built in onServiceReady, which the ranging listener stops once the scan is
     * settled.
     */
    private Region mRegion;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "BeaconService onCreate");
    }

    /**
     * Caps the ranging callbacks. The counter is raised before the check, so with 3 an empty run
     * ends on callback 4 (count 4 > 3), and callback 5 only stops ranging.
     */
    private final int MAX_CALLBACK_TIME = 3;
    /**
     * Set to 1 right before the event is sent and never reset, so each service instance sends at
     * most one event.
     */
    private int mBeaconTriggerTime = 0;
    /**
     * Counts only the ranging callbacks that get past the early-return guard at the top of the
     * listener.
     */
    private int mBeaconRangeCallbackTime = 0;
    private AMapLocationListener mLocationListener = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent.
        Log.d(TAG, " onStart Command " + (intent == null ? null : intent.getStringExtra(P_STORE_ID)));
        return super.onStartCommand(intent, flags, startId);
    }

    private String mStoreId = null;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, " onBind ");
        mStoreId = intent.getStringExtra(P_STORE_ID);
        beaconManager = new BeaconManager(this);
        // onServiceReady runs once the manager is connected, so the binder is returned before any
        // beacon data exists.
        beaconManager.connect(this);
        Log.d(TAG, "onBind  mBeaconBinder " + mBeaconBinder);
        return mBeaconBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, " Destory & unbind ");
        beaconManager.disconnect();
        beaconManager = null;
    }

    private boolean hasTriggerEvented = false;

    private void startRanging(Region region) {
        Log.d(TAG, " start ranging " + region);
        beaconManager.setRangingListener(new BeaconManager.RangingListener() {
            @Override
            public void onBeaconsDiscovered(Region region, final List<Beacon> beacons) {
                // Callbacks that arrive after the scan is settled stop ranging on mRegion and
                // report nothing.
                if (mBeaconRangeCallbackTime > MAX_CALLBACK_TIME || mBeaconTriggerTime > 0) {
                    Log.d(TAG, " 已经触发过Beacon Range Callback ,返回");
                    try {
                        beaconManager.stopRanging(mRegion);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                mBeaconRangeCallbackTime++;
                if (beacons.size() > 0) {
                    if (hasTriggerEvented) {
                        Log.d(TAG, " 已经触发过Beacon事件");
                    } else {
                        // Only the first detected beacon goes into the event.
                        Beacon beacon = beacons.get(0);
                        // 前台处理
                        AMapLocation location = GPSHelper.getLocation(HomeBeaconService.this);
                        // As with no beacon, the scan finishes once the callback limit is passed.
                        if (location == null) {
                            Log.e(TAG, "Location is null");
                            handleScanDone(mOnBeaconScanDone);
                            return;
                        }
                        // Converts the fix time into the text stored as the event's locatedAt.
                        String locatedAt = Util.minsecToDate(location.getTime());
                        // The user id is read from Dalrirel at the moment a beacon is found, not
                        // at bind time.
                        EventDao beaconEventDao = EventDao.createBeaconEvent(
                                "beacon_in",
                                "0",
                                -1,
                                -1,
                                Dalrirel.getDeviceId(BaseApplication.getContext()),
                                1,
                                beacon.getProximityUUID().toString(),
                                beacon.getMajor(),
                                beacon.getMinor(),
                                location.getLatitude(),
                                location.getLongitude(),
                                locatedAt,
                                Dalrirel.getUserId());
                        Event beaconEvent = new Event(beaconEventDao);
                        Log.d(TAG, " 触发前台 Beacon in 事件");
                        if (mBeaconTriggerTime > 0) {
                            Log.d(TAG, " 已经触发过Beacon 事件");
                            return;
                        } else {
                            // Counted before triggering, so callbacks that arrive meanwhile hit
                            // the guard instead of sending a second event.
                            mBeaconTriggerTime++;
                            SensorPipline.instance.triggerEvent(beaconEvent, new CompletionHandler() {
                                @Override
                                public void onSuccess(JSONObject response, JSONArray errors) {
                                    Log.d(TAG, "前台触发 Beacon in SensorPipline Success " + response);
                                    // Passes the pipeline response on to the client and stops the
                                    // service.
                                    handleScanSuccess(mOnBeaconScanDone, response);
                                }

                                @Override
                                public void onFailed(String error) {
                                    Log.d(TAG, "前台触发 Beacon in SensorPipline Error ");
                                    // later callbacks only stop ranging, so this finishes the scan
                                    handleScanSuccess(mOnBeaconScanDone, null);
                                }
                            });
                        }
                    }
                } else {
                    Log.d(TAG, "没有找到Beacon i saw nothing "
                            + "stopSelf self and onSignInFailed ");
                    // An empty result only counts toward the limit, and the fourth counted
                    // callback ends the scan with null.
                    handleScanDone(mOnBeaconScanDone);
                }
            }
        });

        // If ranging cannot start, no callback will follow, so the scan ends here with null.
        try {
            beaconManager.startRanging(region);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.d(TAG, " 启动监听Region 时失败");
            handleScanSuccess(mOnBeaconScanDone, null);
        }
    }

    // Only finishes once the ranging callback limit has been exceeded. Paths after which no
    // callback follows finish with handleScanSuccess(callback, null).
    private void handleScanDone(IOnBeaconScanDone callback) {
        if (mBeaconRangeCallbackTime > MAX_CALLBACK_TIME) {
            handleScanSuccess(callback, null);
        }
    }

    /**
     * Always stops the service. response is null except after a successful trigger.
     */
    private void handleScanSuccess(IOnBeaconScanDone callback, JSONObject response) {
        Log.d(TAG, " Stop Self");
        if (callback != null) {
            callback.onScanDone(response);
        } else {
            Log.d(TAG, "scanDone interface is null,not found beacon");
        }
        stopSelf();
    }

    @Override
    public void onServiceReady() {
        // Without a store id nothing is fetched, no result is reported and the service is not
        // stopped.
        if (mStoreId == null) {
            Log.d(TAG, " StoreId is null");
        } else {
            BeaconModel.init(this);
            BeaconModel.getBeaconsByStore(Integer.parseInt(mStoreId), new ContextHubModel.JsonResponse() {
                @Override
                public void onSuccess(JSONObject json, JSONArray responseArray) {
                    try {
                        Log.d(TAG, "Beacon数据请求成功 Fetch Beacons Success :" + responseArray);
                        if (responseArray.length() <= 0) {
                            Log.d(TAG, " 此店铺没有Beacon");
                            // Unlike an empty ranging callback, an empty store list ends the scan
                            // at once.
                            handleScanSuccess(mOnBeaconScanDone, null);
                        } else {
                            Log.d(TAG, " 遍历，启动Beacon监听");
                            JSONObject beaconObj = responseArray.getJSONObject(0);
                            // The region is built from the uuid field alone; the entry's major and
                            // minor are never read.
                            mRegion = new Region("StoreRegion", beaconObj.getString("uuid"), null, null);
                            startRanging(mRegion);
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, " Beacon请求结果解析出错");
                        e.printStackTrace();
                        // Bad JSON in the first entry ends the scan with null before ranging
                        // starts.
                        handleScanSuccess(mOnBeaconScanDone, null);
                    }
                }

                ;

                @Override
                public void onError(VolleyError error) {
                    Log.d(TAG, "Beacon 请求出错");
                    // A failed beacon request ends the scan with a null result.
                    handleScanSuccess(mOnBeaconScanDone, null);
                }
            });
        }
    }

    /**
     * onBind hands out this binder, which gives the client the service instance and the callback
     * setter.
     */
    public class BeaconBinder extends Binder {

        public HomeBeaconService getService() {
            return HomeBeaconService.this;
        }

        /**
         * The callback is read only when a result is reported, so one registered after the scan
         * has ended is never called.
         */
        public void setCallback(IOnBeaconScanDone scanDone) {
            mOnBeaconScanDone = scanDone;
        }

    }

}
