/*
 * Runs the home tab: onCreate builds the views, then hands control to HomePresenter, which answers
 * through the IHomeView callbacks below (renderPages, renderLimit, renderCoin, showPreHomePage and
 * the others). onResume asks the presenter for fresh remote data each time the tab returns and
 * opens any page a notification left pending. renderPages keeps the ViewPager, HomePageAdapter and
 * the tab strip in step, and page swipes and tab clicks meet in selectTab. Opening a shop animates
 * the tapped image over mAnimLayer, and onActivityResult with REQUEST_DETAILS hides that layer
 * again. The static homeHolderActivity exposes the live instance to other code.
 */
package com.dalrirel.uapp_mvp.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrirel.adapter.HomePageAdapter;
import com.dalrirel.helper.PopupHelper;
import com.dalrirel.helper.Router;
import com.dalrirel.helper.TaskShower;
import com.dalrirel.helper.UActionBar;
import com.dalrirel.helper.UpdateVersionHelper;
import com.dalrirel.uapp.HolderActivity;
import com.dalrirel.uapp.InitActivity;
import com.dalrirel.uapp.PopupAdActivity;
import com.dalrirel.uapp.PreHomeActivity;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.model.TargetPage;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.uapp_mvp.iviews.IHomeView;
import com.dalrirel.uapp_mvp.presenters.HomePresenter;
import com.dalrirel.utils.DensityHelper;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页 tab：顶部标题栏（U币），"推荐"加各标签的页签和页面，商户每日发放上限，
 * 以及打开店铺详情时的图片过渡动画。Runs as a child of HolderActivity's TabHost.
 */
public class HomeHolderActivity extends FragmentActivity implements IHomeView, ViewPager.OnPageChangeListener {

    private static final String TAG = "HomeHolderActivity";

    /** 当前的首页实例，强制升级时由 VersionDialog 关闭 */
    public static HomeHolderActivity homeHolderActivity;

    /** 店铺详情页的请求码（由页面的 presenter 使用） */
    private static final int REQUEST_DETAILS = 0;
    /**
     * Request code for PreHomeActivity; only together with RESULT_PRE_HOME does its return trigger
     * the ad.
     */
    private static final int REQUEST_PRE_HOME = 1;
    /** PreHomeActivity 关闭时的结果码 */
    private static final int RESULT_PRE_HOME = 9153;

    /**
     * SharedPreferences file holding one "login_<userId>" entry per user, whose value is the last
     * date the login event fired.
     */
    private static final String PREF_LOGIN = "home_login_event";
    /**
     * Milliseconds for the image transition in changePageWithAnim.
     */
    private static final int ANIM_DURATION = 300;

    private HomePresenter mPresenter;
    private HomePageAdapter mPageAdapter;

    /**
     * mAnimWrapper, mAnimLayer and mAnimImg are handed to the presenter through the getAnim*
     * methods; mAnimImg lives inside mAnimLayer and is positioned with FrameLayout margins.
     */
    private View mAnimWrapper;
    private View mAnimLayer;
    private ImageView mAnimImg;
    private ViewPager mViewPager;
    private LinearLayout mTabs;
    private TextView mCoinCountTV;

