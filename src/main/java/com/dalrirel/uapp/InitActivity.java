/*
 * Acts as the launch screen that decides where the user goes. onCreate reports any notification
 * open, registers with the Weibo SDK once, posts the device for push and reads a start tab. After
 * one second it either opens the guide page on first launch or runs init. init asks the server for
 * the current user; a logged-in user is validated through LoginHelper and then city verification
 * before HolderActivity opens with the city result, while every other outcome leads to
 * LoginHolderActivity. Static fields carry the start tab and notification message across
 * activities until read and cleared.
 */
package com.dalrirel.uapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.dalrirel.helper.CityVerifyHelper;
import com.dalrirel.helper.LoginHelper;
import com.dalrirel.helper.SupCityVerifyHelper;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.model.AccountsModel;
import com.dalrirel.uapp.model.BaseMessage;
import com.dalrirel.uapp.model.MessageModel;
import com.dalrirel.uapp.model.RedirectMessage;
import com.dalrirel.uapp.model.TargetPage;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.utils.AppInfo;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆检测初始化页面。。。
 * 
 */
public class InitActivity extends FragmentActivity {

	final private String TAG = "InitActivity";
	final private String NEED_SHOW_GUIDE = "need_show_guide";

	private final String P_HAS_REGIST_WEIBO = "sp_has_regist_weibo";
	/**
	 * When false, onCreate returns right after super, with no layout, notification handling or
	 * navigation.
	 */
	public boolean needInit = true;

	/** push获取目标页面 */
	public final static String P_MSG_ID = "p_message_id";

	/**
	 * 目标页面项
	 */
	private static int mTargetPage = 0;
	/**
	 * Filled by handleNotification for other screens to fetch. It stays until clearTargetPage or
	 * clearNotificationMessage runs, or until the next notification open replaces it.
	 */
	private static TargetPage mNotificationTargetPage = null;
	private static BaseMessage mNotificationMessage = null;

	/**
	 * Read by HolderActivity.onNewIntent when an intent names no tab. The static field outlives
	 * this activity, so the value set at launch still applies later in the same process.
	 */
	public static int getStartTargetPage() {
		return mTargetPage;
	}

	public static void setStartTargetPage(int targetPage) {
		// Only home, exchange and wallet (0 to 2) are accepted; 3 or -1 leaves the stored page as
		// it was. onCreate's read of P_TAB_INDEX assigns the field directly and does not go
		// through this range.
		if ((targetPage >= HolderActivity.P_TAB_HOME && targetPage <= HolderActivity.P_TAB_WALLET)) {
			mTargetPage = targetPage;
		}
	}

	public static TargetPage getNotificationTargetPage() {
		return mNotificationTargetPage;
	}

	public static void clearTargetPage() {
		mNotificationTargetPage = null;
	}

	public static BaseMessage getNotificationMessage() {
		return mNotificationMessage;
	}

	public static void clearNotificationMessage() {
		mNotificationMessage = null;
	}

	protected Activity mActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;

		if (!needInit) {
			return;
		}

