// Stand-in for the April Brother beacon SDK's logger (com.prilarex.aprilbrothersdk.logging.SdkLog).
package com.prilarex.aprilbrothersdk.logging;

import android.util.Log;

public class SdkLog {
    private static final String TAG = "AprilBrotherSDK";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
