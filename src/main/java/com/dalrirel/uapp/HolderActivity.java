/*
 * Hosts the main screen: four child activities (home, exchange, wallet, user center) run as tabs
 * of a TabHost, and a RadioGroup of four buttons picks the current tab. When the launching intent
 * does not carry P_IS_PASSED as true, the tabs are never built, and a not-supported-city tip with
 * a login button is shown instead. The hasGoHome and isFirst flags are set in onStop and read in
 * onStart, so each return from the background sends the location again and, after the first
 * return, checks for a new version. A CloseReceiver broadcast finishes the activity from
 * elsewhere.
 */
package com.dalrirel.uapp;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.dalrirel.helper.UpdateVersionHelper;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.uapp_mvp.views.HomeHolderActivity;
import com.dalrirel.uapp_mvp.views.UStoreActivity;
import com.dalrirel.uapp_mvp.views.UserCenterActivity;
import com.dalrirel.uapp_mvp.views.WalletViewActivity;
import com.dalrirel.utils.AppInfo;
import com.dalrirel.utils.FontHelper;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

/**
 * 作为其他展示的容器
 * 
 */
@SuppressWarnings("deprecation")
public class HolderActivity extends TabActivity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener, TabHost.OnTabChangeListener {

	public static String TAG = HolderActivity.class.getSimpleName();

	/**
	 * push获取目标页面.
	 */
	public final static String P_TAB_INDEX = "p_tab_index";

	/** tab索引常量：首页 **/
	public static final int P_TAB_HOME = 0;

	/** tab索引常量：兑换 **/
	public static final int P_TAB_EXCHANGE = 1;

	/** tab索引常量：钱包 **/
	public static final int P_TAB_WALLET = 2;
	/** tab索引常量：个人中心 **/
	public static final int P_TAB_USER_CENTER= 3;
	
	/**
	 * 是否已离开应用到后台
	 */
	private boolean hasGoHome = true;
	
	/**
	 * 是否第一次进入
	 */
	private boolean isFirst = true;

	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	private CloseReceiver mCloseReceiver;

	/**
	 * Stays null until initTabHost runs, which happens only when the city check passed.
	 */
	public TabHost mTabHost;
	private RadioGroup main_radio;

	private RadioButton tab_icon_home, tab_icon_exchange, tab_icon_wallet,tab_icon_user_center;
	public final static String P_CITY = "p_city";

	/** intent-key. 当前城市是否通过验证. **/
	public final static String P_IS_PASSED = "p_is_pass_city_verify";

