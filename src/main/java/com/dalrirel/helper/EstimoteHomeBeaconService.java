/*
 * Runs one beacon scan for a store per binding. onBind saves the store and user ids and connects
 * an Estimote BeaconManager, and its onServiceReady callback fetches the store's beacons through
 * BeaconModel and starts ranging a region for each one. The ranging listener counts its callbacks
 * in mBeaconRangeCallbackTime. The first callback that sees a beacon while GPSHelper has a
 * location sends one "beacon_in" event through SensorPipline; empty results or a missing location
 * keep ranging until the count passes MAX_CALLBACK_TIME. Each ending goes through
 * handleScanSuccess, which hands the result to the callback set on BeaconBinder and stops the
 * service, so setCallback has to run before results arrive.
 */
package com.dalrirel.helper;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.android.volley.VolleyError;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.dalrirel.location.GPSHelper;
import com.dalrirel.model.BeaconModel;
import com.dalrirel.model.ContextHubModel;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp_contexhub_lib.CompletionHandler;
import com.dalrirel.uapp_contexhub_lib.Event;
import com.dalrirel.uapp_contexhub_lib.EventDao;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.uapp_contexhub_lib.SensorPipline;
import com.dalrirel.utils.AppInfo;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the bound service and the Estimote ready callback, because onBind passes this to
 * connect so that onServiceReady runs once the manager is ready.
 */
