// Stand-in for the Google Analytics SDK (com.google.android.gms.analytics.GoogleAnalytics, Play
// services): only what the app calls. Analytics is not rebuilt, so no hit is ever sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    /** One instance per process. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** The configuration is not read: nothing is tracked. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
