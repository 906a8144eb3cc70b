// Stand-in for the April Brother beacon SDK's scanning service
// (com.prilarex.aprilbrothersdk.service.BeaconService): BeaconManager binds it and sends it
// start/stop messages through a Messenger. Every scan period while a region is ranged or monitored
// it looks at the beacons in range (set by setBeaconsInRange), keeps them in a RegionBeaconTracker
// per ranged region and a TimedRangeState per monitored region, and answers each client's Messenger
// on the main looper.
package com.prilarex.aprilbrothersdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Pair;

import com.prilarex.aprilbrothersdk.Beacon;
import com.prilarex.aprilbrothersdk.Region;
import com.prilarex.aprilbrothersdk.Utils;
import com.prilarex.aprilbrothersdk.logging.SdkLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BeaconService extends Service {
    /** A beacon not heard for this long is gone; a monitored region unheard this long is left. */
    static final long EXPIRY_TIMEOUT = 10000L;
    /** One scan per second. */
    private static final long SCAN_PERIOD = 1000L;

    /** From BeaconManager; obj is the Region, replyTo the client. */
    public static final int MSG_START_RANGING = 1;
    public static final int MSG_STOP_RANGING = 2;
    public static final int MSG_START_MONITORING = 3;
    /** From BeaconManager: drop everything of replyTo. */
    public static final int MSG_STOP_ALL = 4;
    /** To the client; obj is a Pair of the Region and the List of Beacons in it. */
    public static final int MSG_RANGING_RESULT = 11;
    public static final int MSG_ENTERED_REGION = 12;
    /** To the client; obj is the Region. */
    public static final int MSG_EXITED_REGION = 13;

    /** What the radio would hear: the beacons in range of the device. */
    private static List<Beacon> sBeaconsInRange = new ArrayList<Beacon>();

    private final List<RegionBeaconTracker> mRanging = new ArrayList<RegionBeaconTracker>();
    private final List<TimedRangeState> mMonitoring = new ArrayList<TimedRangeState>();
    private boolean mScanning;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_RANGING:
                    mRanging.add(new RegionBeaconTracker((Region) msg.obj, msg.replyTo));
                    scheduleScan();
                    break;
                case MSG_STOP_RANGING:
                    Iterator<RegionBeaconTracker> it = mRanging.iterator();
                    while (it.hasNext()) {
                        RegionBeaconTracker tracker = it.next();
                        if (tracker.region.equals(msg.obj) && tracker.messenger.equals(msg.replyTo)) {
                            it.remove();
                        }
                    }
                    break;
                case MSG_START_MONITORING:
                    mMonitoring.add(new TimedRangeState((Region) msg.obj, msg.replyTo));
                    scheduleScan();
                    break;
                case MSG_STOP_ALL:
                    dropClient(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };
    private final Messenger mMessenger = new Messenger(mHandler);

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
     * away). Running services see the change at their next scan.
     */
    public static synchronized void setBeaconsInRange(List<Beacon> beacons) {
        sBeaconsInRange = new ArrayList<Beacon>(beacons);
    }

    private static synchronized List<Beacon> beaconsInRange() {
        return sBeaconsInRange;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mScan);
        mRanging.clear();
        mMonitoring.clear();
    }

    private void scheduleScan() {
        if (!mScanning && (!mRanging.isEmpty() || !mMonitoring.isEmpty())) {
            mScanning = true;
            mHandler.postDelayed(mScan, SCAN_PERIOD);
        }
    }

    /**
     * Each scan here reads only the list given to setBeaconsInRange on the main looper, unlike the
     * SDK's service, which scans Bluetooth LE advertisements.
     */
    private void scan() {
        long now = SystemClock.elapsedRealtime();
        List<Beacon> inRange = beaconsInRange();
        Map<Beacon, Long> seen = new HashMap<Beacon, Long>();
        for (Beacon beacon : inRange) {
            seen.put(beacon, now);
        }
        for (RegionBeaconTracker tracker : new ArrayList<RegionBeaconTracker>(mRanging)) {
            tracker.addBeacons(seen);
            tracker.removeStale(now);
            reply(tracker.messenger, MSG_RANGING_RESULT,
                    Pair.create(tracker.region, new ArrayList<Beacon>(tracker.getSortedBeacons())));
        }
        for (TimedRangeState state : new ArrayList<TimedRangeState>(mMonitoring)) {
            state.addBeacons(seen);
            state.removeStale(now);
            if (heardIn(state.region, inRange)) {
                if (state.activate(now)) {
                    SdkLog.log("Entered " + state.region);
                    reply(state.messenger, MSG_ENTERED_REGION,
                            Pair.create(state.region, new ArrayList<Beacon>(state.getSortedBeacons())));
                }
            } else if (state.tryRelease(now)) {
                SdkLog.log("Exited " + state.region);
                reply(state.messenger, MSG_EXITED_REGION, state.region);
            }
        }
    }

    private static boolean heardIn(Region region, List<Beacon> inRange) {
        for (Beacon beacon : inRange) {
            if (Utils.isBeaconInRegion(beacon, region)) {
                return true;
            }
        }
        return false;
    }

    private void reply(Messenger client, int what, Object obj) {
        try {
            client.send(Message.obtain(null, what, obj));
        } catch (RemoteException e) {
            SdkLog.log("Client gone: " + e);
            dropClient(client);
        }
    }

    private void dropClient(Messenger client) {
        Iterator<RegionBeaconTracker> ranging = mRanging.iterator();
        while (ranging.hasNext()) {
            if (ranging.next().messenger.equals(client)) {
                ranging.remove();
            }
        }
        Iterator<TimedRangeState> monitoring = mMonitoring.iterator();
        while (monitoring.hasNext()) {
            if (monitoring.next().messenger.equals(client)) {
                monitoring.remove();
            }
        }
    }
}
