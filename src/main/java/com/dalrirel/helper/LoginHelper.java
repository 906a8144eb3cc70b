/*
 * Decides whether the current user can go on with core device activation. It fetches the device
 * record, classifies its binding and steers the caller through ActivateOperation or IBindStatus
 * callbacks, often behind a confirmation dialog. Once validateActivate's device lookup returns,
 * checkBindStatus classifies the result. That result is then reported directly, shown through
 * showStatusAlert, or, when binding is still needed, followed by an account lookup. The static
 * coreDeviceId must be written before that account lookup, because its callbacks read it.
 */
package com.dalrirel.helper;

import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.VolleyError;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.model.AccountsModel;
import com.dalrirel.uapp.model.DevicesModel;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginHelper {
	public static final String TAG = "LoginHelper";
	/**
	 * Codes passed to ActivateOperation.onError: 0 for Volley failures, 1 for JSON missing
	 * expected fields or for a device not activated when only activation is checked.
	 */
	public static final int ERROR_NETWORK_ERROR = 0;
	public static final int ERROR_DATA_ERROR = 1;
	/**
	 * Statuses produced by checkBindStatus. A code of -1 marks a status that could not be read and
	 * falls to the default branch of showStatusAlert.
	 */
	public static final int BIND_STATUS_NEED_BIND = 3;
	public static final int BIND_STATUS_DEVICE_BIND_PHONE_ERROR = 4;
	public static final int BIND_STATUS_PHONE_BIND_DEVICE_ERROR = 5;
	public static final int BIND_STATUS_RIGHT_BINDED_PHONE = 6;
	/**
	 * Shared by all calls. Holds the id of the last device found needing binding, which later
	 * ActivateOperation callbacks receive.
	 */
	public static String coreDeviceId = "";

	public static String getCoreDeviceId() {
		return coreDeviceId;
	}

	public static void setCoreDeviceId(String coreDeviceId) {
		LoginHelper.coreDeviceId = coreDeviceId;
	}

	public interface ActivateOperation {
		void onReady(String phoneNumber);

		/** 还未绑定过手机 */
		void onCanBindPhone(String coreDeviceId, String pwd);

		/**
		 * 提示用户 激活核心设备<br>
		 * <p>
		 * 需要用户 确认继续激活
		 */
		void onNeedActivate(String coreDeviceId, String phoneNumber);

		/**
		 * 用户取消继续
		 */
		void onBindCancel();

		void onError(int code, Exception error);

		/**
		 * 错误提示确定
		 */
		void onBindErrorConfirm();
	}

	public static void validateActivate(Context context, int userId, String pwd, String phoneNumber,
			ActivateOperation onActivateOperation) {
		validateActivate(context, userId, pwd, phoneNumber, onActivateOperation, false);
	}

	/**
	 * 验证
	 * 
	 * @param context
	 * @param userId
	 * @param pwd
	 *            密码
	 * @param phoneNumber
	 *            手机号码
	 * @param activateOperation
	 *            验证回调
	 * @param onlyActivate
	 *            只检查是否已激活
	 */
	public static void validateActivate(final Context context, final int userId, final String pwd,
			final String phoneNumber, final ActivateOperation activateOperation, final boolean onlyActivate) {
		// 如果是超级账号，直接进入
		if (userId == Integer.parseInt(AppConfig.getMasterUserId())) {
			Log.d(TAG, "超级账号 直接ready");
			// Passes the master user id where other paths pass phoneNumber. A master id that is
			// not numeric has already thrown NumberFormatException from parseInt above.
			activateOperation.onReady(AppConfig.getMasterUserId());
			return;
		}

		// Handles the account lookup made only when the device needs binding. An account without a
		// phone may bind one with the given password. One that already has a phone must confirm in
		// a dialog: the 继续 listener leads to onNeedActivate and the 取消 listener to onBindCancel.
		UtilVolley.JsonResponse showResponse = new UtilVolley.JsonResponse() {
			@Override
			public void onSuccess(JSONObject response, JSONArray responseArray) {
				try {
					Log.d(TAG, " show response" + response);
					JSONObject account = response.getJSONObject("account");
					String userId = account.getString("id");
					boolean hasPhone = account.getBoolean("has_phone");

					if (!hasPhone) {
						activateOperation.onCanBindPhone(LoginHelper.getCoreDeviceId(), pwd);
					} else {
						Util.alert(context, Util.getString(context, R.string.bind_alert_title),
								Util.getString(context, R.string.bind_alert_available), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface v, int which) {
										activateOperation.onNeedActivate(LoginHelper.getCoreDeviceId(), phoneNumber);
									}
								}, "继续", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface v, int which) {
										activateOperation.onBindCancel();
									}
								}, "取消");

					}
				} catch (JSONException e) {
					e.printStackTrace();
					activateOperation.onError(LoginHelper.ERROR_DATA_ERROR, e);
				}

			}

			@Override
			public void onError(VolleyError error) {
				activateOperation.onError(LoginHelper.ERROR_NETWORK_ERROR, error);
			}
		};

		UtilVolley.JsonResponse deviceShowResponse = new UtilVolley.JsonResponse() {
			@Override
			public void onSuccess(JSONObject response, JSONArray responseArray) {
				Log.d(TAG, " response  " + response);
				try {
					JSONObject coreDevice = response.getJSONObject("core_device");
					// Checks the status against the user id from Dalrirel, not against the userId
					// argument.
					BindStatus bindStatus = checkBindStatus(Dalrirel.getUserId(), response);
					// Read before branching, so a record without a number field is reported as a
					// data error even when only activation is checked.
					final String deviceCode = coreDevice.getString("number");

					if (onlyActivate) {
						// Only a correctly bound device counts as activated. Every other status,
						// including -1, is reported as a data error.
						if (bindStatus.getCode() != BIND_STATUS_RIGHT_BINDED_PHONE) {
							activateOperation.onError(LoginHelper.ERROR_DATA_ERROR, new Exception("未激活"));
						} else {
							activateOperation.onReady(phoneNumber);
						}
					} else {

						if (bindStatus.getCode() == BIND_STATUS_NEED_BIND) {
							try {
								// Must run before AccountsModel.show, because showResponse reads
								// the id back through getCoreDeviceId. If the id cannot be read,
								// the previous static value stays and is what the callback passes
								// on.
								LoginHelper.setCoreDeviceId(coreDevice.getString("id"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							AccountsModel.show(Dalrirel.getUserId(), null, null, null, showResponse);
						} else {
							// NEED_BIND never reaches this call, so the empty onContinue, which
							// showStatusAlert calls only for that status, is not reached. A -1
							// status hits the default branch and ends in onBindCancel.
							showStatusAlert(context, bindStatus.getCode(), deviceCode, bindStatus.getMaskPhone(),
									new IBindStatus() {

										@Override
										public void onReady() {
											activateOperation.onReady(phoneNumber);
										}

										@Override
										public void onCancel() {
											activateOperation.onBindCancel();
										}

										@Override
										public void onErrorConfirm() {
											activateOperation.onBindErrorConfirm();
										}

										@Override
										public void onContinue() {

										}
									});
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					activateOperation.onError(LoginHelper.ERROR_DATA_ERROR, e);
				}
			}

			@Override
			public void onError(VolleyError error) {
				activateOperation.onError(LoginHelper.ERROR_NETWORK_ERROR, error);
			}

		};
		DevicesModel.show(Dalrirel.getDeviceId(context), deviceShowResponse);
	}

	/**
	 * 检查核心设备的绑定状态
	 * 
	 * @param userId
	 * @param coreDeviceJson
	 *            DevicesModel.show 返回的完整数据
	 */
	public static BindStatus checkBindStatus(int userId, JSONObject coreDeviceJson) {
		// Throws IllegalArgumentException, uncaught here, when core_device is missing or null. Any
		// later JSONException sets the code to -1.
		BindStatus bindStatus = new BindStatus();

		try {
			if (coreDeviceJson.isNull("core_device")) {
				throw new IllegalArgumentException("参数错误 : coreDeviceJson 不存在core_device字段");
			}

			final JSONObject coreDevice = coreDeviceJson.getJSONObject("core_device");

			// A non-empty core_devices list means the device already has bindings. Example with
			// userId 7: accounts 7 and 9 give DEVICE_BIND_PHONE_ERROR with account 9's phone, and
			// when several accounts differ the last one's phone wins. A list holding only account
			// 7 sets nothing in the loop, and a -1 code is then turned into
			// PHONE_BIND_DEVICE_ERROR.
			if (!coreDeviceJson.isNull("core_devices") && coreDeviceJson.getJSONArray("core_devices").length() > 0) {
				JSONArray coreDevicesArr = coreDeviceJson.getJSONArray("core_devices");
				for (int i = 0; i < coreDevicesArr.length(); i++) {
					int bindedUserId = coreDevicesArr.getJSONObject(i).getJSONObject("account").getInt("id");

					if (bindedUserId != userId) {
						bindStatus.setCode(BIND_STATUS_DEVICE_BIND_PHONE_ERROR);
						bindStatus.setMaskPhone(coreDevicesArr.getJSONObject(i).getJSONObject("account")
								.getString("phone"));
					}
				}
				if (bindStatus.getCode() == -1) {
					bindStatus.setCode(BIND_STATUS_PHONE_BIND_DEVICE_ERROR);
				}
			} else {
				// With no bindings, the activated flag decides: false means the device still needs
				// binding, true means it is correctly bound.
				if (!coreDevice.getBoolean("activated")) {
					bindStatus.setCode(BIND_STATUS_NEED_BIND);
				} else {
					bindStatus.setCode(BIND_STATUS_RIGHT_BINDED_PHONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			bindStatus.setCode(-1);
		}

		return bindStatus;
	}

	public interface IBindStatus {
		/**
		 * 继续
		 */
		void onContinue();

		/**
		 * 绑定错误，点击确认
		 */
		void onErrorConfirm();

		/**
		 * 状态准备完毕
		 */
		void onReady();

		/**
		 * 取消
		 */
		void onCancel();
	}

	/**
	 * Maps a bind status to user feedback. The two error statuses show a one-button alert ending
	 * in onErrorConfirm, and NEED_BIND asks whether to continue or cancel. A correct binding calls
	 * onReady at once without a dialog. Anything else logs, shows a toast and calls onCancel.
	 */
	public static void showStatusAlert(Context context, int status, final String deviceCode, final String maskPhone,
			final IBindStatus handlerStatus) {
		Log.d(TAG, " BindStatus " + status);
		switch (status) {
		case LoginHelper.BIND_STATUS_DEVICE_BIND_PHONE_ERROR:
			// The message is filled with the device serial and the masked phone from
			// checkBindStatus. String.format prints a null maskPhone as the text null.
			Util.alert(context, Util.getString(context, R.string.bind_alert_title),
					String.format("当前设备（序号%s）已经和手机号%s绑定，如需解绑，请联系400-000-0000。", deviceCode, maskPhone),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							handlerStatus.onErrorConfirm();
						}

					});
			break;
		case LoginHelper.BIND_STATUS_NEED_BIND:

			Util.alert(context, Util.getString(context, R.string.bind_alert_title),
					Util.getString(context, R.string.bind_alert_available), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface v, int which) {
							handlerStatus.onContinue();
						}
					}, "继续", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface v, int which) {
							handlerStatus.onCancel();
						}
					}, "取消");

			break;
		case LoginHelper.BIND_STATUS_PHONE_BIND_DEVICE_ERROR:
			Util.alert(context, Util.getString(context, R.string.bind_alert_title),
					Util.getString(context, R.string.bind_alert_phone_binded), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							handlerStatus.onErrorConfirm();
						}

					});
			break;
		case LoginHelper.BIND_STATUS_RIGHT_BINDED_PHONE:
			handlerStatus.onReady();
			break;
		default:
			Log.e(TAG, "参数错误 status:" + status);
			Util.toast(context, "参数错误");
			handlerStatus.onCancel();
		}
	}
}
