/*
 * Receives the update-retry broadcast, reads the downloaded file path from the download_url extra
 * and asks UpdateManager to install it. Any exception is printed and swallowed.
 */
package com.dalrirel.uapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrirel.helper.UpdateManager;
import com.dalrirel.myinterface.ConstUpdateParams;
import com.dalrirel.utils.Log;

public class AppUpdateReceiver extends BroadcastReceiver implements ConstUpdateParams{

	private final String TAG = "AppUpdateReceiver";
	public final static String ACTION = "com.dalrirel.uapp.app_update_retry";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, " onReceive AppUpdateReceiver ");
		try {
			// Null when the extra is absent; whatever install then throws is caught below.
			String filePath = intent.getStringExtra(P_FILE_PATH);

			UpdateManager.getInstance(context).install(filePath);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
