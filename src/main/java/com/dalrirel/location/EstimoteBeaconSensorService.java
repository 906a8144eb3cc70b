/*
 * Reports beacon region entries as "beacon_in" events tagged with the user id from the start
 * intent. onStartCommand parses the beacon list and the extras into fields and clears sStopped.
 * onCreate connects an Estimote BeaconManager whose ready callback monitors one region per
 * distinct uuid taken from those fields. Each sighting on entry is matched to a configured id and
 * sent with the cached location. onDestroy rebuilds a start intent from the same fields, so a
 * restarted instance monitors whatever was parsed last.
 */
package com.dalrirel.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.dalrirel.uapp_contexhub_lib.CompletionHandler;
import com.dalrirel.uapp_contexhub_lib.Event;
import com.dalrirel.uapp_contexhub_lib.EventDao;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.uapp_contexhub_lib.R;
import com.dalrirel.uapp_contexhub_lib.SensorPipline;
import com.dalrirel.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same flow as BeaconSensorService on the Estimote SDK, plus a user id and version taken from the
 * intent and a self-restart when destroyed other than by stop().
 */
public class EstimoteBeaconSensorService extends Service {
    private static final String TAG = "BeaconSensorService";

    public static final String BEACON_PARAMS = "Beacons_JSON_Array";
    public static final String USER_ID = "UserId";
    public static final String UAPP_VERSION = "uapp_version";
    /**
     * Sent as the event's user id, and 0 when the intent lacks the extra. It is set only after the
     * beacon list parses, so a failed parse keeps the earlier value.
     */
    private int mUserId=0;
    /**
     * Read from the intent and used only to pass it on in the restart intent.
     */
    private String mUappVersion="";

    private BeaconManager beaconManager;
    private JSONArray mBeaconJsonArr;
    /** 调用方用 stop 停止了服务：onDestroy 不再重启，直到服务再被启动 */
    private static boolean sStopped = false;

