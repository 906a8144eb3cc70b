/*
 * Keeps AMap geofence alerts and a location listener running in the background, and turns fence
 * crossings into beacon-scanning and event actions. onCreate builds the location proxy and the
 * PendingIntent list, registers the fence receiver and requests fixes; onStartCommand then swaps
 * in the fences sent as a JSON string in the start intent. Crossings arrive as broadcasts carrying
 * a process-wide token and are handled against the latest fix, or held until the first fix
 * arrives. Leaving a fence stops the beacon service; any other status starts it and sends a
 * geofence event. onDestroy clears alerts and restarts the service unless stop() was called first.
 */
package com.dalrirel.location;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.model.LatLng;
import com.android.volley.VolleyError;
import com.dalrirel.model.BeaconModel;
import com.dalrirel.model.ContextHubModel;
import com.dalrirel.uapp_contexhub_lib.AMapConvertor;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.uapp_contexhub_lib.Event;
import com.dalrirel.uapp_contexhub_lib.EventDao;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.uapp_contexhub_lib.R;
import com.dalrirel.uapp_contexhub_lib.SensorPipline;
import com.dalrirel.uapp_contexhub_lib.UtilHelper;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceSensor extends Service {
    private static final String TAG = "GeofenceSensor";
    /**地理围栏 ID */
    private static final String GEOFENCE_ID = "geofence_id";

    private static final String USER_ID = "user_id";
    /** 围栏广播的校验字段，只有本进程生成的 PendingIntent 携带该值 */
    private static final String BROADCAST_TOKEN = "broadcast_token";
    /**
     * Generated once per process when the class loads; addGeofence puts it on every PendingIntent
     * it builds, and the receiver drops broadcasts that lack it.
     */
    private static final String BROADCAST_TOKEN_VALUE = UUID.randomUUID().toString();
    /**
     * Only OUT is tested in handleGeoStatusChange, so any status other than 0 is handled as being
     * inside the fence.
     */
    private static final int IN = 1;
    private static final int OUT = 0;

    private Context mContext;

    /** 当前 定位结果 */
    private AMapLocation mCurrentLocation;


    private LocationManagerProxy mLocationManagerProxy;
    private ArrayList<PendingIntent> mPendingIntentList;

    public static final String LOCATION_ACTION = "com.dalrirel.location.broadcast";
    public static final String S_DALRIREL_SESSION = "uapp_dalrirel_session_sharedpreference";
    public static final String P_CITY_NAME = "city_name";
    public static final String P_GEOFENCES = "geofences";
    public static final String P_USER_ID= "user_id";
    public static final String P_UAPP_VERSION= "uapp_version";
    private String mCityName = "";
    private int mUserId = 0;
    private String mUappVersion;

    private JSONArray mGeofences;

    /** 延迟处理的GeoStatusChange事件 */
    private Bundle mGeoStatusChangeBundle = null;

    /** 地理围栏有效期 为-1 则长期有效 ,单位 ms*/
    private final int GEOFENCE_VALID_TIME = -1;
    /** GPS采样间隔 */
    private final int MIN_TIME = 1000 * 60 * 5; //  5 minus
    /**
     * Passed with MIN_DISTENCE to requestLocationData in onCreate: fixes are asked for at most
     * every 5 minutes (300000 ms) or 100 m.
     */
    private final int MIN_POST_LOCATION_TIME = 1000 * 60 * 5; //  5 minus
    private final int MIN_DISTENCE = 100; //  100 m

    /** 重启Service的参数 */
    private Intent mIntent = null;
    /** 调用方用 stop 停止了服务：onDestroy 不再重启，直到服务再被启动 */
    private static boolean sStopped = false;

    /** Stops the service for good: unlike a destroy by the system, it is not restarted. */
    public static void stop(Context context) {
        // The flag is set before stopService because the resulting onDestroy reads it to decide
        // whether to restart; being static, it outlives this instance.
        sStopped = true;
        context.stopService(new Intent(context, GeofenceSensor.class));
    }

    /** AMap 定位Callback
     *  1、在地理围栏中，我们依然可以使用GPS定位
     *  2、当进入地理围栏区域后，反弹地理围栏事件，此后需要开启estimote服务*/
    private AMapLocationListener mAMapListener = new AMapLocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, " onStatusChanged " + provider + " extras " + extras );
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, " onProviderEnabled " + provider  );
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, " onProviderDisabled " + provider  );
        }

        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onLocationChanged(AMapLocation location) {
            Log.d(TAG, "onLocationChanged:" + location);
            // A fix with longitude exactly 0 or no city counts as a failure and is neither stored
            // nor used for a deferred event; accepted fixes get the device clock as their time.
            if (location.getLongitude() != 0 && location.getCity() != null){
                location.setTime(System.currentTimeMillis());
                // For the user id that matches AppConfig's master id, the fix is replaced by what
                // AppConfig returns before being stored.
                if(String.valueOf(mUserId).equals(AppConfig.getMasterUserId())){
                    location = AppConfig.getMasterLocation(location);
                }
                mCurrentLocation = location;
                // A crossing that arrived before any fix is replayed once with this fix and then
                // cleared; only the last deferred bundle survives, since the receiver overwrites
                // it.
                if (mGeoStatusChangeBundle != null) {
                    Log.d(TAG, "触发被延迟的 Geo事件");
                    handleGeoStatusChange(mGeoStatusChangeBundle, location);
                    mGeoStatusChangeBundle = null;
                }
                JSONObject jsonLocation = AMapConvertor.aMapTojson(location);
                GPSHelper.saveLocation(GeofenceSensor.this, jsonLocation);
            }else{
                Log.d(TAG, "定位错误");
            }
        }
    };
    /** 当Geofences状态变化时 的广播Reveiver
     *  我们制定一个Action去接受Action*/
    private BroadcastReceiver mGeoFenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, " Receive Geofence Event:" + intent );
            // The filter also admits CONNECTIVITY_ACTION, but those intents fail this action check
            // and are ignored.
            if (GEOFENCE_BROADCAST_ACTION.equals(intent.getAction())
                    && BROADCAST_TOKEN_VALUE.equals(intent.getStringExtra(BROADCAST_TOKEN))) {
                final Bundle bundle = intent.getExtras();
                // Without a fix there are no coordinates for the event, so the bundle is parked
                // for onLocationChanged to handle.
                if (mCurrentLocation == null) {
                    Log.w(TAG, "延迟触发GeoIn事件, location is null");
                    mGeoStatusChangeBundle = bundle;
                } else {
                    handleGeoStatusChange(bundle, mCurrentLocation);
                }
            }
        }
    };
    public static final String GEOFENCE_BROADCAST_ACTION = "com.location.apis.geofencedemo.broadcast";

    /**根据围栏数据 添加围栏*/
    public void  addGeofence(int geofence_id , LatLng position , int radius ){
        // The proxy exists only after onCreate, so calls made before it are logged and dropped.
        if(mLocationManagerProxy==null){
            Log.d(TAG,"Error: please init GeofenceSensor first.");
            return;
        }
        Intent intent = new Intent(GEOFENCE_BROADCAST_ACTION);
        /** 设置参数 */
        intent.putExtra(GEOFENCE_ID, geofence_id);
        intent.putExtra(BROADCAST_TOKEN, BROADCAST_TOKEN_VALUE);
        // The fence id is the request code, so each id gets its own PendingIntent; two fences with
        // the same id share one, and the later registration reuses it.
        PendingIntent pi = PendingIntent.getBroadcast(mContext
                .getApplicationContext(), geofence_id, intent, 0);
        /***把围栏广播事件绑定到LocationManagerProxy里 在移除围栏时保持一致*/
        mPendingIntentList.add(pi);
        // GEOFENCE_VALID_TIME of -1 keeps the alert with no expiry.
        mLocationManagerProxy.addGeoFenceAlert(position.latitude,
                position.longitude, radius,
                GEOFENCE_VALID_TIME, pi);
    }

    /**根据围栏数据 添加围栏*/
    public void  addGeofence(JSONObject fence){
        if(fence == null){
            Log.e(TAG,"addGeofences error , Argument fence is null.");
            return;
        }
        // Defaults stay 0 for any key not read: a fence missing "radius" throws after id, latitude
        // and longitude are read, and is still added with radius 0.
        int id = 0;
        double lat = 0 , lon = 0;
        int radius = 0;
        try {
            id = fence.getInt("id");
            lat = fence.getDouble("latitude");
            lon = fence.getDouble("longitude");
            radius = fence.getInt("radius");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addGeofence(id,new LatLng(lat,lon),radius);

    }
    /**根据围栏数据 添加围栏*/
    public void  addGeofence(JSONArray geofences){
        Log.d(TAG," addGeofence \n" + geofences);
        if(geofences == null){
            Log.d(TAG," addGeofence error : geofences is null");
        }else{
            // Kept so handleGeoStatusChange can find the fence JSON for an incoming geofence id.
            mGeofences = geofences;
            // An element that is not an object is skipped and the rest are still added.
            for (int i = 0; i < geofences.length() ; i++) {
                try {
                    JSONObject fence = geofences.getJSONObject(i);
                    addGeofence(fence);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /** 处理 Geofence 状态的变化 */
    private void handleGeoStatusChange(Bundle bundle , AMapLocation location) {
        // The geofence_id key matches the GEOFENCE_ID extra set in addGeofence; "status" is not
        // set anywhere here.
        int status ,geofenceId = 0 ;
        status = bundle.getInt("status");
        geofenceId = bundle.getInt("geofence_id");
        double la = location.getLatitude() ,lo = location.getLongitude() ,al = location.getAltitude();
        float speed = location.getSpeed() ,course = location.getBearing();

        // Leaving: beacon scanning stops and an updatelocation broadcast carries the user id.
        if (status == OUT) {
            Log.d(TAG," 不在区域内 ");
            /** 终止Estimote Service */
            EstimoteBeaconSensorService.stop(mContext);
            /** 进入GPS采样*/
            Log.d(TAG,"sendLocation "  + mUserId);
            Intent intent = new Intent();
            intent.setAction("com.dalrirel.uapp.updatelocation");
            intent.putExtra(USER_ID, mUserId);
            this.sendBroadcast(intent);
        } else {
            Log.d(TAG," 在区域内 ");
            String eventName = "geofence_in";
            /** 根据geofence ID 加载beacon 信息 ， 走一个回调接口的请求*/
            BeaconModel.getBeaconsByGeo(geofenceId, new ContextHubModel.JsonResponse() {
                @Override
                public void onSuccess(JSONObject response, JSONArray responseArray) {
                    /** 开启Estimote Service */
                    Intent sIntent = new Intent(mContext,EstimoteBeaconSensorService.class);
                    sIntent.putExtra("Beacons_JSON_Array",responseArray.toString());
                    sIntent.putExtra("UserId",mUserId);
                    sIntent.putExtra("uapp_version",mUappVersion);
                    mContext.startService(sIntent);
                }

                @Override
                public void onError(VolleyError error) {

                }
            });
            /** 找出Geofence 数据 */
            JSONObject geo = null;
            // Linear scan over the last fence list; with duplicate ids the last match wins.
            for (int i = 0; i < mGeofences.length() ; i++) {
                try {
                    if(mGeofences.getJSONObject(i).getInt("id") == geofenceId){
                        geo = mGeofences.getJSONObject(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(geo ==null) {
                Log.e(TAG, " 没有找到对应的geofence json 数据");
                return;
            }
            /** 发送现在Geog中的事件 */
            EventDao eventDao = EventDao.createGeofenceEvent(eventName,course,speed, Dalrirel.getDeviceId(mContext), geo,la,lo,""+al,mUserId);
            // Per the log, a null result means the fence JSON lacks fields the event needs, and no
            // event is sent.
            if (eventDao == null) {
                Log.e(TAG, " geofence json 数据不完整");
                return;
            }
            eventDao.setTimestamp(UtilHelper.getNow());
            Event event = new Event(eventDao);
            SensorPipline.instance.triggerEvent(event , null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start the service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG , "onCreate");
        mContext = this;
        // These must exist before onStartCommand, which removes old alerts and adds new ones
        // through them.
        mLocationManagerProxy = LocationManagerProxy.getInstance(this);
        mPendingIntentList = new ArrayList<PendingIntent>();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(GEOFENCE_BROADCAST_ACTION);
        // Registered on the service context and unregistered in onDestroy.
        mContext.registerReceiver(mGeoFenceReceiver, filter);
        /** 配置由AMap定位 */
        mLocationManagerProxy.requestLocationData("lbs", MIN_POST_LOCATION_TIME, MIN_DISTENCE, mAMapListener);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A fresh start clears a previous stop() so that later destroys restart the service again.
        sStopped = false;
        try {
            // With no geofence extra, the fences and user settings from the last start stay in
            // place.
            if(intent.getStringExtra(P_GEOFENCES) ==null || intent.getStringExtra(P_GEOFENCES).equals("")){
                //没有目标的
                Log.d(TAG , " P_Geo is null");
            }else{
                String cityName = "" ;
                JSONArray geofences = null;
                // Saved so onDestroy can restart the service with the same extras.
                mIntent = intent;
                cityName = intent.getStringExtra(P_CITY_NAME);
                geofences = new JSONArray(intent.getStringExtra(P_GEOFENCES));
                mUserId = intent.getIntExtra(P_USER_ID,0);
                mUappVersion =  intent.getStringExtra(P_UAPP_VERSION);
                // Both models get the same user agent prefix, e.g. "Uapp/2.1" for uapp_version
                // "2.1".
                BeaconModel.setPreUserAgent("Uapp/" + mUappVersion);
                ContextHubModel.setPreUserAgent("Uapp/" + mUappVersion);
                Log.d(TAG ,  "onStartCommand ,  " + cityName + "  mCityName" + mCityName + " userId " + mUserId );

                Log.d(TAG, " get Geofences ");
                mCityName = cityName;
                /** 移除 多余的围栏 */
                if(mLocationManagerProxy != null && mPendingIntentList.size() > 0){
                    Log.d(TAG, "移除旧的Geofences");
                    for(PendingIntent pIntent : mPendingIntentList ){
                        mLocationManagerProxy.removeGeoFenceAlert(pIntent);
                    }
                }
                Log.d(TAG ,  "AddGeofences");
                mGeofences = geofences;
                addGeofence(geofences);
            }
            Util.keepService(this,intent,R.drawable.ic_launcher);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // If the process is killed, the system redelivers the last start intent, so the fences are
        // rebuilt from it.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,  " Destroy " );
        // mContext is set only in onCreate, so a destroy without it has nothing to clean up or
        // restart.
        if(mContext != null){
            try {
                // Cleanup runs in one try: a failure skips the remaining steps, but the restart
                // below still happens.
                for (PendingIntent pi : mPendingIntentList) {
                    mLocationManagerProxy.removeGeoFenceAlert(pi);
                }
                /** 移除安米的定位的监听*/
                mLocationManagerProxy.removeUpdates(mAMapListener);
                mLocationManagerProxy.destroy();
                mContext.unregisterReceiver(mGeoFenceReceiver);
            }catch (Exception ex){
                ex.printStackTrace();
            }
            // stop() set the flag, so this destroy is final.
            if (sStopped) {
                return;
            }
            Log.d(TAG,"尝试重新启动服务");
            // The saved extras rebuild the same fences, user id and version in the new instance;
            // without them, onStartCommand only logs that no fences were sent.
            Intent geoIntent = new Intent(this,GeofenceSensor.class);
            // 设置Intent参数
            if(mIntent !=null){
                geoIntent.putExtras(mIntent);
            }
            this.startService(geoIntent);
        }
    }
}
