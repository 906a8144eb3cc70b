/*
 * init only checks its context and logs an error when it is null.
 */
package com.dalrirel.helper;

import android.content.Context;

import com.dalrirel.utils.Log;

public class MQTTHelper {

	private static final String TAG = "MQTTHelper";
	private static Context mContext;

	public static void init(Context context) {
		if (context == null) {
			Log.e(TAG, " context is null");
		}
	}
}