    /** Stops the service for good: unlike a destroy by the system, it is not restarted. */
    public static void stop(Context context) {
        // Set before stopService so that the resulting onDestroy sees the flag and skips the
        // restart.
        sStopped = true;
        context.stopService(new Intent(context, EstimoteBeaconSensorService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand BeaconService");
        // Cleared before parsing, so any new start, even one whose list fails to parse, re-enables
        // the restart in onDestroy.
        sStopped = false;
        try {
            // Cleared first so that a parse failure leaves null rather than the earlier list. The
            // user id, the version and the keepService call below run only when parsing succeeds.
            mBeaconJsonArr=null;
            mBeaconJsonArr = new JSONArray(intent.getStringExtra(BEACON_PARAMS));
            mUserId = intent.getIntExtra(USER_ID,0);
            mUappVersion = intent.getStringExtra(UAPP_VERSION);

            Log.d(TAG,"onStartCommand mBeacons "+ mBeaconJsonArr);
            Util.keepService(this,intent,R.drawable.ic_launcher); // 加上一个notification 通告
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        // If the process is killed, the system recreates the service and redelivers the last
        // intent with all three extras.
        return Service.START_REDELIVER_INTENT; //直接重启
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG," onCreate BeaconService");
        // Without BLE no manager exists; onDestroy then skips the disconnect but can still restart
        // the service.
        if(!Util.isSupportBle(this)){
            Log.d(TAG,"不支持蓝牙");
            return;
        }


        if(beaconManager==null) {
            beaconManager = new BeaconManager(this);
            beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
                @Override
                public void onServiceReady() {
                    try {
                        // Regions come from whatever mBeaconJsonArr holds when this callback
                        // fires; before any successful parse the list is empty and nothing is
                        // monitored.
                        ArrayList<Region> regions = createRegionsByBeacons(mBeaconJsonArr);
                        Log.d(TAG," StartMonitoring "+ regions);
                        for (Region region : regions) {
                            beaconManager.startMonitoring(region);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });

            beaconManager.setMonitoringListener(new BeaconManager.MonitoringListener() {
                @Override
                public void onEnteredRegion(Region region, List<Beacon> beacons) {
                    // Sends one event per beacon reported in the entered region.
                    for (Beacon beacon : beacons) {
                        triggerBeaconEvent("beacon_in",beacon.getProximityUUID().toString(),beacon.getMajor(),beacon.getMinor());
                    }
                }

                @Override
                public void onExitedRegion(Region region) {
                }
            });
        } else {
            Log.w(TAG,"beaconManager is not null");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // Disconnects before the stop check, so the manager is released whether or not a
            // restart follows.
            if (beaconManager!=null)  beaconManager.disconnect();
            if (sStopped) {
                return;
            }

            // Unless stopped by stop(), asks the system to start a fresh instance with the same
            // beacon list, user id and version. If no array was ever parsed, toString throws, and
            // the catch means no restart is requested.
            Intent sIntent = new Intent(EstimoteBeaconSensorService.this, EstimoteBeaconSensorService.class);
            sIntent.putExtra(BEACON_PARAMS, mBeaconJsonArr.toString());
            sIntent.putExtra(USER_ID, mUserId);
            sIntent.putExtra(UAPP_VERSION, mUappVersion);

            startService(sIntent);

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Builds one region per distinct uuid, using exact, case-sensitive deduplication: uuids "a",
     * "a" and "A" give two regions. Leaving major and minor null makes each region match every
     * beacon of its uuid. Entries that are not objects or lack "uuid" are skipped.
     */
    private  ArrayList<Region> createRegionsByBeacons(JSONArray beaconJsonArr){
        ArrayList<Region> regions;
        if (beaconJsonArr == null) {
            Log.d(TAG,"Beacon JSONArray参数为nul ,返回空ArrayList");
            regions = new ArrayList<Region>();
        } else {
            regions = new ArrayList<Region>();

            ArrayList<String> uuids = new ArrayList<>();
            for(int i=0;i<beaconJsonArr.length();i++){
                try {
                    JSONObject beaconJson = beaconJsonArr.getJSONObject(i);
                    if (!uuids.contains(beaconJson.getString("uuid"))) {
                        uuids.add(beaconJson.getString("uuid"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            for (String uuid : uuids) {
                // region identifier built from the current time and the uuid, so that each uuid
                // has its own region
                regions.add(new Region("#"+System.currentTimeMillis()+uuid,uuid, null, null));

            }
            Log.d(TAG,"listening regions "+ regions);
        }
        return regions;
    }

    private void triggerBeaconEvent(final String name, String uuid, int major, int minor) {
        Log.d(TAG," Trigger Beacon Event  name:"+name+" major "+major +" minor "+minor);
        // Uses the last location saved in shared preferences; when none is stored, the sighting is
        // dropped with a warning.
        AMapLocation location= GPSHelper.getLocation(this) ;
        Log.d(TAG,"Trigger Beacon location"+location);
        if (location != null) {
            double la = location.getLatitude();
            double lo = location.getLongitude();
            double al = location.getAltitude();
            float speed = location.getSpeed();
            float course = location.getBearing();
            String locatedAt = Util.minsecToDate(location.getTime());

            JSONObject beaconJson = findBeacon(mBeaconJsonArr, uuid,major,minor);
            // Stays -1 when no configured entry matches the beacon, or when the match has no
            // integer "id".
            int beaconId = -1;
            if (beaconJson != null) {
                try {
                    beaconId = beaconJson.getInt("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Unlike BeaconSensorService, the user id here is the one taken from the start intent.
            EventDao eventDao = EventDao.createBeaconEvent(name, "" + al, course, speed, Dalrirel.getDeviceId(this),
                    beaconId, uuid, major, minor,la, lo, locatedAt, mUserId);

            Log.d(TAG,"Trigger Beacon Event eventDao :"+ eventDao);
            Event event = new Event(eventDao);
            // Both outcomes are only logged; a failed event is not retried here.
            SensorPipline.instance.triggerEvent(event, new CompletionHandler() {
                public void onSuccess(JSONObject response, JSONArray responseArray) {
                    Log.d(TAG,"xkj didRangeBeaconsInRegion----- Beacon Enter Region ,triggerEvent CompletionHandler onSuccess" );
                }

                public void onFailed(String response) {
                    Log.d(TAG,"didRangeBeaconsInRegion----- Beacon Enter Region ,triggerEvent CompletionHandler onFailed" );
                }
            });

        }else {
            Log.w(TAG,"location is null");

        }
    }


    /**
     * Returns the first entry whose uuid matches ignoring case and whose major and minor are
     * equal; for example, a stored "abc"/1/2 matches a sighting of "ABC"/1/2. Returns null for a
     * null or empty list or when nothing matches, and skips entries missing a key.
     */
    private JSONObject findBeacon(JSONArray beaconJsonArr,String uuid, int major,int minor) {
        if(beaconJsonArr==null || beaconJsonArr.length()==0){
            Log.d(TAG,">>>> Beacons List  is null !!!!");
            return null;
        }

        for (int i = 0; i < beaconJsonArr.length(); i++) {
            try {
                JSONObject beaconJson = beaconJsonArr.getJSONObject(i);
                if (beaconJson.getString("uuid").toUpperCase().equals(uuid.toUpperCase()) && beaconJson.getInt("major") == major && beaconJson.getInt("minor") == minor) {
                    return beaconJson;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
     return null;
    }

}
