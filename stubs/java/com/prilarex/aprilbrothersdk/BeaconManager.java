// Stand-in for the April Brother beacon SDK's BeaconManager (com.prilarex.aprilbrothersdk): binds the
// SDK's service.BeaconService, sends it ranging/monitoring requests through its Messenger and calls
// the app's listeners with its answers on the main looper.
package com.prilarex.aprilbrothersdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Pair;

import com.prilarex.aprilbrothersdk.logging.SdkLog;
import com.prilarex.aprilbrothersdk.service.BeaconService;

import java.util.List;

public class BeaconManager {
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
    private ServiceConnection mConnection;
    private Messenger mService;
    private RangingListener mRangingListener;
    private MonitoringListener mMonitoringListener;

    private final Messenger mIncoming = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BeaconService.MSG_RANGING_RESULT:
                    if (mRangingListener != null) {
                        Pair<Region, List<Beacon>> ranged = (Pair<Region, List<Beacon>>) msg.obj;
                        mRangingListener.onBeaconsDiscovered(ranged.first, ranged.second);
                    }
                    break;
                case BeaconService.MSG_ENTERED_REGION:
                    if (mMonitoringListener != null) {
                        Pair<Region, List<Beacon>> entered = (Pair<Region, List<Beacon>>) msg.obj;
                        mMonitoringListener.onEnteredRegion(entered.first, entered.second);
                    }
                    break;
                case BeaconService.MSG_EXITED_REGION:
                    if (mMonitoringListener != null) {
                        mMonitoringListener.onExitedRegion((Region) msg.obj);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    });

    public BeaconManager(Context context) {
        mContext = context;
    }

    /** Binds the SDK's BeaconService; the callback runs once it is bound. */
    public void connect(final ServiceReadyCallback callback) {
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Without the service's binder requests fail with a RemoteException.
                mService = service == null ? null : new Messenger(service);
                callback.onServiceReady();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        if (!mContext.bindService(new Intent(mContext, BeaconService.class), mConnection,
                Context.BIND_AUTO_CREATE)) {
            SdkLog.log("com.prilarex.aprilbrothersdk.service.BeaconService could not be bound: is it in the manifest?");
            mConnection = null;
        }
    }

    /** Stops this manager's ranging and monitoring and unbinds the service. */
    public void disconnect() {
        if (mService != null) {
            try {
                send(BeaconService.MSG_STOP_ALL, null);
            } catch (RemoteException e) {
                SdkLog.log("stop failed: " + e);
            }
            mService = null;
        }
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
        send(BeaconService.MSG_START_RANGING, region);
    }

    public void stopRanging(Region region) throws RemoteException {
        send(BeaconService.MSG_STOP_RANGING, region);
    }

    public void startMonitoring(Region region) throws RemoteException {
        send(BeaconService.MSG_START_MONITORING, region);
    }

    private void send(int what, Object obj) throws RemoteException {
        if (mService == null) {
            throw new RemoteException("BeaconService not connected");
        }
        Message msg = Message.obtain(null, what, obj);
        msg.replyTo = mIncoming;
        mService.send(msg);
    }
}
