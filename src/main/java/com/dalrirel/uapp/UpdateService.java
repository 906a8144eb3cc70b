/*
 * Started service that downloads an update from the URL in its start intent through UpdateManager.
 * A start while a download is running is only logged, and destroying the service stops any running
 * download.
 */
package com.dalrirel.uapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.dalrirel.helper.UpdateManager;
import com.dalrirel.utils.Log;

import java.io.File;

public class UpdateService extends Service {

	public static final String P_DOWNLOAD_URL = "download_url";
	private final String TAG = UpdateService.class.getSimpleName();

	public UpdateService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent is skipped, so no download is started for it.
		if (intent != null) {
			String url = intent.getStringExtra(P_DOWNLOAD_URL);
			Log.d(TAG, " UpdateService start" + url);

			if (UpdateManager.getInstance(this).isDownloading()) {
				Log.d(TAG, " 正在下载中");
			} else {
				UpdateManager.getInstance(this).download(url, new UpdateManager.IDownload() {

					@Override
					public void onSuccess(File file) {
                        Toast.makeText(UpdateService.this, "下载成功", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onLoading(long count, long current) {
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
					}
				});
			}
		}
		// If the process is killed, the system restarts the service with this same intent, which
		// starts the download again.
		return START_REDELIVER_INTENT;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a running download is stopped, so destroying the service when it is idle does
		// nothing beyond the superclass call.
		if (UpdateManager.getInstance(this).isDownloading()) {
			Log.d(TAG, "停止更新");
			UpdateManager.getInstance(this).stop();
		}
	}
}