public class EstimoteHomeBeaconService extends Service implements
		BeaconManager.ServiceReadyCallback {

	protected static final String TAG = "EstimoteHomeBeaconService";

	/**
	 * These are the intent extra keys read in onBind. The store id must be decimal text, because
	 * onServiceReady passes it to Integer.parseInt.
	 */
	public static final String P_STORE_ID = "store_id";

	public static final String P_USER_ID = "user_id";

	private BeaconManager beaconManager = null;

	/**
	 * Only BeaconBinder.setCallback sets this field. While it is null, finished scans are only
	 * logged.
	 */
	private IOnBeaconScanDone mOnBeaconScanDone = null;

	private BeaconBinder mBeaconBinder = new BeaconBinder();

	public interface IOnBeaconScanDone {
		void onScanDone(JSONObject json);
	}

	private AMapLocation mLocation = null;
	private static LocationManagerProxy mLocationManagerProxy;
	/**
	 * Holds the last region built in onServiceReady, and the ranging listener stops ranging on
	 * this region once the scan is settled.
	 */
	private Region mRegion;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "BeaconService onCreate");
	}

	/**
	 * Caps the ranging callbacks. The counter rises before it is checked, so with 3 the fourth
	 * empty callback (count 4 > 3) ends the scan, and a fifth one only stops ranging.
	 */
	private final int MAX_CALLBACK_TIME = 3;
	/**
	 * Becomes 1 just before the event is sent and is never reset, so each service instance sends
	 * at most one event.
	 */
	private int mBeaconTriggerTime = 0;
	private int mBeaconRangeCallbackTime = 0;
	private AMapLocationListener mLocationListener = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// mUserId is still 0 here unless onBind has already run.
		Log.d(TAG,
				" onStart Command " + (intent == null ? null : intent.getStringExtra(P_STORE_ID))
						+ " userId " + mUserId);
		return super.onStartCommand(intent, flags, startId);
	}

	private int mUserId = 0;
	private String mStoreId = null;

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, " onBind ");
		// A missing user id extra gives 0. A missing store id leaves mStoreId null, and
		// onServiceReady then skips the scan.
		mStoreId = intent.getStringExtra(P_STORE_ID);
		mUserId = intent.getIntExtra(P_USER_ID, 0);
		beaconManager = new BeaconManager(this);
		// The fetch and the ranging wait for onServiceReady, so the binder is returned before any
		// beacon data exists.
		beaconManager.connect(this);
		Log.d(TAG, "onBind  mBeaconBinder " + mBeaconBinder + " userId "
				+ mUserId);
		return mBeaconBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, " Destory & unbind ");
		beaconManager.disconnect();
		beaconManager = null;
	}

	private boolean hasTriggerEvented = false;

	private void startRanging(Region region) {
		Log.d(TAG, " start ranging " + region);

		if (region == null) {
			Log.d(TAG, "region is null");
			return;
		}
		beaconManager.setRangingListener(new BeaconManager.RangingListener() {
			@Override
			public void onBeaconsDiscovered(Region region, List<Beacon> beacons) {
				// Callbacks that arrive after the limit is passed or after an event is sent stop
				// ranging on mRegion and return without reporting again.
				if (mBeaconRangeCallbackTime > MAX_CALLBACK_TIME
						|| mBeaconTriggerTime > 0) {
					Log.d(TAG, " 已经触发过Beacon Range Callback ,返回");
					try {
						beaconManager.stopRanging(mRegion);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
				mBeaconRangeCallbackTime++;
				if (beacons.size() > 0) {
					if (hasTriggerEvented) {
						Log.d(TAG, " 已经触发过Beacon事件");
						handleScanDone(mOnBeaconScanDone);
					} else {
						// Only the first beacon in the list goes into the event.
						Beacon beacon = beacons.get(0);
						// 前台处理
						AMapLocation location = GPSHelper
								.getLocation(EstimoteHomeBeaconService.this);
						// Without a fix this counts like an empty callback, so the scan ends only
						// once the callback limit has been passed.
						if (location == null) {
							Log.e(TAG, "Location is null");
							handleScanDone(mOnBeaconScanDone);
							return;
						}
						String locatedAt = Util.minsecToDate(location.getTime());
						// The event carries the first beacon's UUID, major and minor, the fix's
						// latitude, longitude and time text, the device id, and the user id taken
						// from the bind intent.
						EventDao beaconEventDao = EventDao.createBeaconEvent(
								"beacon_in", "0", -1, -1,
								Dalrirel.getDeviceId(BaseApplication.getContext()),
								1, beacon.getProximityUUID().toString(),
								beacon.getMajor(), beacon.getMinor(),
								location.getLatitude(), location.getLongitude(),
								locatedAt, mUserId);
						Event beaconEvent = new Event(beaconEventDao);
						Log.d(TAG, " 触发前台 Beacon in 事件");
						if (mBeaconTriggerTime > 0) {
							Log.d(TAG, " 已经触发过Beacon 事件");
							return;
						} else {
							// Counted before triggering, so callbacks that arrive while the
							// request is pending take the early return at the top.
							mBeaconTriggerTime++;
							SensorPipline.instance.triggerEvent(
									beaconEvent, new CompletionHandler() {
										@Override
										public void onSuccess(
												JSONObject response,
												JSONArray errors) {
											Log.d(TAG,
													"前台触发 Beacon in SensorPipline Success "
															+ response);
											handleScanSuccess(
													mOnBeaconScanDone, response);
										}

										@Override
										public void onFailed(String error) {
											Log.d(TAG,
													"前台触发 Beacon in SensorPipline Error ");
											// later callbacks only stop ranging, so this
											// finishes the scan
											handleScanSuccess(mOnBeaconScanDone, null);
										}
									});
						}
					}
				} else {
					Log.d(TAG, "没有找到Beacon i saw nothing "
							+ "stopSelf self and onSignInFailed ");
					// An empty result only counts toward the limit, so three empty callbacks in a
					// row keep ranging.
					handleScanDone(mOnBeaconScanDone);
				}
			}
		});

		try {
			beaconManager.startRanging(region);
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.d(TAG, " 启动监听Region 时失败");
			// Ranging never started, so no callback will end the scan and it finishes here with
			// null.
			handleScanSuccess(mOnBeaconScanDone, null);
		}
	}

	// Only finishes once the ranging callback limit has been exceeded. Paths after which no
	// callback follows finish with handleScanSuccess(callback, null).
	private void handleScanDone(IOnBeaconScanDone callback) {
		if (mBeaconRangeCallbackTime > MAX_CALLBACK_TIME) {
			handleScanSuccess(callback, null);
		}
	}

	/**
	 * Always stops the service. response is null on every path except a successful trigger.
	 */
	private void handleScanSuccess(IOnBeaconScanDone callback, JSONObject response) {
		Log.d(TAG, " Stop Self");
		if (callback != null) {
			callback.onScanDone(response);
		} else {
			Log.d(TAG, "scanDone interface is null,not found beacon");
		}
		stopSelf();
	}

	@Override
	public void onServiceReady() {
		// With no store id nothing is fetched, and the service neither reports a result nor stops
		// itself.
		if (mStoreId == null) {
			Log.d(TAG, " StoreId is null");
		} else {
			BeaconModel.init(this);
			BeaconModel.setPreUserAgent("Uapp/" + AppInfo.getVersionName());
			// Integer.parseInt throws NumberFormatException when the store id is not numeric.
			BeaconModel.getBeaconsByStore(Integer.parseInt(mStoreId),
					new ContextHubModel.JsonResponse() {
						@Override
						public void onSuccess(JSONObject json,
								JSONArray responseArray) {
							try {

								Log.d(TAG, "Beacon数据请求成功 Fetch Beacons Success :"
										+ responseArray);
								if (responseArray.length() <= 0) {
									Log.d(TAG, " 此店铺没有Beacon");
									// Pushes the count past the limit, so handleScanDone finishes
									// at once and reports null.
									mBeaconRangeCallbackTime = MAX_CALLBACK_TIME + 1;
									handleScanDone(mOnBeaconScanDone);
								} else {
									Log.d(TAG, " 遍历，启动Beacon监听");
									// Each entry must carry uuid, major and minor. Each pass
									// installs a new ranging listener and replaces mRegion, which
									// ends up as the last entry's region.
									for (int i = 0; i < responseArray.length(); i++) {
										JSONObject beaconObj = responseArray
												.getJSONObject(i);
										mRegion = new Region("StoreRegion",
												beaconObj.getString("uuid"),
												beaconObj.getInt("major"),
												beaconObj.getInt("minor"));
										startRanging(mRegion);
									}
								}
							} catch (JSONException e) {
								Log.d(TAG, " Beacon请求结果解析出错");
								e.printStackTrace();
								// A malformed entry ends the scan with null, even if earlier
								// entries have already started ranging.
								handleScanSuccess(mOnBeaconScanDone, null);
							}
						};

						@Override
						public void onError(VolleyError error) {
							Log.d(TAG, "Beacon 请求出错");
							// A failed beacon request ends the scan with a null result.
							handleScanSuccess(mOnBeaconScanDone, null);
						}
					});
		}
	}

	/**
	 * onBind returns this binder, which gives the bound client the service instance and the
	 * callback setter.
	 */
	public class BeaconBinder extends Binder {

		public EstimoteHomeBeaconService getService() {
			return EstimoteHomeBeaconService.this;
		}

		/**
		 * The callback is read only when a result is reported, so one set after the scan has ended
		 * is never called.
		 */
		public void setCallback(IOnBeaconScanDone scanDone) {
			mOnBeaconScanDone = scanDone;
		}

	}

}