		// Runs before the layout and before the one-second delay, so the open log is sent at once.
		handleNotification(getIntent());
		setContentView(R.layout.activity_init);
		// 注册app到新浪微博
		try {
			// The flag is saved only after registerApp returns. If creation or registration
			// throws, the catch logs it and the next launch tries again.
			if (!hasRegistWeibo()) {
				IWeiboShareAPI api = WeiboShareSDK.createWeiboAPI(this,
						AppConfig.getWeiBoAppKey());
				api.checkEnvironment(false);
				api.registerApp();
				saveHasRegistWeibo();
			} else {
				Log.d(TAG, "无需重复注册微博api");
			}

		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Its result is not awaited; on success the notification service is started.
		postDevice();

		// Defaults to the current static value, so an intent without P_TAB_INDEX keeps the earlier
		// page.
		mTargetPage = getIntent().getIntExtra(HolderActivity.P_TAB_INDEX, mTargetPage);

		// 首次启动时显示引导页界面
		SharedPreferences preferences = this.getSharedPreferences(NEED_SHOW_GUIDE, MODE_PRIVATE);
		if (preferences.getBoolean(NEED_SHOW_GUIDE, true)) {
			Log.d(TAG, " go guide");
			// The flag is cleared before the guide opens, so the guide shows on the first launch
			// only, and init does not run on that launch.
			preferences.edit().putBoolean(NEED_SHOW_GUIDE, false).commit();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					Intent intent = new Intent(InitActivity.this,
							GuidePage.class);
					startActivity(intent);
					InitActivity.this.finish();

				}
			}, 1000);
		}

		else {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					init();
				}
			}, 1000);
		}
	}

	public void init() {
		AccountsModel.isLogin(new UtilVolley.JsonResponse() {

			@Override
			public void onSuccess(JSONObject response, JSONArray responseArray) {
				try {
					// A response lacking current_user, or holding null there, means no session,
					// and the user is sent to log in.
					if (response != null
							&& !response.isNull("current_user")) {
						Log.i(TAG, "response .. " + response);
						int userId = response
								.getInt("current_user");
						// The id is stored, and the cookies saved under it, before validation,
						// because the later city check reads Dalrirel.getUserId.
						Dalrirel.setUserId(userId);
						Dalrirel.getUserInfo().setId(userId);
						BaseApplication.saveCookies(Dalrirel.getUserId());
						LoginHelper.validateActivate(InitActivity.this, userId,
								"", "", activateOperation, true);
					} else {
						goLogin();
						Log.d(TAG, "not login");
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed reply is treated like a failed request: the retry dialog
					// appears.
					networkError();
				}
			}

			@Override
			public void onError(VolleyError error) {
				networkError();
			}
		});
	}

	LoginHelper.ActivateOperation activateOperation = new LoginHelper.ActivateOperation() {
		@Override
		public void onReady(String phone) {
			Log.d(TAG, "检测城市是否支持...");
			SupCityVerifyHelper supCityHelper = new SupCityVerifyHelper(InitActivity.this,
					new CityVerifyHelper.OnCityVerifyResult() {

						@Override
						public void onSuccess(String city, boolean isPassed,
								JSONObject homeAndLimitJson) {
							Log.d(TAG, " 检测城市成功. " + city);
							// When the user id, turned into a string, equals
							// AppConfig.getMasterUserId, the city becomes AppConfig.getMasterCity
							// and the check is forced to pass.
							if (("" + Dalrirel.getUserId())
									.equals(AppConfig.getMasterUserId())) {
								city = AppConfig.getMasterCity();
								isPassed = true;
							}
							// 进入主页面
							Intent intent = new Intent(InitActivity.this,
									HolderActivity.class);
							// homeAndLimitJson must be non-null, as toString is called on it;
							// HolderActivity receives it as a string.
							intent.putExtra(HolderActivity.P_HOME_AND_LIMI_JSON,
									homeAndLimitJson.toString());
							intent.putExtra(HolderActivity.P_CITY, city);
							intent.putExtra(HolderActivity.P_IS_PASSED,
									isPassed);
							mActivity.finish();
							startActivity(intent);
						}

						@Override
						public void onError(String city, boolean isPassed,
								JSONObject homeAndLimitJson, String msg) {
							Log.d(TAG, "检测城市出错：" + msg);
							Intent intent = new Intent(InitActivity.this,
									LoginHolderActivity.class);
							startActivityForResult(intent, 0);
							mActivity.finish();
						}

					});
			supCityHelper.startVerify(Dalrirel.getUserId());

		}

		// This and each remaining callback, like a city-check error, leave this screen for
		// LoginHolderActivity.
		@Override
		public void onNeedActivate(String coreDeviceId, String phone) {
			// 去通行证填写激活账户模块
			Intent intent = new Intent(InitActivity.this,
					LoginHolderActivity.class);
			startActivityForResult(intent, 0);
			mActivity.finish();
		}

		@Override
		public void onCanBindPhone(String coreDeviceId, String pwd) {
			// 去通行证填写激活账户模块
			Intent intent = new Intent(InitActivity.this,
					LoginHolderActivity.class);
			startActivityForResult(intent, 0);
			mActivity.finish();
		}

		@Override
		public void onError(int code, Exception e) {
			Log.e(TAG, "验证用户信息失败" + e.getLocalizedMessage());
			Intent intent = new Intent(InitActivity.this,
					LoginHolderActivity.class);
			startActivityForResult(intent, 0);
			mActivity.finish();
		}

		@Override
		public void onBindErrorConfirm() {
			Intent intent = new Intent(InitActivity.this,
					LoginHolderActivity.class);
			startActivityForResult(intent, 0);
			mActivity.finish();
		}

		@Override
		public void onBindCancel() {
			Intent intent = new Intent(InitActivity.this,
					LoginHolderActivity.class);
			startActivityForResult(intent, 0);
			mActivity.finish();
		}

	};

	private void goLogin() {
		// Finishes before starting login, so the splash does not stay in the back stack.
		mActivity.finish();
		Intent intent = new Intent(InitActivity.this, LoginHolderActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent only repeats the notification handling; init and navigation do not run
		// again.
		handleNotification(intent);
	}

	/**
	 * 处理从通知消息打开的情况,上报消息打开记录
	 */
	private void handleNotification(Intent intent) {
		String user_id = "" + Dalrirel.getUserId();
		// Only an intent with a P_MSG_ID other than -1 counts as a notification open. The target
		// page is taken from the message only when it is a RedirectMessage; otherwise it is null.
		if (intent != null && intent.getIntExtra(P_MSG_ID, -1) != -1) {
			mNotificationMessage = (BaseMessage) intent
					.getSerializableExtra("message_data");
			mNotificationTargetPage = mNotificationMessage instanceof RedirectMessage
					? ((RedirectMessage) mNotificationMessage).getTargetPage() : null;
			Log.d(TAG, "---xkj NotificationMessage:" + mNotificationMessage);
			try {
				int messageId = intent.getIntExtra(P_MSG_ID, -1);
				Log.d(TAG, " messageId " + messageId);
				if (user_id != null && !user_id.isEmpty()) {
					// The open log sends user id, message id and device id. Both outcomes are only
					// logged, so a failure does not hold up startup.
					MessageModel.openLogs(user_id, "" + messageId,
							Dalrirel.getDeviceId(this), new UtilVolley.JsonResponse() {

								@Override
								public void onSuccess(JSONObject response,
										JSONArray responseArray) {
									Log.d(TAG, " openLogs success " + response);

								}

								@Override
								public void onError(VolleyError error) {
									Log.d(TAG,
											" openLogs error"
													+ error.getMessage());

								}
							});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, " Normal open not from notification ");
		}
	}

	private void postDevice() {
		UtilVolley.JsonResponse postDeviceResponse = new UtilVolley.JsonResponse() {

			@Override
			public void onSuccess(JSONObject response, JSONArray responseArray) {
				Log.d(TAG, " postDevice success : " + response);
				BaseApplication.startNotificationService();
			}

			@Override
			public void onError(VolleyError e) {
				Log.d(TAG, " postDevice error: " + e.getMessage());
			}
		};
		MessageModel.postDevice(AppConfig.getMQTTTopic(this),
				AppConfig.getAppId(), AppInfo.getVersionName(),
				postDeviceResponse);
	}

	/**
	 * 是否已经向微博注册应用
	 */
	private boolean hasRegistWeibo() {
		SharedPreferences preferences = this.getSharedPreferences(
				P_HAS_REGIST_WEIBO, MODE_PRIVATE);
		return preferences.getBoolean(P_HAS_REGIST_WEIBO, false);
	}

	/**
	 * 保存注册过微博的信息
	 */
	private void saveHasRegistWeibo() {
		SharedPreferences preferences = this.getSharedPreferences(
				P_HAS_REGIST_WEIBO, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(P_HAS_REGIST_WEIBO, true);
		editor.commit();
	}

	/**
	 * 页面销毁时释放图片和视图.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the splash bitmap and child views on destroy; any exception here is logged and
		// ignored.
		try {
			ImageView img = (ImageView) findViewById(com.dalrirel.uapp.R.id.init_img);
			if (img != null) {
				img.setImageBitmap(null);
			}
			RelativeLayout lay = (RelativeLayout) this
					.findViewById(R.id.init_holder);
			lay.removeAllViews();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void networkError() {
		// Retry runs init again with a fresh login request; cancel only closes the dialog and
		// leaves this screen showing.
		Util.alert(this, "提示", "网络异常", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				init();
			}
		}, "重试", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}, "取消");
	}
}
