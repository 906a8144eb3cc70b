/*
 * Requests a device location through the AMap location proxy and hands it to an
 * OnLocationListener. startLocation registers the shared listener. The first AMapLocation callback
 * forwards the fix and then calls stopSelf, which unregisters the listener and destroys the proxy.
 */
package com.dalrirel.helper;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.dalrirel.utils.Log;

public class LocationHelper {

	private static final String TAG = "LocationHelper";
	private Context mContext;
	private LocationManagerProxy mLocationManagerProxy;
	private OnLocationListener mLocationHandler;

	public interface OnLocationListener {
		void onLocationSuccess(AMapLocation location);
	}

	public LocationHelper(Context context, OnLocationListener onLocationCallback) {
		mContext = context;
		mLocationHandler = onLocationCallback;
		mLocationManagerProxy = LocationManagerProxy.getInstance(mContext);
	}

	/**
	 * The same listener instance is passed to both requestLocationData and removeUpdates, so the
	 * registration can be removed by reference.
	 */
	private AMapLocationListener mAMapListener = new AMapLocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, " onStatusChanged " + provider + " extras " + extras);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.d(TAG, " onProviderEnabled " + provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.d(TAG, " onProviderDisabled " + provider);
		}

		// Plain Location callbacks are only logged; only the AMapLocation overload below reaches
		// the callback.
		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, " onLocationChanged " + location);

		}

		@Override
		public void onLocationChanged(AMapLocation location) {
			Log.d(TAG, " onLocationChanged " + location);
			if (mLocationHandler != null) {
				mLocationHandler.onLocationSuccess(location);
			}
			// Stops after the first fix, even when no handler is set, so no further updates are
			// requested.
			stopSelf();
		}
	};

	/**
	 * 开启服务定位
	 */
	public void startLocation() {
		if (mLocationManagerProxy != null) {
			Log.d(TAG, "start location");
			mLocationManagerProxy.requestLocationData("lbs", -1, 15, mAMapListener);
		}
	}

	public void stopSelf() {
		Log.d(TAG, "关闭定位服务");
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(mAMapListener);
			mLocationManagerProxy.destroy();
		}
	}
}
