/*
 * Started service that passes the file path in the download_url extra to UpdateManager for
 * installation; a null intent shows a toast instead.
 */
package com.dalrirel.uapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.dalrirel.helper.UpdateManager;
import com.dalrirel.myinterface.ConstUpdateParams;
import com.dalrirel.utils.Log;

/**
 * 安装服务.使用本机的安装工具
 * 
 * 
 */
public class InstallAppService extends Service implements ConstUpdateParams {

	public final String TAG = "InstallAppService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String downloadFilePath = intent.getStringExtra("download_url");
			Log.d(TAG, " Install " + downloadFilePath);
			UpdateManager.getInstance(this).install(downloadFilePath);
		} else {
			Log.e(TAG, " intent is null cannot install app");
			Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
		}
		// Asks the system to restart the service and redeliver this intent if the process is
		// killed before the service stops.
		return Service.START_REDELIVER_INTENT;
	}

}
