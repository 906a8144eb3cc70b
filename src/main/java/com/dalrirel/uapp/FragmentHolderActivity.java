/*
 * Hosts the app's three main tabs (home, exchange, user) in an UnTouchViewPager that is switched
 * only by a RadioGroup, with each tab constant used directly as the page index. A CloseReceiver
 * registered in onCreate lets a broadcast finish this activity, and onDestroy unregisters it and
 * releases StaticArg. When the activity is brought back with a new intent, the tab is chosen from
 * InitActivity.getStartTargetPage(). A city mask covers the screen unless the starting intent says
 * the city check passed.
 */
package com.dalrirel.uapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalrirel.adapter.HolderPagerAdapter;
import com.dalrirel.ui.UnTouchViewPager;
import com.dalrirel.utils.FontHelper;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

public class FragmentHolderActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,RadioGroup.OnCheckedChangeListener ,View.OnClickListener{
	private static final String TAG = "FragmentHolderActivity";
	public static final String P_TAB_INDEX 		= "p_tab_index";
	public static final String P_HOME_ARGUMENT 	= "p_home_argument";
	public static final String P_HOME_JSON      = "p_home_json";
	/**
	 * These three values are both the ViewPager indices passed to setCurrentItem and the values
	 * matched against InitActivity.getStartTargetPage().
	 */
	public static final int    P_TAB_HOME 		= 0;
	public static final int    P_TAB_EXCHANGE 	= 1;
	public static final int    P_TAB_USER 		= 2;

	public boolean mHasShowPreHome = false;
	HolderPagerAdapter mPagerAdapter ;
	UnTouchViewPager mViewPager;
	private CloseReceiver mCloseReceiver;

	public static final String P_IS_PASSED = "p_is_pass_city_verify";
	public static final String P_CITY = "p_city";

	/**
	 * Inner class, so it can only finish the holder instance that created it; any broadcast
	 * carrying ACTION closes it.
	 */
	public class CloseReceiver extends BroadcastReceiver {
		public static final String ACTION = "com.dalrirel.uapp.closeholderactivity";
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "关闭HolderActiviy");
			FragmentHolderActivity.this.finish();
		}
	};

	private RadioGroup mRadioGroup;
	private RadioButton mTabHome,mTabExchange,mTabUser;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_holder);
        getActionBar().hide(); // 隐藏
        mViewPager = (UnTouchViewPager) findViewById(R.id.holder_view_pager);
        mPagerAdapter  = new HolderPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

		// TabHost
		mRadioGroup = (RadioGroup)findViewById(R.id.main_radio);
		mTabHome  	= (RadioButton)findViewById(R.id.tab_icon_home);
		mTabExchange= (RadioButton)findViewById(R.id.tab_icon_exchange);
		mTabUser	= (RadioButton)findViewById(R.id.tab_icon_wallet);

		FontHelper.getInstance(this).applyFont(mTabHome, Typeface.NORMAL);
		FontHelper.getInstance(this).applyFont(mTabExchange, Typeface.NORMAL);
		FontHelper.getInstance(this).applyFont(mTabUser, Typeface.NORMAL);
		mRadioGroup.setOnCheckedChangeListener(this);

		// 注册接收器，用于关闭UI
        mCloseReceiver = new CloseReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(CloseReceiver.ACTION);
        // Paired with unregisterReceiver in onDestroy, so exactly one registration exists per
        // activity instance.
        registerReceiver(mCloseReceiver , filter);

		// 加入城市验证遮罩
		if(!getIntent().getBooleanExtra(P_IS_PASSED , false)){
			findViewById(R.id.not_support_city_tips_holder).setVisibility(View.VISIBLE);
		}

    }
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	@Override
	public void onPageSelected(int position) {
	}
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Log.d(TAG, " onNewIntent " + intent);
		if(intent != null){
			try{
				// Checking a radio button fires onCheckedChanged, which moves the pager. A target
				// outside the three constants leaves the current tab, and any exception is printed
				// and ignored.
				switch (InitActivity.getStartTargetPage()){
					case P_TAB_HOME:mTabHome.setChecked(true);break;
					case P_TAB_EXCHANGE:mTabExchange.setChecked(true);break;
					case P_TAB_USER:mTabUser.setChecked(true);break;
				}
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}
	@Override
	protected void onStart() {
		super.onStart();

		Log.d(TAG, " onStart");
		// Called on every onStart, so ShareResponseActivity is closed whenever the holder comes
		// back to the foreground.
		ShareResponseActivity.finishSelf();
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int id) {
		if(id == mTabHome.getId()){
			// false switches pages without the scroll animation.
			mViewPager.setCurrentItem(P_TAB_HOME,false);
		}else if(id == mTabExchange.getId()){
			mViewPager.setCurrentItem(P_TAB_EXCHANGE, false);
		}else if(id == mTabUser.getId()){
			mViewPager.setCurrentItem(P_TAB_USER, false);
		}
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		StaticArg.release(); // 释放静态对象
		unregisterReceiver(mCloseReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is handed to Util.finishActivity, and its return value tells Android
			// whether the key was consumed.
			return Util.getInstance().finishActivity(this);
		} else {
			return  super.onKeyDown(keyCode,event);
		}
	}
}
