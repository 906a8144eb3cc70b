// Stand-in for the Estimote SDK's BeaconManager (com.estimote.sdk.BeaconManager, the older API with
// String UUIDs): connects to the SDK's BeaconService, then, every scan period while a region is
// ranged or monitored, looks at the beacons in range (set by setBeaconsInRange) and calls the
// ranging and monitoring listeners on the main looper.
package com.estimote.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.estimote.sdk.service.BeaconService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BeaconManager {
    private static final String TAG = "BeaconManager";

    /** One scan per second, as the SDK's foreground scan. */
    private static final long SCAN_PERIOD_MS = 1000;
    /** A monitored region counts as left when none of its beacons was seen for this long. */
    private static final long EXIT_EXPIRY_MS = 10000;

    /** What the radio would hear: the beacons in range of the device. */
    private static List<Beacon> sBeaconsInRange = new ArrayList<Beacon>();

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface MonitoringListener {
        void onEnteredRegion(Region region, List<Beacon> beacons);

        void onExitedRegion(Region region);
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection mConnection;
    private RangingListener mRangingListener;
    private MonitoringListener mMonitoringListener;
    private final List<Region> mRangedRegions = new ArrayList<Region>();
    /** Monitored regions with the time their beacons were last seen, -1 = outside. */
    private final Map<Region, Long> mMonitoredRegions = new LinkedHashMap<Region, Long>();
    private boolean mScanning;

    private final Runnable mScan = new Runnable() {
        @Override
        public void run() {
            mScanning = false;
            scan();
            scheduleScan();
        }
    };

    /**
     * Test / start entry: puts these beacons in range of the device (an empty list takes them all
     * away). Managers see the change at their next scan.
     */
    public static synchronized void setBeaconsInRange(List<Beacon> beacons) {
        sBeaconsInRange = new ArrayList<Beacon>(beacons);
    }

    private static synchronized List<Beacon> beaconsInRange() {
        return sBeaconsInRange;
    }

    public BeaconManager(Context context) {
        mContext = context;
    }

    /** Binds the SDK's BeaconService; the callback runs once it is bound. */
    public void connect(final ServiceReadyCallback callback) {
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                callback.onServiceReady();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (!mContext.bindService(new Intent(mContext, BeaconService.class), mConnection,
                Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "com.estimote.sdk.service.BeaconService could not be bound: is it in the manifest?");
            mConnection = null;
        }
    }

    /** Stops all ranging and monitoring and unbinds the service. */
    public void disconnect() {
        mRangedRegions.clear();
        mMonitoredRegions.clear();
        mHandler.removeCallbacks(mScan);
        mScanning = false;
        if (mConnection != null) {
            mContext.unbindService(mConnection);
            mConnection = null;
        }
    }

    public void setRangingListener(RangingListener listener) {
        mRangingListener = listener;
    }

    public void setMonitoringListener(MonitoringListener listener) {
        mMonitoringListener = listener;
    }

    public void startRanging(Region region) throws RemoteException {
        if (!mRangedRegions.contains(region)) {
            mRangedRegions.add(region);
        }
        scheduleScan();
    }

    public void stopRanging(Region region) throws RemoteException {
        mRangedRegions.remove(region);
    }

    public void startMonitoring(Region region) throws RemoteException {
        if (!mMonitoredRegions.containsKey(region)) {
            mMonitoredRegions.put(region, -1L);
        }
        scheduleScan();
    }

    private void scheduleScan() {
        if (!mScanning && (!mRangedRegions.isEmpty() || !mMonitoredRegions.isEmpty())) {
            mScanning = true;
            mHandler.postDelayed(mScan, SCAN_PERIOD_MS);
        }
    }

    /**
     * Each scan here reads only the list given to setBeaconsInRange and runs in this manager on
     * the main looper, unlike the Estimote SDK, whose BeaconService scans Bluetooth LE
     * advertisements.
     */
    private void scan() {
        List<Beacon> inRange = beaconsInRange();
        long now = SystemClock.elapsedRealtime();
        // Copies: a listener may start or stop regions.
        for (Region region : new ArrayList<Region>(mRangedRegions)) {
            List<Beacon> found = beaconsIn(region, inRange);
            if (mRangingListener != null && mRangedRegions.contains(region)) {
                mRangingListener.onBeaconsDiscovered(region, found);
            }
        }
        for (Region region : new ArrayList<Region>(mMonitoredRegions.keySet())) {
            Long lastSeen = mMonitoredRegions.get(region);
            if (lastSeen == null) {
                continue;
            }
            List<Beacon> found = beaconsIn(region, inRange);
            if (!found.isEmpty()) {
                mMonitoredRegions.put(region, now);
                if (lastSeen == -1 && mMonitoringListener != null) {
                    mMonitoringListener.onEnteredRegion(region, found);
                }
            } else if (lastSeen != -1 && now - lastSeen >= EXIT_EXPIRY_MS) {
                mMonitoredRegions.put(region, -1L);
                if (mMonitoringListener != null) {
                    mMonitoringListener.onExitedRegion(region);
                }
            }
        }
    }

    private static List<Beacon> beaconsIn(Region region, List<Beacon> inRange) {
        List<Beacon> found = new ArrayList<Beacon>();
        for (Beacon beacon : inRange) {
            if (region.contains(beacon)) {
                found.add(beacon);
            }
        }
        return found;
    }
}
