/*
 * Runs the wallet screen: the coin count in the action bar, the voucher count, the monthly U
 * progress with expiry tips, and an income/expense timeline list loaded page by page. On each
 * resume it shows the loading state, selects the income tab and asks WalletPresenter for user,
 * voucher, coin, date and first-page timeline data. The presenter answers through the render*
 * callbacks. A tab change reloads page 1. Scrolling to the end requests the next page, guarded by
 * isLoadingMore and isNoMore. renderTimeLineList drops results whose type no longer matches the
 * selected tab. The scroll offset also fades the action bar background in from transparent.
 */
package com.dalrirel.uapp_mvp.views;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;
import com.dalrirel.adapter.TimeLineAdapter;
import com.dalrirel.adapter.WalletViewFlowAdapter;
import com.dalrirel.adapter.item.TimeLineItem;
import com.dalrirel.helper.UActionBar;
import com.dalrirel.uapp.BaseActivity;
import com.dalrirel.uapp.HolderActivity;
import com.dalrirel.uapp.InitActivity;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.RuleActivity;
import com.dalrirel.uapp.VoucherActivity;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.uapp_mvp.interfaces.WalletConst;
import com.dalrirel.uapp_mvp.iviews.IWalletView;
import com.dalrirel.uapp_mvp.presenters.WalletPresenter;
import com.dalrirel.ui.CRadioButton;
import com.dalrirel.ui.FontTextView;
import com.dalrirel.ui.TabWrapper;
import com.dalrirel.ui.UnScrollListView;
import com.dalrirel.utils.DensityHelper;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

import java.util.ArrayList;