    /**
     * Bottom bar for the merchant's daily limit; renderLimit shows it only when the limit JSON
     * parses.
     */
    private View mLimitHolder;
    private ProgressBar mLimitProgress;
    private TextView mDailyLimitTV;
    private TextView mDailyUsedTV;
    private TextView mDailyBalanceTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_holder);
        // Set before the presenter exists so other code can reach this instance during the
        // presenter's first calls.
        homeHolderActivity = this;

        UActionBar actionBar = new UActionBar(findViewById(R.id.header_view));
        actionBar.setTitle(Util.getString(this, R.string.tab_home));
        mCoinCountTV = (TextView) actionBar.getViewById(R.id.caction_right_coin_count);
        mCoinCountTV.setVisibility(View.VISIBLE);
        actionBar.getViewById(R.id.caction_right_u_coin).setVisibility(View.VISIBLE);

        mAnimWrapper = findViewById(R.id.home_anim_wrapper);
        mAnimLayer = findViewById(R.id.home_animate_layer);
        mAnimImg = (ImageView) findViewById(R.id.home_animate_img);
        mViewPager = (ViewPager) findViewById(R.id.home_pager);
        mViewPager.setOnPageChangeListener(this);
        mTabs = (LinearLayout) findViewById(R.id.home_tabs);

        mLimitHolder = findViewById(R.id.limit_bottom_holder);
        mLimitProgress = (ProgressBar) findViewById(R.id.limit_progressbar);
        mDailyLimitTV = (TextView) findViewById(R.id.daily_limit);
        mDailyUsedTV = (TextView) findViewById(R.id.daily_used);
        mDailyBalanceTV = (TextView) findViewById(R.id.daily_balance_text);

        // The views above must exist first: the presenter may call showPreHomePage at once.
        mPresenter = new HomePresenter(this, getIntent());
        // Cached data loads here; the remote versions are requested in onResume, which runs right
        // after onCreate.
        mPresenter.loadPages();
        mPresenter.loadLimit();
        mPresenter.loadAccountFromRemote();
        // Uses the date stored per user, so the login event goes to the presenter at most once a
        // day for each user id.
        if (checkNeedTriggerLogin()) {
            mPresenter.triggerLoginEvent();
        }
        // 有预首页时，广告在预首页关闭后弹出
        if (!mPresenter.needShowPreHome()) {
            showAd();
        }
        // Runs on every creation, but tipBluetooth returns early once its shared flag is set.
        tipBluetooth();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the tab reloads the coin count, the limit and the pages, so what the user
        // sees reflects changes made on other screens.
        mPresenter.loadPayUser();
        mPresenter.loadLimitFromRemote();
        mPresenter.loadPagesFromRemote();
        // Called after the loads so a pending notification target opens on top of the refreshed
        // home page.
        redirect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance may already have replaced the static reference; clearing only our own
        // keeps the newer one reachable.
        if (homeHolderActivity == this) {
            homeHolderActivity = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, " onActivityResult " + requestCode + " " + resultCode);
        if (requestCode == REQUEST_DETAILS) {
            // 详情页关闭，收起过渡动画的图层
            mAnimLayer.setVisibility(View.GONE);
            // Dropping the drawable releases the image the transition borrowed from the list.
            mAnimImg.setImageDrawable(null);
        } else if (requestCode == REQUEST_PRE_HOME && resultCode == RESULT_PRE_HOME) {
            // Shows the ad that onCreate held back while the pre-home page was open; any other
            // result code shows nothing.
            showAd();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key's result comes entirely from Util's finishActivity, so any other key
            // falls through to the default handling.
            return Util.getInstance().finishActivity(this);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dialogs of a tab's child activity need the TabActivity's window.
     */
    private Context getDialogContext() {
        // Inside a TabHost this activity's getParent() is the hosting activity, whose window can
        // hold an AlertDialog; outside one, getParent() is null and this activity is used.
        Activity parent = getParent();
        return parent != null ? parent : this;
    }

    /**
     * 登录事件每个用户每天只触发一次
     */
    @Override
    public boolean checkNeedTriggerLogin() {
        // The stored date belongs to the current user id, so switching accounts on one device
        // triggers the event again.
        SharedPreferences preferences = getSharedPreferences(PREF_LOGIN, Context.MODE_PRIVATE);
        // With nothing stored, the default never equals a formatted date, so the first check of a
        // day returns true.
        return !today().equals(preferences.getString(loginKey(), ""));
    }

    @Override
    public void saveHasTriggerLogin() {
        SharedPreferences.Editor editor = getSharedPreferences(PREF_LOGIN, Context.MODE_PRIVATE).edit();
        editor.putString(loginKey(), today());
        // commit writes synchronously, so a check made right after already sees today's date.
        editor.commit();
    }

    private String loginKey() {
        return "login_" + Dalrirel.getUserId();
    }

    private String today() {
        // Dates are compared as strings such as "2000-01-31"; the entry changes when the device's
        // clock crosses midnight.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    @Override
    public void showTaskSolvedAnim(JSONArray response) {
        TaskShower.showTaskMessages(this, response, true);
    }

    @Override
    public View getAnimWrapperView() {
        return mAnimWrapper;
    }

    @Override
    public ImageView getAnimView() {
        return mAnimImg;
    }

    @Override
    public View getAnimViewHolder() {
        return mAnimLayer;
    }

    @Override
    public void showPreHomePage() {
        Intent intent = new Intent(this, PreHomeActivity.class);
        // Passes on the flag this activity was started with, defaulting to false, under the extra
        // name PreHomeActivity reads.
        intent.putExtra(HolderActivity.P_IS_PASSED, getIntent().getBooleanExtra(HomePresenter.P_IS_PASS, false));
        // The result comes back to onActivityResult, which shows the ad only for RESULT_PRE_HOME.
        startActivityForResult(intent, REQUEST_PRE_HOME);
        overridePendingTransition(R.anim.none, R.anim.none);
    }

    @Override
    public void showVersionAlert() {
        UpdateVersionHelper.updateVersion(this);
    }

    @Override
    public View getViewPager() {
        return mViewPager;
    }

    /**
     * 只提示一次打开蓝牙（与兑换弹窗共用同一个已提示标记）
     */
    @Override
    public void tipBluetooth() {
        // No flag is written on these paths, so a device with Bluetooth on now can still get the
        // tip later if Bluetooth is off.
        if (!Util.isSupportBle(this) || Util.isBluetoothOn()) {
            return;
        }
        // PopupHelper.preference is used as both the preference file name and the key, so a tip
        // shown from the exchange popup also suppresses this one.
        final SharedPreferences preferences = getSharedPreferences(PopupHelper.preference, Context.MODE_PRIVATE);
        if (preferences.getBoolean(PopupHelper.preference, false)) {
            return;
        }
        // The flag is saved before the dialog is shown, so the tip is never repeated, even if the
        // user leaves without choosing.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PopupHelper.preference, true);
        editor.commit();
        new AlertDialog.Builder(getDialogContext())
                .setTitle("提示")
                .setMessage("允许U元宝使用手机蓝牙服务?")
                .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Util.turnBluetooth(true);
                    }
                })
                .setNegativeButton("不允许", null)
                .show();
    }

    @Override
    public void showAd() {
        // Whether an ad is due and which ads go into the list are decided only by the presenter.
        if (mPresenter.needShowAd()) {
            Intent intent = new Intent(this, PopupAdActivity.class);
            intent.putExtra(PopupAdActivity.P_AD_LIST, mPresenter.getAdList());
            startActivity(intent);
        }
    }

    @Override
    public void renderCoin(int coin) {
        mCoinCountTV.setText(String.valueOf(coin));
    }

    /**
     * 重建页面：先移除旧的 Fragment，否则 FragmentPagerAdapter 会按 tag 复用旧页面。
     */
    @Override
    public void renderPages(JSONArray tags, JSONArray defaultList, String defaultCity, boolean isReachedLimit, int inviteeCount, String geoName) {
        FragmentManager fm = getSupportFragmentManager();
        if (mPageAdapter != null) {
            // Reads the old count before the adapter is replaced, since these tags are numbered by
            // the old pages.
            int oldCount = mPageAdapter.getCount();
            // Detaching first stops the pager from asking the old adapter for pages while they are
            // being removed.
            mViewPager.setAdapter(null);
            FragmentTransaction ft = fm.beginTransaction();
            for (int i = 0; i < oldCount; i++) {
                Fragment fragment = fm.findFragmentByTag(pageTag(i));
                if (fragment != null) {
                    ft.remove(fragment);
                }
            }
            // Allows state loss because a remote reload can arrive after the activity has saved
            // its state.
            ft.commitAllowingStateLoss();
            // Runs the removal at once so the new adapter cannot find an old fragment under the
            // same tag and reuse it.
            fm.executePendingTransactions();
            mPageAdapter.releasePages();
        }
        mPageAdapter = new HomePageAdapter(fm, tags, defaultList, defaultCity, Dalrirel.getUserId(),
                isReachedLimit, inviteeCount, geoName);
        mViewPager.setAdapter(mPageAdapter);
        // The tab strip is rebuilt from the new adapter's titles, so tabs and pages always match
        // in count and order.
        renderTabs();
    }

    /**
     * The tag FragmentPagerAdapter gives the fragment of a page.
     */
    private String pageTag(int position) {
        // FragmentPagerAdapter tags fragments this way when item ids equal positions; renderPages
        // and onPageSelected rely on matching that format.
        return "android:switcher:" + mViewPager.getId() + ":" + position;
    }

    private void renderTabs() {
        mTabs.removeAllViews();
        // 15dp of horizontal padding per tab, converted to pixels for this screen.
        int padding = DensityHelper.dip2px(15);
        for (int i = 0; i < mPageAdapter.getCount(); i++) {
            TextView tab = new TextView(this);
            tab.setText(mPageAdapter.getPageTitle(i));
            tab.setTextColor(getResources().getColorStateList(R.color.tab_text_selector));
            tab.setTextSize(15);
            tab.setPadding(padding, 0, padding, 0);
            tab.setGravity(android.view.Gravity.CENTER);
            final int position = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Changing the page fires onPageSelected, which updates the selected tab, so
                    // the click handler does not call selectTab itself.
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabs.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // onPageSelected does not fire for the page already shown after a rebuild, so the matching
        // tab is marked here.
        selectTab(mViewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            // Only one child is selected; the color selector turns that into the highlighted text.
            mTabs.getChildAt(i).setSelected(i == position);
        }
    }

    /**
     * 商户每日发放上限：{"pay_merchant": {"daily_limit": int, "daily_used": int}}。
     * Without a merchant the bar stays hidden.
     */
    @Override
    public void renderLimit(JSONObject limitJson) {
        try {
            // A missing "pay_merchant" object or a missing or non-integer field throws
            // JSONException, which hides the bar instead of showing partial numbers.
            JSONObject merchant = limitJson.getJSONObject("pay_merchant");
            int limit = merchant.getInt("daily_limit");
            int used = merchant.getInt("daily_used");
            mDailyLimitTV.setText(String.valueOf(limit));
            mDailyUsedTV.setText(String.valueOf(used));
            // The remainder is clamped at zero: with a limit of 100 and 120 used, the text shows
            // 0, not -20.
            mDailyBalanceTV.setText(String.format("今日还可发放%dU元", Math.max(limit - used, 0)));
            // The bar fills in proportion to used over limit; with 100 and 40 it is 40% full.
            mLimitProgress.setMax(limit);
            mLimitProgress.setProgress(used);
            mLimitHolder.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            Log.w(TAG, " no merchant limit " + limitJson);
            mLimitHolder.setVisibility(View.GONE);
        }
    }

    /**
     * 打开推送消息指定的页面
     */
    @Override
    public void redirect() {
        TargetPage targetPage = InitActivity.getNotificationTargetPage();
        if (targetPage != null) {
            // Cleared before routing so the next onResume does not open the same target again.
            InitActivity.clearTargetPage();
            new Router(this).changePage(targetPage);
        }
    }

    /**
     * 把列表图片从所在位置放大到详情页顶部图片的位置（屏幕宽，高为宽的 768/1080），结束后交给 listener。
     */
    @Override
    public void changePageWithAnim(View itemView, Drawable drawableToAnim, Animation.AnimationListener listener) {
        // Items without that image view animate their whole row instead.
        View image = itemView.findViewById(R.id.home_list_item_image);
        if (image == null) {
            image = itemView;
        }
        int[] from = new int[2];
        int[] origin = new int[2];
        image.getLocationInWindow(from);
        // The layer fills its parent, so the parent's position is the layer's.
        ((View) mAnimLayer.getParent()).getLocationInWindow(origin);
        final int fromX = from[0] - origin[0];
        final int fromY = from[1] - origin[1];
        final int fromW = image.getWidth();
        final int fromH = image.getHeight();
        final int toW = DensityHelper.getDisplay().getWidth();
        // The height matches the 1080 by 768 image ratio, minus one pixel: a 1080 px wide screen
        // gives 767, and a 720 px wide one gives 720*768/1080 = 512, then 511.
        final int toH = toW * 768 / 1080 - 1;

        mAnimImg.setImageDrawable(drawableToAnim);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(fromW, fromH);
        params.leftMargin = fromX;
        params.topMargin = fromY;
        mAnimImg.setLayoutParams(params);
        // The layer stays visible after the animation ends; onActivityResult with REQUEST_DETAILS
        // hides it.
        mAnimLayer.setVisibility(View.VISIBLE);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float t, Transformation transformation) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mAnimImg.getLayoutParams();
                // Margins shrink to 0 while the size grows toward toW by toH; with fromX 40 and
                // fromY 300, halfway through the margins are 20 and 150.
                lp.leftMargin = (int) (fromX * (1 - t));
                lp.topMargin = (int) (fromY * (1 - t));
                lp.width = (int) (fromW + (toW - fromW) * t);
                lp.height = (int) (fromH + (toH - fromH) * t);
                mAnimImg.setLayoutParams(lp);
            }
        };
        animation.setDuration(ANIM_DURATION);
        // The caller's listener runs when the 300 ms transition ends, so the caller opens the
        // details page only after the image has grown.
        animation.setAnimationListener(listener);
        mAnimImg.startAnimation(animation);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * 切换页签时按当前页的列表重新计算 ViewPager 高度
     */
    @Override
    public void onPageSelected(int position) {
        selectTab(position);
        // Looks the page's fragment up by the pager's tag; if the fragment is not a HomeFragment,
        // nothing is recalculated.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(pageTag(position));
        if (fragment instanceof HomeFragment) {
            ((HomeFragment) fragment).setListViewHeight();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
