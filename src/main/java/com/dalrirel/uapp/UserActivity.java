/*
 * Shows a wallet screen: a coin count in a title bar whose background fades in as a sticky scroll
 * view scrolls, a voucher banner, and a two-page ViewPager of income and expense timeline
 * fragments switched by two tab buttons. Each onResume refreshes both fragments, the voucher list,
 * the server time and the user balance over the network, and a progress cover stays up until a
 * fragment reports loaded data. Because the pager sits inside the scroll view, changeViewPagerBy
 * sets its height from the selected list's size whenever data loads or the tab changes. onStart
 * fetches the fragments from the adapter again, since onLowMemory may drop them while the screen
 * is stopped.
 */
package com.dalrirel.uapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;
import com.dalrirel.adapter.TimelinePageAdapter;
import com.dalrirel.helper.UActionBar;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.model.SessionsModel;
import com.dalrirel.uapp.model.UserModel;
import com.dalrirel.uapp.model.VoucherModel;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.ui.CRadioButton;
import com.dalrirel.ui.FontTextView;
import com.dalrirel.ui.fragment.TimeLineFragment;
import com.dalrirel.utils.DensityHelper;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class UserActivity extends FragmentActivity implements View.OnClickListener {
	private final String TAG = "UserActivity";

	private final String S_CAN_CHANGE_VIEW_PAGER = "save_status_can_change";
	/** 返回键按下次数 */
	private int mBackKeyPressedTimes = 0;

	private final static int REQUEST_CODE = 0;

	/** 充值记录Tabs */
	private CRadioButton mIncomeRB;
	/** 消费记录Tabs */
	private CRadioButton mExpendRB;

	/** 时间线Viewpager容器 */
	private ViewPager mViewPager;
	/** PagerAdapter 同FragManager保持连接 */
	private TimelinePageAdapter mPageAdapter;

	/** 收入列表 */
	private TimeLineFragment mIncomeFrag;
	/** 支出列表 */
	private TimeLineFragment mExpendFrag;

	private ArrayList<TimeLineFragment> mFragments;

	/**
	 * These values serve as the adapter item index, the ViewPager position and the mSelectedTab
	 * value, so all three must stay aligned.
	 */
	private final int TAB_INCOME = 0;
	private final int TAB_EXPEND = 1;

	/** 当前收支切换状态设定默认为收入 */
	private int mSelectedTab = TAB_INCOME;

	/** 内容区高度 */
	private int mContentHeight = 0;

	private boolean canChangeViewpager = false;

	/** 消费券入口 */
	private RelativeLayout user_voucher_img;
	/**
	 * Root of the title bar; the UActionBar built from it supplies the coin text, the settings
	 * button and the holder view whose background fades in.
	 */
	private View mHeaderView;
	/*** U宝箱获取消费券数量 */
	private JSONArray voucherArray = null;
	private ImageView voucherImg, voucherImgNozero;
	/**
	 * voucher number
	 */
	private TextView voucherCount;
	/** 消费券标签 **/
	private FontTextView user_voucher_small_label;
	/** 消费券=========> **/
	private ImageView user_voucher_small_label_arraw;

	/** true 时单击事件有效 */
	private boolean voucherIsOn;
	private boolean vipIsOn;

	private TextView mHCoinText;
	/** 刮刮乐 */
	private LinearLayout u_guaguale_enter;
	/** 无消费记录 */
	private View user_ecpend_isnull;

	private View user_progress, timeline_line;
	/** 顶部标题栏 */
	private UActionBar mUActionBar;

	private StickyScrollView mWrapScrollView;
	/** 滚动监听：低内存时移除，onStart 时重新设置 */
	private StickyScrollView.OnScrollChangedListener mScrollListener;
	/** onStop 之后、onStart 之前为 true */
	private boolean mStopped = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "UserActivity onDestroy ");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);

		mHeaderView = findViewById(R.id.header_view);

		Log.d(TAG, " headerView " + mHeaderView);
		mUActionBar = new UActionBar(mHeaderView);

		mHCoinText = (TextView) mUActionBar.getViewById(R.id.caction_right_coin_count);
		mHCoinText.setVisibility(View.VISIBLE);
		mUActionBar.getViewById(R.id.caction_right_u_coin).setVisibility(View.VISIBLE);
		mUActionBar.getViewById(R.id.caction_setting).setVisibility(View.GONE);
		mUActionBar.getViewById(R.id.caction_setting).setOnClickListener(this);

		// 拦截标题栏点击
		mUActionBar.getHolderView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		mUActionBar.setTitle(Util.getString(UserActivity.this, R.string.tab_mywallet));

		mUActionBar.getHolderView().setBackgroundColor(Color.TRANSPARENT);

		mWrapScrollView = (StickyScrollView) findViewById(R.id.timeline_scrollview);

		mIncomeRB = (CRadioButton) findViewById(R.id.user_tab_income);
		mExpendRB = (CRadioButton) findViewById(R.id.user_tab_expend);

		mViewPagerHolder = findViewById(R.id.viewpager_holder);

		user_voucher_small_label = (FontTextView) findViewById(R.id.user_voucher_small_label);
		user_voucher_small_label_arraw = (ImageView) findViewById(R.id.user_voucher_small_label_arraw);
		user_voucher_img = (RelativeLayout) findViewById(R.id.user_voucher_img);
		int screen_width = DensityHelper.getDisplay().getWidth();
		// The banner keeps a 1080:250 ratio to screen width; for example, a width of 720 gives
		// 720*250/1080 = 166 px after integer division.
		android.widget.LinearLayout.LayoutParams bannerParams = new android.widget.LinearLayout.LayoutParams(screen_width, (screen_width * 250) / 1080);

		user_voucher_img.setLayoutParams(bannerParams);

		/** 消费记录是空时显示的视图 */
		user_ecpend_isnull = (LinearLayout) findViewById(R.id.user_expend_isnull);
		// 时间线间隔线
		timeline_line = findViewById(R.id.timeline_line);

		user_progress = findViewById(R.id.user_progress);
		// 拦截加载遮罩下的点击
		user_progress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		// The post runs after layout, so the scroll view and holder heights are measured. The
		// cover then fills the space below the top buttons and the tab row.
		user_progress.post(new Runnable() {

			@Override
			public void run() {
				int progressHeight = mWrapScrollView.getHeight() - findViewById(R.id.top_button_holder).getHeight() - findViewById(R.id.time_line_tab_holder).getHeight();

				user_progress.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, progressHeight));
			}
		});

		mExpendRB.setOnClickListener(this);
		mIncomeRB.setOnClickListener(this);

		// Income is the first tab, matching mSelectedTab and the setCurrentItem(TAB_INCOME) call
		// below.
		mIncomeRB.setCheck(true);

		// 时间线 Pager切换View
		mViewPager = (ViewPager) findViewById(R.id.time_line_pager);
		mPageAdapter = new TimelinePageAdapter(getSupportFragmentManager());

		// The fragments are taken from the adapter so that the load listeners and the later
		// refresh calls reach the same instances the pager shows.
		mIncomeFrag = (TimeLineFragment) mPageAdapter.getItem(TAB_INCOME);
		mExpendFrag = (TimeLineFragment) mPageAdapter.getItem(TAB_EXPEND);

		Log.d(TAG, " set OnDataLoaedListener");
		mIncomeFrag.setOnDataLoadedListener(new TimeLineFragment.OnDataLoaded() {

			@Override
			public void onDataLoaded(int listSize, boolean isNoMore) {

				Log.d(TAG, " mIncome data loaded " + listSize);
				// Each fragment hides the shared cover when it loads. The pager is resized only
				// for the fragment of the selected tab, so a background load on the other tab does
				// not size the pager to the wrong list.
				user_progress.setVisibility(View.GONE);
				if (mSelectedTab == TAB_INCOME) {
					changeViewPagerBy(listSize, isNoMore);
				}
			}

		});

		mExpendFrag.setOnDataLoadedListener(new TimeLineFragment.OnDataLoaded() {

			@Override
			public void onDataLoaded(int listSize, boolean isNoMore) {

				Log.d(TAG, " mExpendFrag data loaded " + listSize);
				user_progress.setVisibility(View.GONE);
				if (mSelectedTab == TAB_EXPEND) {
					changeViewPagerBy(listSize, isNoMore);
				}

			}

		});

		mScrollListener = new StickyScrollView.OnScrollChangedListener() {

			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
				// Paging triggers when the scroll offset comes within one viewport of the content
				// end. For example, with a pager of 2000, a top holder of 400 and a scroll view of
				// 1200, the selected fragment is told at t >= 1200.
				int maxLength = mViewPager.getHeight() + findViewById(R.id.top_button_holder).getHeight();
				// The fade completes 50 dp before the top holder is scrolled away.
				int fadeHeight = findViewById(R.id.top_button_holder).getHeight() - DensityHelper.dip2px(50);
				if (t >= maxLength - mWrapScrollView.getHeight()) {
					if (mSelectedTab == TAB_INCOME) {
						mIncomeFrag.onParentScrollToBottom();
					} else {
						mExpendFrag.onParentScrollToBottom();
					}
				}

				// 标题栏背景随滚动渐显
				float alpha = (Float.parseFloat("" + t) / fadeHeight) * 255;
				// The alpha is clamped to 0..255. For example, t = 100 with fadeHeight = 200 gives
				// 127.5, drawn as 127; if fadeHeight is 0, any positive t gives infinity, clamped
				// to 255.
				if (alpha > 255) {
					alpha = 255;
				}

				if (alpha < 0.0f) {
					alpha = 0.0f;
				}
				mUActionBar.getHolderView().setBackgroundColor(Color.argb((int) alpha, 194, 76, 159));
			}
		};
		mWrapScrollView.setOnScrollListener(mScrollListener);

		mViewPager.setAdapter(mPageAdapter);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {

				// switchTab updates the tab buttons and the pager height. The cover is then shown
				// again only if the newly selected fragment is still loading.
				switchTab(index);
				Log.d(TAG, " mIncomeFrag.isLoading " + mIncomeFrag.isLoading());
				Log.d(TAG, " mExpcenFrag.isLoading " + mExpendFrag.isLoading());
				if (index == TAB_INCOME) {
					if (mIncomeFrag.isLoading()) {
						user_progress.setVisibility(View.VISIBLE);
					}
				}
				if (index == TAB_EXPEND) {
					if (mExpendFrag.isLoading()) {
						user_progress.setVisibility(View.VISIBLE);
					}
				}

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});

		mViewPager.setCurrentItem(TAB_INCOME);

		// This runs before the first layout pass, unlike the posted Runnable above.
		mContentHeight = mWrapScrollView.getHeight() - findViewById(R.id.top_button_holder).getHeight() - findViewById(R.id.time_line_tab_holder).getHeight();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		// Fragments are dropped only while the screen is stopped. onStart takes them back from the
		// adapter, and sets the scroll listener again, before onResume uses them.
		if (!mStopped) {
			return;
		}
		// Removes the listener so that scrolling cannot reach the fragments after they are
		// cleared.
		mWrapScrollView.setOnScrollListener(null);

		mIncomeFrag = null;
		mExpendFrag = null;
	}

	/** 获取服务器时间 */
	private void getServerTime() {

		SessionsModel.getSessions(new UtilVolley.JsonResponse() {

			@Override
			public void onSuccess(JSONObject response, JSONArray responseArray) {

				// The whole session response goes to the income fragment; errors are ignored.
				mIncomeFrag.setServerDate(response);

			}

			@Override
			public void onError(VolleyError error) {
			}

		});

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cleared again in onStart; onLowMemory only releases the fragments while this flag is
		// set.
		mStopped = true;
	};

	@Override
	public void onClick(View v) {
		Log.d(TAG, " action item is clicked at UserActivity");

		switch (v.getId()) {

		case R.id.user_voucher_img:
			// Each onResume re-enables this click, and the click disables it, so a second tap
			// before leaving the screen cannot start a second activity. The listener is attached
			// only after getVoucher stores voucherArray, so the array is set here.
			if (voucherIsOn) {// 单击事件有效
				if (voucherArray.length() == 0) {
					// With no vouchers, opens the holder on the exchange tab and also records that
					// tab in InitActivity as the page to start on. Otherwise it opens the voucher
					// list.
					Intent i = new Intent(UserActivity.this, HolderActivity.class);
					i.putExtra(HolderActivity.P_TAB_INDEX, HolderActivity.P_TAB_EXCHANGE);
					InitActivity.setStartTargetPage(HolderActivity.P_TAB_EXCHANGE);
					startActivity(i);
				} else {
					Intent intent = new Intent(UserActivity.this, VoucherActivity.class);
					intent.putExtra("from_activity", "U元钱包");
					startActivity(intent);
				}
				voucherIsOn = false;
			}

			break;

		case R.id.user_tab_income:

			mViewPager.setCurrentItem(TAB_INCOME);
			break;
		case R.id.user_tab_expend:

			mViewPager.setCurrentItem(TAB_EXPEND);

			break;

		case R.id.caction_setting:
			startActivity(new Intent(this, SettingsActivity.class));

			break;
		default:
			break;
		}

	}

	@Override
	protected void onResume() {

		super.onResume();
		Log.d(TAG, " onResume ");

		// Any exception from the refresh sequence is printed and the rest of onResume is skipped.
		try {
			vipIsOn = true;
			voucherIsOn = true;
			// The cover shows until a fragment's OnDataLoaded callback hides it.
			user_progress.setVisibility(View.VISIBLE);
			Log.d(TAG, "InComeFrag is added " + mIncomeFrag.isAdded());

			mExpendFrag.refresh();

			mIncomeFrag.refresh();

			getVoucher();
			getServerTime();

			mViewPager.setCurrentItem(TAB_INCOME);
			// Shows the cached coin value at once; fetchUserInfo replaces it with the server
			// balance when the request succeeds.
			mHCoinText.setText(Dalrirel.getUserInfo().getCoin() + "");
			UserModel.fetchUserInfo(new UtilVolley.JsonResponse() {

				@Override
				public void onSuccess(JSONObject response, JSONArray responseArray) {

					Log.d(TAG, "更新用户数据成功");
					try {
						JSONObject pay_user = response.getJSONObject("pay_user");
						int balance = pay_user.getInt("balance");
						int coming_balance = pay_user.getInt("coming_balance");
						Dalrirel.setUserCoin(balance);
						mHCoinText.setText(Dalrirel.getUserInfo().getCoin() + "");
						// The fragment receives balance minus coming_balance; for example, 500 and
						// 120 give 380.
						mIncomeFrag.setOutDateCoin(balance - coming_balance);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onError(VolleyError error) {
				}
			});
			Log.d(TAG, " canChangeViewpager" + canChangeViewpager);
			if (!canChangeViewpager) {
				canChangeViewpager = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs before onResume, so the fragments and the scroll listener are restored before
		// refresh() uses them.
		mIncomeFrag = (TimeLineFragment) mPageAdapter.getItem(TAB_INCOME);
		mExpendFrag = (TimeLineFragment) mPageAdapter.getItem(TAB_EXPEND);
		mWrapScrollView.setOnScrollListener(mScrollListener);
		mStopped = false;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is always consumed by Util's finishActivity, which supplies the return
			// value.
			return Util.getInstance().finishActivity(UserActivity.this);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 
	 * 重置标签状态
	 * 
	 * @param tab
	 */
	private void switchTab(int tab) {

		mSelectedTab = tab;

		switch (mSelectedTab) {
		case TAB_INCOME:
			mIncomeRB.setCheck(true);
			mExpendRB.setCheck(false);

			break;
		case TAB_EXPEND:
			mIncomeRB.setCheck(false);
			mExpendRB.setCheck(true);
			break;
		default:
			break;
		}

		// Any exception while reading the list state is printed and the resize is skipped, leaving
		// the previous height.
		try {
			int listSize;
			if (mSelectedTab == TAB_INCOME) {
				listSize = mIncomeFrag.getListSize();
			} else {
				listSize = mExpendFrag.getListSize();
			}
			changeViewPagerBy(listSize, mSelectedTab == TAB_INCOME ? mIncomeFrag.isNoMore() : mExpendFrag.isNoMore());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Resized together with the pager in changeViewPagerBy, so it must be found in onCreate before
	 * any load callback runs.
	 */
	private View mViewPagerHolder;

	/**
	 * 按列表条数调整ViewPager高度
	 * 
	 * @param count
	 */
	public void changeViewPagerBy(int count, boolean noMore) {
		Log.d(TAG, " list size " + count + " noMore" + noMore);
		int itemHeight = DensityHelper.dip2px(101);
		int screentHeight = DensityHelper.getDisplay().getHeight();
		int contentHeight = mWrapScrollView.getHeight() - findViewById(R.id.top_button_holder).getHeight() - findViewById(R.id.time_line_tab_holder).getHeight();
		// The list height assumes a fixed dip2px(101) per row.
		int listSize = itemHeight * count;
		RelativeLayout.LayoutParams params = null;
		int pxHeight;
		Log.d(TAG, "contentHeight " + contentHeight);
		if (listSize > 0) {
			pxHeight = listSize;
			// When more items can load, the footer dimension is added; the 40 dp adds extra space
			// below the last row.
			pxHeight += (noMore ? 0 : this.getResources().getDimensionPixelSize(R.dimen.timeline_list_footer_height));
			pxHeight += DensityHelper.dip2px(40);
		} else {
			pxHeight = contentHeight;
		}

		// Lists of fewer than 3 items, including empty ones, take the visible content height
		// instead. For example, a count of 5 with noMore true gives 5 rows plus dip2px(40), plus
		// dip2px(100) on the income tab.
		if (count < 3) {
			pxHeight = contentHeight;
		}

		Log.d(TAG, "pxHeight   " + pxHeight);
		if (mSelectedTab == TAB_INCOME) {
			pxHeight += DensityHelper.dip2px(100);
		}

		mViewPager.getLayoutParams().height = pxHeight;
		mViewPagerHolder.getLayoutParams().height = pxHeight;
		// Setting new RelativeLayout params applies the height and requests a new layout; the
		// height set on the holder's existing params above is not followed by such a request.
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, pxHeight);
		mViewPager.setLayoutParams(params);
	}

	/**
	 * 加载消费券
	 */
	private void getVoucher() {
		VoucherModel.getIndex(new UtilVolley.JsonResponse() {

			@Override
			public void onSuccess(JSONObject response, JSONArray responseArray) {
				try {
					// The array is stored before the click listener is attached; if parsing
					// throws, the listener is not set on the first load.
					voucherArray = response.getJSONArray("pay_tickets");
					if (voucherArray.length() == 0) {
						user_voucher_small_label.setText("暂无消费券，去商城购买");
						user_voucher_small_label_arraw.setVisibility(View.VISIBLE);
					} else {
						user_voucher_small_label.setText("共" + voucherArray.length() + "张");
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						// The -10 dp right margin pulls the count label toward the now-invisible
						// arrow, whose INVISIBLE state still keeps its space for the LEFT_OF rule.
						layoutParams.setMargins(0, DensityHelper.dip2px(2), DensityHelper.dip2px(-10), 0);
						layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.user_voucher_small_label_arraw);
						layoutParams.addRule(RelativeLayout.BELOW, R.id.user_voucher_label);
						user_voucher_small_label.setLayoutParams(layoutParams);
						user_voucher_small_label_arraw.setVisibility(View.INVISIBLE);
					}
					user_voucher_img.setOnClickListener(UserActivity.this);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError(VolleyError error) {
				Log.i("UserActivity", "onerror ... " + error);
			}
		});
	}
}