public class WalletViewActivity extends BaseActivity implements
        TabWrapper.IOnCheckedChangeListener, View.OnClickListener, IWalletView,
        StickyScrollView.OnScrollChangedListener,WalletConst,StickyScrollView.IOnScrollToEnd {

    private UActionBar mUActionBar;
    private StickyScrollView mScrollView;
    private TextView mVoucherCountTV;
    private RadioGroup mTabRadioGroup;
    private CRadioButton mIncomeTab, mExpendTab;
    private TabWrapper mTabWrapper;
    private View mLoadingView;
    private View mHeaderView;
    private WalletPresenter mPresenter;
    private UnScrollListView mListView;
    private ArrayList<TimeLineItem> mList;
    private WalletViewFlowAdapter mViewFlowAdapter;
    private TimeLineAdapter mListAdapter;
    private View mVoucherCountArrow,mLoadMoreProgress,mEmptyView,mVoucherImage;
    /**
     * The page last asked for. onCheckChange sets it to 1, and onScrollToEnd increments it before
     * each request.
     */
    private int currentPage = 0;
    /**
     * Set when a next-page request starts and cleared by renderTimeLineList, whether the result is
     * used or dropped. This allows one scroll-triggered request at a time.
     */
    private boolean isLoadingMore = false;
    /**
     * Set when a page returns fewer items than perPage. While set, scrolling to the end requests
     * nothing and the load-more spinner stays hidden.
     */
    private boolean isNoMore = false;
    private TextView mCoinCountTV;
    private View mUStatusHolder,mOutDateTipsHolder;
    private FontTextView mOutDateTips,mCurrentValueView,mLimitValueView,mUProgressDesc;
    private NumberProgressBar mCoinProgressBar;
    private ImageView mOutDateTipsWarnIcon;
    /**
     * The amount about to expire, from renderUStatusInfo. The status-area click uses it to pick
     * which section of the rule page to open.
     */
    private int mOutDateCoinCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        mPresenter = new WalletPresenter(this);
        mHeaderView = findViewById(R.id.header_view);
        mUActionBar = new UActionBar(mHeaderView);
        mUActionBar.setTitle(Util.getString(this,R.string.tab_mywallet));
        mUActionBar.getHolderView().setBackgroundColor(Color.TRANSPARENT);
        mCoinCountTV = (TextView) mUActionBar.getViewById(R.id.caction_right_coin_count);
        mScrollView = (StickyScrollView) findViewById(R.id.timeline_scrollview);
        mVoucherCountTV = (TextView) findViewById(R.id.user_voucher_count);
        mVoucherCountArrow = findViewById(R.id.user_voucher_count_arraw);
        mLoadingView = findViewById(R.id.wallet_timeline_progress_holder);
        mTabRadioGroup = (RadioGroup) findViewById(R.id.wallet_tab_holder);
        mIncomeTab = (CRadioButton) findViewById(R.id.wallet_tab_income);
        mExpendTab = (CRadioButton) findViewById(R.id.wallet_tab_expend);
        mLoadMoreProgress = findViewById(R.id.timeline_loadmore);
        mEmptyView = findViewById(R.id.wallet_empty_view);
        mVoucherImage  = findViewById(R.id.user_voucher_img);
        mUStatusHolder = findViewById(R.id.timeline_ustatus_holder);
        mOutDateTips = (FontTextView) findViewById(R.id.coin_outdate_tips);
        mCoinProgressBar = (NumberProgressBar) findViewById(R.id.coin_progress_bar);
        mCurrentValueView = (FontTextView) findViewById(R.id.progress_current_value);
        mLimitValueView = (FontTextView) findViewById(R.id.progress_limit_value);
        mOutDateTipsWarnIcon = (ImageView) findViewById(R.id.outdate_tips_icon);
        mUProgressDesc = (FontTextView) findViewById(R.id.progress_desc);
        mTabWrapper = new TabWrapper();
        mTabWrapper.addTab(mIncomeTab);
        mTabWrapper.addTab(mExpendTab);
        mTabWrapper.setOnCheckedChangeListener(this);
        mListView = (UnScrollListView) findViewById(R.id.wallet_time_line_list);
        mUActionBar.getHolderView().setOnClickListener(this);
        mScrollView.setOnScrollListener(this);
        mScrollView.setOnScrollToEndListener(this);
        mUStatusHolder.setOnClickListener(this);
        mVoucherImage.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The spinner is shown first. hideLoading, called from renderTimeLineList, restores the
        // list and the status area.
        showLoading();
        mTabWrapper.select(mIncomeTab.getId());
        mPresenter.loadPayUser();
        mPresenter.loadVoucher();
        mPresenter.loadUInfo();
        mPresenter.loadServerDate();
        // Loads page 1 of the income tab, matching the tab selected above.
        mPresenter.loadTimeLineList(TAB_TYPE_INCOME, 1);
        mIncomeTab.setCheck(true);
    }

    /**
     * Stays -1 until renderVoucher runs. While it is negative, a tap on the voucher image opens
     * nothing.
     */
    private int mVoucherCount = -1;

    @Override
    public void renderVoucher(int count) {
        Log.d(TAG,  " Voucher count=" +  count);
        mVoucherCount = count;
        String countText;
        // A count of 0 shows the no-voucher text with the arrow visible. Any other count, for
        // example 3, shows "共3张" placed left of the arrow, and the arrow is made INVISIBLE so it
        // still holds the spot the text is anchored to.
        if (count == 0){
            countText = Util.getString(this,R.string.no_have_voucher);
            mVoucherCountArrow.setVisibility(View.VISIBLE);
        }else{
            countText = String.format("共%s张",count);
            //强制调整组件位置
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The margins are 2 dp on top and -10 dp on the right. The negative right margin pulls
            // the text 10 dp over the hidden arrow.
            params.setMargins(0,DensityHelper.dip2px(2f),DensityHelper.dip2px(-10f),0);
            params.addRule(RelativeLayout.LEFT_OF,R.id.user_voucher_count_arraw);
            params.addRule(RelativeLayout.BELOW,R.id.user_voucher_label);
            mVoucherCountTV.setLayoutParams(params);
            mVoucherCountArrow.setVisibility(View.INVISIBLE);
        }
        mVoucherCountTV.setText(String.valueOf(countText));
    }

    @Override
    public void renderUserCoinCount(int count) {
        mCoinCountTV.setText(String.valueOf(count));
        mCoinCountTV.setVisibility(View.VISIBLE);
        mUActionBar.getViewById(R.id.caction_right_u_coin).setVisibility(View.VISIBLE);
    }

    @Override
    public void renderUStatusInfo(int curMonth, int remainDays, int outDateSum) {
        mOutDateCoinCount = outDateSum;
        // With outDateSum 30 and remainDays 5, the tip names 30 U and 5 days. Zero or less shows
        // the fixed promotional line instead, and the warning icon is removed.
        mOutDateTips.setText(
                outDateSum > 0 ?
                        String.format("您的账户中有%dU元将会在%d天后过期", outDateSum,remainDays) :
                        "玩U元宝，赚U元！1U元=1元人民币使用"
        );
        mOutDateTipsWarnIcon.setVisibility(outDateSum > 0 ? View.VISIBLE : View.GONE);
        mUProgressDesc.setText(
                curMonth +
                        "月非消费行为已获得"
        );
    }

    @Override
    public void showUStatus() {
        // The U status area belongs only to the income tab, and it is GONE on the expense tab.
        mUStatusHolder.setVisibility(mIncomeTab.isChecked() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void renderUProgress(int limit, int progress) {
        mCurrentValueView.setText(String.valueOf(progress));
        mLimitValueView.setText("/" + String.valueOf(limit));
        mCoinProgressBar.setMax(limit);
        // The bar is capped at the limit while the text shows the real value. For example, limit
        // 100 and progress 130 give a full bar with "130" and "/100".
        if (progress > limit){
            mCoinProgressBar.setProgress(limit);
        }else{
            mCoinProgressBar.setProgress(progress);
        }
    }

    /**
     * 标签跟接口返回的类型映射
     */
    private int getCurrentType(int position) {
        // Tab position 0 maps to income and 1 maps to expense. Any other position yields 0.
        int type = 0;
        switch (position){
            case 0:
                type = TAB_TYPE_INCOME;
                break;
            case 1:
                type = TAB_TYPE_EXPAND;
                break;
        }
        return type;
    }

    @Override
    public void renderTimeLineList(ArrayList<TimeLineItem> list,int curPage,int perPage, int type) {
        // Handles a reply for a tab that is no longer selected. For example, a user switches to
        // expense while an income page is still loading, and the income reply arrives later. That
        // reply is dropped, but isLoadingMore is still cleared so scrolling can request again.
        if (type != getCurrentType(mTabWrapper.getCurrentPosition())){
            isLoadingMore = false;
            return;
        }
        // On the first result, mList keeps the instance passed in and the adapter is built over
        // it. Later pages clear or extend that same list.
        if (mListAdapter == null) {
            mList = list;
            mListAdapter = new TimeLineAdapter(this, mList);
            mListView.setAdapter(mListAdapter);
            mListView.setEmptyView(mEmptyView);
        }else{
            // Page 1 replaces the contents, as after a tab change or resume. Higher pages are
            // appended.
            if (curPage == 1){
                mList.clear();
                mList.addAll(list);
            }else{
                mList.addAll(list);
            }
        }
        mListAdapter.notifyDataSetChanged();
        hideLoading();
        isLoadingMore = false;
        // A short page marks the end. With perPage 20, a page of 12 items sets isNoMore. A full
        // page of 20 allows another request, and an empty reply to that request ends paging.
        if (list.size() < perPage){
            setIsNoMore(true);
        }else{
            setIsNoMore(false);
        }

    }

    private void setIsNoMore(boolean isNoMore){
        this.isNoMore = isNoMore;
        mLoadMoreProgress.setVisibility(isNoMore ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showLoading() {
        mLoadingView.setVisibility(View.VISIBLE);
        mUStatusHolder.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
    }

    @Override
    public void hideLoading() {
        mLoadingView.setVisibility(View.GONE);
        // On the income tab, the status area is VISIBLE once the presenter reports its data loaded
        // and INVISIBLE until then. On the expense tab it is GONE.
        mUStatusHolder.setVisibility(mIncomeTab.isChecked() ? mPresenter.isUStatusLoaded() ? View.VISIBLE : View.INVISIBLE : View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showEmptyView() {

    }

    @Override
    public void hideEmptyView() {

    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The fade spans the top holder's height minus 50 dp. For example, a 250 px holder at 3x
        // density gives diff 100, so t = 40 gives alpha 40/100*255 = 102.
        int topHolderHeight = findViewById(R.id.top_button_holder).getHeight();
        int diff = topHolderHeight - DensityHelper.dip2px(50f);
        // t is turned into a float so the division is not integer division. It is then clamped to
        // the 0..255 alpha range.
        float alpha = Float.parseFloat("" + t) / diff * 255;
        if (alpha > 255) {
            alpha = 255;
        }
        if (alpha < 0){
            alpha = 0;
        }
        int color = Color.argb((int) alpha, 194, 76, 159);
        mUActionBar.getHolderView().setBackgroundColor(color);

    }

    @Override
    public void onClick(View view) {
        // Taps that come too soon after the previous one are ignored, so a double tap does not
        // start two activities.
        if (Util.isFastDoubleClick()){
            return;
        }
        switch (view.getId()){
            case R.id.user_voucher_img:
                // With no vouchers, the tap opens HolderActivity on its exchange tab and also
                // records that tab as the start target page. With vouchers, it opens the voucher
                // list. While the count is still -1, nothing opens.
                if (mVoucherCount == 0){
                    Intent intent = new Intent(this,HolderActivity.class);
                    intent.putExtra(HolderActivity.P_TAB_INDEX,HolderActivity.P_TAB_EXCHANGE);
                    InitActivity.setStartTargetPage(HolderActivity.P_TAB_EXCHANGE);
                    startActivity(intent);
                }else if (mVoucherCount > 0){
                    Intent intent = new Intent(this,VoucherActivity.class);
                    intent.putExtra("from_activity","U元钱包");
                    startActivity(intent);
                }
                break;
            case R.id.timeline_ustatus_holder:
                Log.d(TAG," click");
                Intent intent = new Intent(this,RuleActivity.class);
                intent.putExtra(RuleActivity.P_PRE_PAGE_TITLE,Util.getString(this,R.string.tab_mywallet));
                // With less than 1 U about to expire, the rule page opens at its top. Otherwise it
                // opens at the rule4 anchor.
                if (mOutDateCoinCount < 1){
                    intent.putExtra(RuleActivity.P_URL, AppConfig.getTouchHost()+"/ulife/rule?from=uapp");
                }else{
                    intent.putExtra(RuleActivity.P_URL, AppConfig.getTouchHost()+"/ulife/rule?from=uapp#rule4");
                }
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onCheckChange(int position) {
        Log.d(TAG,"TabChange  position "+position);
        mScrollView.invalidate();
        // The status area is hidden until hideLoading decides on it for the new tab. currentPage
        // is reset so the next scroll asks for page 2.
        mUStatusHolder.setVisibility(View.GONE);
        mPresenter.loadTimeLineList(getCurrentType(position), 1);
        currentPage = 1;
        showLoading();
    }

    @Override
    public void onScrollToEnd() {
        Log.d(TAG,"onScrollToEnd");
        // One request at a time, and none after a short page.
        if (!isLoadingMore && !isNoMore) {
            isLoadingMore = true;
            // The pre-increment means the requested page is one past the last one. For example,
            // after a tab change currentPage goes from 1 to 2.
            mPresenter.loadTimeLineList(getCurrentType(mTabWrapper.getCurrentPosition()), ++currentPage);
        } else {
            Log.d(TAG," 正在加载");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Util's finishActivity decides the return value, and so whether the back key counts
            // as handled.
            return Util.getInstance().finishActivity(this);
        }
        return super.onKeyDown(keyCode, event);
    }
}
