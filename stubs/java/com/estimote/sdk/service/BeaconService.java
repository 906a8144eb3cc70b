// Stand-in for the Estimote SDK's scanning service (com.estimote.sdk.service.BeaconService), which
// the manifest declares: BeaconManager.connect binds it and reports ready once it is bound. The
// scans themselves are run by BeaconManager on the main looper over the beacons put in range.
package com.estimote.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class BeaconService extends Service {
    private final IBinder mBinder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        // This plain Binder carries no requests and nothing scans behind it, unlike the SDK's
        // service, which does the Bluetooth LE scanning.
        return mBinder;
    }
}
