/*
 * A full-screen popup that shows whether a task has been signed in or consumed. loadData asks
 * UserModel.checkIsSolved about the user and task, passing today's time bounds only for sign-in
 * tasks. From the reply it picks a status type and calls init. init inflates that type's layout
 * into the content holder and fills the title, tips and coin count. An optional onDataLoadSuccess
 * callback learns the chosen type or the error text. Taps on the close button or header dismiss
 * the popup; the barcode tip first opens CodeScanActivity.
 */
package com.dalrirel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.CodeScanActivity;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.model.UserModel;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class BottomPopup extends PopupWindow implements View.OnClickListener {
	public static final int TYPE_SIGN_IN = 0;
	/**
	 * Values 0 to 3 are status types that init maps to layouts. TYPE_SIGN_FUNC and
	 * TYPE_CONSUME_FUNC are task kinds passed to loadData.
	 */
	public static final int TYPE_NOT_SIGN_IN = TYPE_SIGN_IN + 1;
	public static final int TYPE_CONSUME = TYPE_SIGN_IN + 2;
	public static final int TYPE_NOT_CONSUME = TYPE_SIGN_IN + 3;
	// 用类标识当前签到/消费
	public static final int TYPE_SIGN_FUNC = TYPE_SIGN_IN + 4;
	public static final int TYPE_CONSUME_FUNC = TYPE_SIGN_IN + 5;
	private final String TAG = "BottomPupup";
	private LayoutInflater mInflater;
	private ImageButton mCloseBtn;
	private View mContentView;
	private View mBlackView;
	private TextView mTitle;
	private TextView mCircleTips;
	private TextView mCoinCount;
	private TextView mBarCode;
	// 以下两个图只存在不能消费的页面中
	private TextView mConsumeTips;
	private TextView mCoinPer;
	private Context mContext;
	private View mHolder;
	private LinearLayout mLoadingHolder;
	private boolean hasLoaded = false;

	public interface onDataLoadSuccess {
		public void onDataLoadSuccess(int type);

		public void onDataLoadError(String msg);
	}

	/**
	 * Builds only the frame and close handling; the status content is inflated later by init.
	 */
	public BottomPopup(Context context) {
		super(context);

		mContext = context;
		mInflater = LayoutInflater.from(context);
		mContentView = mInflater.inflate(R.layout.popup_window, null);
		mCloseBtn = (ImageButton) mContentView
				.findViewById(R.id.popup_close_button);
		mBlackView = mContentView.findViewById(R.id.popup_param_head);
		mBlackView.setOnClickListener(this);
		mCloseBtn.setOnClickListener(this);

		setContentView(mContentView);
		setProperty();
	}

	/**
	 * Same as the five-argument form, with no callback.
	 */
	public void loadData(int userId, String bussinessId, JSONObject taskJson,
			int type) {
		loadData(userId, bussinessId, taskJson, type, null);
	}

	@SuppressLint("DefaultLocale")
	public void loadData(int userId, final String bussinessId,
			final JSONObject taskJson, final int type, final onDataLoadSuccess handler) {
		// Stays empty if taskJson has no "id", and the request is still sent with it.
		String taskId = "";
		try {
			 taskId = taskJson.getString("id");
		} catch (Exception e1) {
			
			e1.printStackTrace();
		}
		Log.d(TAG, " load Data" +taskId);
		// Both stay null for consumption tasks, so checkIsSolved receives no time bounds then.
		String todaySTime = null;
		String todayETime = null;
		// 为签到类型
		if (type == BottomPopup.TYPE_SIGN_FUNC) {
			todaySTime = Util.getToday(true);
			todayETime = Util.getToday(false);
		}

		UserModel.checkIsSolved(userId, taskId, todaySTime, todayETime,
				new UtilVolley.JsonResponse() {
					@Override
					public void onSuccess(JSONObject response,
							JSONArray responseArray) {
						try {
							JSONArray data = response.getJSONArray("data");
							Log.i(TAG, "data ... " + data);
							String label = taskJson.getString("label");
							// 只有 签到 功能会使用此处的逻辑
							if (type == BottomPopup.TYPE_SIGN_FUNC) {
								// 签到成功
								if (data.length() > 0) {
									// Sums pay_amount over today's records: entries of 5 and 3
									// show "8" as the coin count.
									int amount = 0;
									for (int k = 0; k < data.length(); k++) {
										amount += data.getJSONObject(k).getInt(
												"pay_amount");
									}
									init(BottomPopup.TYPE_SIGN_IN, bussinessId,
											"" + amount, "签到成功 已获得", "");
									if (handler != null) {
										handler.onDataLoadSuccess(BottomPopup.TYPE_SIGN_IN);
									}

									// 未签到
								} else {
									// For an unsigned task, the task label is shown in place of an
									// earned amount.
									init(BottomPopup.TYPE_NOT_SIGN_IN,
											bussinessId, label, "签到后可获得",
											"");
									if (handler != null) {
										handler.onDataLoadSuccess(BottomPopup.TYPE_NOT_SIGN_IN);
									}
								}
							} else {
								String consumeTips;
								// 有消费
								if (data.length() > 0) {
									int cAmount = 0;
									int pAmount = 0;
									JSONObject dataItem;
									// Totals both fields over all records: entries (100, 10) and
									// (50, 5) give "150" spent and "15" earned in the tips.
									for (int k = 0; k < data.length(); k += 1) {
										dataItem = data.getJSONObject(k);
										cAmount += dataItem
												.getInt("trade_amount");
										pAmount += dataItem
												.getInt("pay_amount");
									}
									consumeTips = String.format(
											"您已经累计消费%d元，获得%dU元", cAmount, pAmount);
									// 未消费
								} else {
									consumeTips = String.format(
											"您已经累计消费%d元，获得%dU元", 0, 0);
								}

								// Consumption tasks always end in TYPE_NOT_CONSUME here, whether
								// or not records were found.
								init(BottomPopup.TYPE_NOT_CONSUME, bussinessId,
										label, "消费后可获得", consumeTips);
								if (handler != null) {
									handler.onDataLoadSuccess(BottomPopup.TYPE_NOT_CONSUME);
								}
							}
						} catch (JSONException e) {
							// A parse failure leaves the popup content unchanged and reports
							// "JSONERROR" to the callback.
							e.printStackTrace();
							if (handler != null) {
								handler.onDataLoadError("JSONERROR");
							}
						}
					}

					@Override
					public void onError(VolleyError error) {
						if (handler != null) {
							handler.onDataLoadError(error.getMessage());
						}
					}
				});
	}

	public void init(int type, String title, String label, String tips,
			String consumeTips) {
		Log.d(TAG, " init consumeTips" + consumeTips + " type " + type);
		int layoutId = 0;
		switch (type) {
		case TYPE_NOT_CONSUME:
			layoutId = R.layout.popup_view_not_consume;
			break;
		case TYPE_SIGN_IN:
			layoutId = R.layout.popup_view_sign_in;
			break;
		case TYPE_NOT_SIGN_IN:
			layoutId = R.layout.popup_view_not_sign_in;
			break;
		case TYPE_CONSUME:
			layoutId = R.layout.popup_view_consume;
			break;
		default:
			break;
		}

		RelativeLayout holder = (RelativeLayout) mContentView
				.findViewById(R.id.popup_content_holder);
		// The previous status view is removed first, so only one layout is shown at a time.
		holder.removeAllViews();
		mInflater.inflate(layoutId, holder);

		// 设置UI界面元素
		mTitle = (TextView) mContentView.findViewById(R.id.popup_title);
		mCircleTips = (TextView) mContentView.findViewById(R.id.popup_tips);
		mCoinCount = (TextView) mContentView
				.findViewById(R.id.popup_coin_count);
		mBarCode = (TextView) mContentView.findViewById(R.id.popup_barcode_tips);

		// label
		String coinCount = label;

		// 当前不能消费 设定labe 分割处理;
		if (type == BottomPopup.TYPE_NOT_CONSUME) {
			mConsumeTips = (TextView) mContentView
					.findViewById(R.id.popup_consume_tips);
			mCoinPer = (TextView) mContentView
					.findViewById(R.id.popup_coin_count_per);
			// The label is split at its first slash: "20/100" gives count "20" and "￥100" per.
			coinCount = label.substring(0, label.indexOf("/"));
			String per = "￥" + label.substring(label.indexOf("/") + 1);

			setCoinCount(coinCount);
			mCoinPer.setText(per);
			mConsumeTips.setText(consumeTips);
		} else {
			setCoinCount(coinCount);
		}

		// 签到加载样式的容器
		if (type == BottomPopup.TYPE_NOT_SIGN_IN) {
			// Only the not-signed-in layout is searched for a loading holder.
			mLoadingHolder = (LinearLayout) mContentView
					.findViewById(R.id.popup_sign_loading_holder);
		}

		// 跳转到 扫描页面
		if (mBarCode != null) {
			mBarCode.setOnClickListener(this);
		}
		setTitle(title);
		setDeclare(tips);

	}

	public void setTitle(String title) {
		if (mTitle == null) {
			Log.d(TAG, " mTitle is null");
			// Do nothing;
		} else
			mTitle.setText(title);
	}
	
	public void setDeclare(String content) {
		if (mCircleTips == null) {
			Log.d(TAG, " mDeclare is null");
			// Do nothing;
		} else
			mCircleTips.setText(content);
	}

	public void setCoinCount(String count) {
		if (mCoinCount == null) {
			Log.d(TAG, " mCoinCount is null");
			// Do nothing;
		} else {
			mCoinCount.setText(count);
		}
	}

	/**
	 * Acts only when both views are set, which needs a not-signed-in layout to have been shown.
	 */
	public void showSignLoading() {
		if (!(mBarCode == null) && !(mLoadingHolder == null)) {
			mBarCode.setVisibility(View.INVISIBLE);
			mLoadingHolder.setVisibility(View.VISIBLE);
		}
	}

	public void hideSignLoading() {
		if (!(mBarCode == null) && !(mLoadingHolder == null)) {
			mBarCode.setVisibility(View.VISIBLE);
			mLoadingHolder.setVisibility(View.GONE);
			Log.d(TAG, " hideSignLoading ");
		}else
		Log.d(TAG, " Something is null");
	}

	private void setProperty() {
		setAnimationStyle(R.style.AnimBottom);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		// 给PopupWindow设置一个透明背景
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		setBackgroundDrawable(dw);
	}

	@Override
	public void onClick(View v) {
		// The guard covers all three clickable views.
		if (Util.isFastDoubleClick()) {
			Log.d(TAG, "阻止快速点击");
			return;
		}
		switch (v.getId()) {
		case R.id.popup_close_button:
			dismiss();
			break;
		case R.id.popup_barcode_tips:
			// 跳转到 扫描页面
			mContext.startActivity(new Intent(mContext,
					CodeScanActivity.class));

			dismiss();
			break;
		case R.id.popup_param_head:
			dismiss();
			break;
		}

	}
}
