/*
 * Listens for beacons and reports each sighting as a "beacon_in" event carrying the device's last
 * cached location. The beacon list arrives as a JSON array string in the start intent, and
 * onStartCommand parses it into mBeaconJsonArr. onCreate connects a BeaconManager whose ready
 * callback turns the distinct uuids of that array into monitored regions. On region entry,
 * triggerBeaconEvent pairs each beacon with a location read through GPSHelper and with the id of
 * the matching entry found by findBeacon, then hands the event to SensorPipline. mBeaconJsonArr is
 * read by the ready callback, the event path and the lookup.
 */
package com.dalrirel.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.prilarex.aprilbrothersdk.Beacon;
import com.prilarex.aprilbrothersdk.BeaconManager;
import com.prilarex.aprilbrothersdk.Region;
import com.dalrirel.uapp_contexhub_lib.CompletionHandler;
import com.dalrirel.uapp_contexhub_lib.Event;
import com.dalrirel.uapp_contexhub_lib.EventDao;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.uapp_contexhub_lib.SensorPipline;
import com.dalrirel.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconSensorService extends Service {
    private static final String TAG = "BeaconSensorService";

    /**
     * Intent extra key holding the beacon list as a JSON array string; findBeacon reads the
     * "uuid", "major", "minor" and "id" of each entry.
     */
    public static final String BEACON_PARAMS = "Beacons_JSON_Array";
    private int mUserId=0;

    private BeaconManager beaconManager;
    private JSONArray mBeaconJsonArr;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand BeaconService");
        try {
            // Cleared first so that a parse failure leaves null rather than the previous list.
            mBeaconJsonArr=null;
            mBeaconJsonArr = new JSONArray(intent.getStringExtra(BEACON_PARAMS));

            Log.d(TAG,"onStartCommand mBeacons "+ mBeaconJsonArr);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        // If the process is killed, the system recreates the service and redelivers the last
        // intent, so the beacon list is parsed again.
        return Service.START_REDELIVER_INTENT; //直接重启
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG," onCreate BeaconService");
        // Without BLE support no manager is created, so nothing is monitored and onDestroy finds
        // beaconManager null.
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
                        // fires; if no list has been parsed yet, the list is empty and nothing is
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
                    Log.d(TAG," beacons " + beacons.size()+ "  " + beacons);
                    // Sends one event per beacon reported in the entered region, each with its own
                    // uuid, major and minor.
                    for (Beacon beacon : beacons) {
                        triggerBeaconEvent("beacon_in",beacon.getProximityUUID().toString(),beacon.getMajor(),beacon.getMinor());
                    }
                }

                @Override
                public void onExitedRegion(Region region) {
                    // Exits are only logged; no event is sent.
                    Log.d(TAG," region " + region);
                }
            });
        } else {
            Log.d(TAG,"beaconManager is not null");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // The null check is needed because onCreate skips creating the manager on devices
            // without BLE; a failing disconnect is logged and ignored.
            if (beaconManager!=null)  beaconManager.disconnect();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Builds one region per distinct uuid. The deduplication uses exact, case-sensitive matching,
     * so entries with uuids "a", "a" and "A" give two regions. Entries that are not objects or
     * lack "uuid" are skipped.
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
                regions.add(new Region(System.currentTimeMillis()+"#",uuid, null, null));
            }
            Log.d(TAG,"listening regions "+ regions);
        }
        return regions;
    }

    private void triggerBeaconEvent(final String name, String uuid, int major, int minor) {
        Log.d(TAG," Trigger Beacon Event  name:"+name+" major "+major +" minor "+minor);
        // Reads the last location saved in shared preferences rather than requesting a new fix;
        // when none is stored, no event is sent and only a warning is logged.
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

            // Altitude is passed as text. The user id here comes from Dalrirel, not from the intent.
            EventDao eventDao = EventDao.createBeaconEvent(name, "" + al, course, speed, Dalrirel.getDeviceId(this),
                    beaconId, uuid, major, minor,la, lo, locatedAt, Dalrirel.getUserId());

            Log.d(TAG,"Trigger Beacon Event eventDao :"+ eventDao);
            Event event = new Event(eventDao);
            // Both outcomes are only logged; nothing here retries a failed event.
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
     * Scans the entries in order and returns the first whose uuid matches ignoring case and whose
     * major and minor are equal; for example, a stored "abc"/1/2 matches a sighting of "ABC"/1/2.
     * Returns null for a null or empty list or when nothing matches. Entries missing a key are
     * skipped.
     */
    private JSONObject findBeacon(JSONArray beaconJsonArr,String uuid, int major,int minor) {
        if(beaconJsonArr==null || beaconJsonArr.length()==0){
            Log.d(TAG,">>>> Beacons List  is null !!!!");
            return null;
        }

        for (int i = 0; i < beaconJsonArr.length(); i++) {
            try {
                JSONObject beaconJson = beaconJsonArr.getJSONObject(i);
                Log.d(TAG, " getBeacon=====-----=====" + beaconJson );
                Log.d(TAG, " uuid " + uuid +"  major "+major+" minor "+minor);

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