	/** intent-key. 当前城市的热门兑换礼品列表和限制. **/
	public final static String P_HOME_AND_LIMI_JSON = "p_home_json";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.activity_holder);

		mCloseReceiver = new CloseReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(CloseReceiver.ACTION);
		this.registerReceiver(mCloseReceiver, filter);

		// Kept because onStart and onStop read P_IS_PASSED from this launching intent again; an
		// intent later passed to onNewIntent does not replace it.
		mIntent = this.getIntent();
		// A missing extra counts as not passed, so only an explicit true builds the tabs.
		if (!mIntent.getBooleanExtra(P_IS_PASSED, false)) {
			((ViewStub) this
					.findViewById(R.id.not_support_city_tips_holder)).inflate();
			this.findViewById(R.id.go_to_login).setOnClickListener(this);
		} else {
			initTabHost();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, " onNewIntent " + intent);
		if (intent != null) {
			try {
				// -1 means the intent names no tab (Router's key or P_TAB_INDEX), so the page stored
				// by InitActivity is used instead. Values outside 0..3 leave the current tab unchanged.
				int which_page_tab = intent.getIntExtra("which_page_tab", intent.getIntExtra(P_TAB_INDEX, -1));
				if (which_page_tab == -1) {
					which_page_tab = InitActivity.getStartTargetPage();
				}
				// Checking a radio button instead of calling setCurrentTab routes the change
				// through onCheckedChanged, which switches the tab and also sends the location.
				// The catch keeps any exception from the switch from ending the activity.
				switch (which_page_tab) {
				case P_TAB_HOME:
					tab_icon_home.setChecked(true);
					break;
				case P_TAB_EXCHANGE:
					tab_icon_exchange.setChecked(true);
					break;
				case P_TAB_WALLET:
					tab_icon_wallet.setChecked(true);
					break;
				case P_TAB_USER_CENTER:
					tab_icon_user_center.setChecked(true);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public Intent mIntent;

	private void initTabHost() {
		Intent i;
		mTabHost = getTabHost();
		TabWidget tabWidget = mTabHost.getTabWidget();
		tabWidget.setStripEnabled(false);// 去掉黄色线条

		boolean ispass = false;

		i = new Intent(this, HomeHolderActivity.class);
		ispass = mIntent.getBooleanExtra(P_IS_PASSED, false);
		i.putExtra("ispass", ispass);
		// Every extra of the launching intent, including city, the home JSON and the pass flag, is
		// copied to the home tab as well, alongside the separate ispass key.
		if (getIntent().getExtras() != null) {
			i.putExtras(getIntent().getExtras());
		}
		// Tabs are added in the order of the P_TAB_* constants, so index 0 is home and 3 is user
		// center. setCurrentTab and the radio mapping rely on this order.
		mTabHost.addTab(mTabHost.newTabSpec("Home").setIndicator("0")
				.setContent(i));

		mTabHost.addTab(mTabHost.newTabSpec("Exchange").setIndicator("1")
				.setContent(new Intent(this, UStoreActivity.class)));

		mTabHost.addTab(mTabHost.newTabSpec("Wallet").setIndicator("2")
				.setContent(new Intent(this, WalletViewActivity.class)));

		mTabHost.addTab(mTabHost.newTabSpec("UserCenter").setIndicator("3")
				.setContent(new Intent(this, UserCenterActivity.class)));
		
		setDefaultTab(P_TAB_HOME);
		mTabHost.setOnTabChangedListener(this);

		main_radio = (RadioGroup) this.findViewById(R.id.main_radio);
		tab_icon_home = (RadioButton) this.findViewById(R.id.tab_icon_home);
		tab_icon_exchange = (RadioButton) this
				.findViewById(R.id.tab_icon_exchange);
		tab_icon_wallet = (RadioButton) this.findViewById(R.id.tab_icon_wallet);
		tab_icon_user_center = (RadioButton) this.findViewById(R.id.tab_icon_user_center);
		
		FontHelper
		.getInstance(this)
		.applyFont(tab_icon_home,
				Typeface.NORMAL);
		
		FontHelper
		.getInstance(this)
		.applyFont(tab_icon_exchange,
				Typeface.NORMAL);
		
		FontHelper
		.getInstance(this)
		.applyFont(tab_icon_wallet,
				Typeface.NORMAL);
		
		FontHelper
		.getInstance(this)
		.applyFont(tab_icon_user_center,
				Typeface.NORMAL);
		
		// Attached only after all four buttons are assigned, since onCheckedChanged compares
		// against each of their ids.
		main_radio.setOnCheckedChangeListener(this);
	}

	@Override
	public void onTabChanged(String tabId) {
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		Log.d(TAG, "onContentChanged");
	}

	@Override
	protected void onPostCreate(Bundle icicle) {
		super.onPostCreate(icicle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Log.d(TAG, "tab change :" + checkedId);
		// Maps the checked button id to its tab index; for example, tab_icon_wallet gives
		// P_TAB_WALLET, 2. An id matching none of the four leaves the tab unchanged but still
		// sends the location.
		if (checkedId == tab_icon_home.getId()) {
			mTabHost.setCurrentTab(P_TAB_HOME);
		} else if (checkedId == tab_icon_exchange.getId()) {
			mTabHost.setCurrentTab(P_TAB_EXCHANGE);
		} else if (checkedId == tab_icon_wallet.getId()) {
			mTabHost.setCurrentTab(P_TAB_WALLET);
		} else if (checkedId == tab_icon_user_center.getId()) {
			mTabHost.setCurrentTab(P_TAB_USER_CENTER);
		}
		UpdateLocationReceiver.sendLocation(this, Dalrirel.getUserId());
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, " onStart");
		ShareResponseActivity.finishSelf();
		Log.d(TAG, "onStart hasGoHome " + hasGoHome);
		// hasGoHome starts true, so the first onStart sends the location; isFirst is still true
		// then, so no version check runs. Once onStop finds the app no longer on top, both flags
		// flip. The next onStart then sends the location and, only when the city check passed,
		// schedules UpdateVersionHelper 500 ms later.
		if (hasGoHome) {
			UpdateLocationReceiver.sendLocation(this, Dalrirel.getUserId());
			hasGoHome = false;
			
			if(!isFirst && mIntent.getBooleanExtra(P_IS_PASSED, false)){
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						UpdateVersionHelper.updateVersion(HolderActivity.this);
					}
				}, 500);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Taken when the app is no longer the top one as this activity stops; any version dialog
		// still open is finished here.
		if(!Util.isTopActivity(HolderActivity.this, BaseApplication.getContext().getPackageName())){
			hasGoHome = true;
			isFirst = false;
			if(VersionDialog.versionDialog != null && !VersionDialog.versionDialog.isFinishing()){
				VersionDialog.versionDialog.finish();
			}
		}
		// Unlike in onCreate, a missing extra counts as passed here, so only an explicit false
		// finishes the activity once its tip leaves the screen.
		if (!mIntent.getBooleanExtra(P_IS_PASSED, true)) {
			Log.d(TAG, "finish 不支持当前城市");
			finish();
		}
		Log.d(TAG, "onStop hasGoHome " + hasGoHome);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_to_login:
			this.finish();
			Intent intent = new Intent(HolderActivity.this,
					LoginHolderActivity.class);
			startActivityForResult(intent, 0);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, " onDestroy ");
		StaticArg.release();
		this.unregisterReceiver(mCloseReceiver);
		// 记录控制升级版本信息
		SharedPreferences sPreferences = getSharedPreferences("uapp_version", MODE_PRIVATE);
		SharedPreferences.Editor editor = sPreferences.edit();
		// Stores the running version name under next_version in the uapp_version preferences each
		// time this activity is destroyed.
		editor.putString("next_version", AppInfo.getVersionName());
		editor.commit();
	}

	/**
	 * 专门接收关闭指令的BroadcastReceiver
	 * 
	 */
	public class CloseReceiver extends BroadcastReceiver {

		/** * 关闭Activity */
		public static final String ACTION = "com.dalrirel.uapp.closeholderactivity";

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "关闭HolderActiviy");
			HolderActivity.this.finish();
		}
	}
}
