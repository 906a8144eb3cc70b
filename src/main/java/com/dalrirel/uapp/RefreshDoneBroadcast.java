/*
 * Receiver with an action string and an empty onReceive, so any intent it gets causes no work.
 */
package com.dalrirel.uapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RefreshDoneBroadcast extends BroadcastReceiver {

    public static final String ACTION = "com.dalrirel.refreshdone.receiver";

    @Override
    public void onReceive(Context context, Intent intent) {

    }

}
