// Stand-in for the Google Analytics SDK tracker (com.google.android.gms.analytics.Tracker): the app
// only keeps it and calls nothing on it.
package com.google.android.gms.analytics;

public class Tracker {
    Tracker() {
    }
}
