/*
 * Shows a paged timeline of the user's income or expense transactions in a list, with the page
 * type taken from the "page_type" argument. onViewCreated binds the adapter to mList and starts
 * the first page load. For income it also requests the user's current and limit values. Each page
 * answer appends items, updates the empty view and reports the list size and the end-of-data flag
 * to the OnDataLoaded listener; without a listener, the result is replayed when one is set. More
 * pages are loaded through onParentScrollToBottom and refresh, with mIsLoading keeping one page
 * request in flight at a time. The limit panel appears only after the limit answer, the server
 * date and the expiring-coin count have all arrived.
 */
package com.dalrirel.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.dalrirel.adapter.TimeLineAdapter;
import com.dalrirel.adapter.item.TimeLineItem;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.RuleActivity;
import com.dalrirel.uapp.model.TransactionsModel;
import com.dalrirel.uapp.model.UserModel;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeLineFragment extends ListFragment implements View.OnClickListener {
    public static final String TAG = "TimeLineFragment";
    public static final int PAGE_INCOME = 0;
    public static final int PAGE_EXPEND = 1;
    public static final String P_PAGE_TYPE = "page_type";
    private int mPageType = PAGE_INCOME;
    ArrayList<TimeLineItem> mList = new ArrayList<TimeLineItem>();
    /**
     * Number of the last page requested, with 0 meaning none yet: loadTimeline increments it
     * before sending, so the first request asks for page 1, and onError steps it back.
     */
    private int mCurrentPage = 0;
    /**
     * Page size; a page returning fewer entries than this marks the end of the data.
     */
    private final int mPerPage = 10;
    private View mEmptyView;
    private TimeLineAdapter mAdapter;
    private OnDataLoaded mOnDataLoadedHandler;
    private View mLoadMoreView = null;
    /**
     * True from sending a page request until its answer is handled; while set, loadTimeline sends
     * nothing.
     */
    private boolean mIsLoading = false;
    private boolean mIsNoMore = false;
    /**
     * Set by refresh when a request was already in flight, so that request's answer is discarded
     * and page 1 is requested instead.
     */
    private boolean mNeedRefresh = false;
    private View timeline_line;
    /**
     * Set when a page arrived before any listener was registered, so setOnDataLoadedListener can
     * report it late.
     */
    private boolean mDelayLoaded = false;
    /**
     * -1 means setOutDateCoin has not run yet; setDateAndTips waits until it has.
     */
    private int mOutDateCoin = -1;
    private NumberProgressBar mProgressBar;
    private TextView mLimitCoinTV;
    private TextView mEarnedCoinTV;
    private TextView mOutDateTipsTV;
    private View mWrapper;
    private JSONObject mServerDateJson;
    //UU贝日期失效提示
    private ImageView user_progressbar_warn_image;
    private TextView progress_title;
    private View mLimitHolder;
    private View mFragmentView;
    /**
     * The date flag and the limit flag below must both be true before showLimitTips makes the
     * panel visible.
     */
    private boolean mProgressDateDone = false;
    private boolean mProgressLimitDone = false;

    public static interface OnDataLoaded {
        public void onDataLoaded(int dataSize, boolean noMore);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.time_line_fragment, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, " onViewCreated");
        mFragmentView = view;
        mEmptyView = view.findViewById(R.id.user_expend_isnull);
        timeline_line = view.findViewById(R.id.timeline_line);
        mWrapper = view.findViewById(R.id.time_line_frag_wrapper);
        Log.d(TAG, "onViewCreated set adapter ");
        mLoadMoreView = view.findViewById(R.id.timeline_loadmore);
        mAdapter = new TimeLineAdapter(getActivity(), mList);
        ListView lv = getListView();
        lv.setAdapter(mAdapter);
        mLoadMoreView.setVisibility(View.GONE);
        mEarnedCoinTV = (TextView) view.findViewById(R.id.progress_current_value);
        mLimitCoinTV = (TextView) view.findViewById(R.id.progress_limit_value);
        mOutDateTipsTV = (TextView) view.findViewById(R.id.coin_outdate_tips);
        mProgressBar = (NumberProgressBar) view.findViewById(R.id.coin_progress_bar);
        progress_title = (TextView) view.findViewById(R.id.progress_desc);
        mLimitHolder = view.findViewById(R.id.timeline_ustatus_holder);
        user_progressbar_warn_image = (ImageView) view.findViewById(R.id.outdate_tips_icon);
        // Only the income page keeps the limit panel, which opens the rules page when tapped;
        // other page types hide it.
        if (getArguments().getInt(P_PAGE_TYPE) != PAGE_INCOME)
            mLimitHolder.setVisibility(View.GONE);
        else mLimitHolder.setOnClickListener(this);
        // On a fresh view both flags are still false, so this shows the panel only if earlier
        // answers had already set them.
        showLimitTips();
        loadTimeline();
        loadUInfo();

    }

    private void loadUInfo() {
        if (getArguments().getInt(P_PAGE_TYPE) == PAGE_INCOME) {
            UserModel.getUInfo(Dalrirel.getUserId(), mUInfoResponse);
        }
    }

    private void showLimitTips() {
        Log.d(TAG, " 显示限额");
        // Requires the income page plus both the limit answer and the date tips to have completed.
        if (getArguments().getInt(P_PAGE_TYPE) == PAGE_INCOME && mProgressLimitDone && mProgressLimitDone && mProgressDateDone) {
            Log.d(TAG, " 显示限额");
            mLimitHolder.setVisibility(View.VISIBLE);
        }
    }

    public int getListSize() {
        try {
            return mList.size();
        } catch (Exception e) {
            return 0;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, " Timeline onStart");

    }

    public void loadTimeline() {
        Log.d(TAG, " 加载更多" + mCurrentPage);
        // A null mEmptyView means onViewCreated has not run, so there is no list to fill yet.
        if (mIsLoading || mEmptyView == null) {
            try {
                Log.d(TAG, "isLoading or ListView is null :" + mIsLoading + " " + getListView());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        // The load-more indicator appears only for pages after the first; onSuccess and onError
        // hide it again.
        if (mCurrentPage != 0)
            mLoadMoreView.setVisibility(View.VISIBLE);
        mIsLoading = true;
        mCurrentPage++;
        Log.d(TAG, "loadTimeline: mOnDtaLoaedHandler " + mOnDataLoadedHandler + " mList " + mList);
        switch (getArguments().getInt(P_PAGE_TYPE)) {
            case PAGE_INCOME:
                TransactionsModel.getIncome(mCurrentPage, mPerPage, mJsonResponse);
                break;
            case PAGE_EXPEND:
                TransactionsModel.getExpend(mCurrentPage, mPerPage, mJsonResponse);
                break;
            default:
                Log.d(TAG, " argument error ");
        }

    }

    public void refresh() {
        //视图还没创建时不刷新，只把当前数据回调出去
        if (mEmptyView != null) {
            Log.d(TAG, "refreshing ");
            // The list stays hidden until onSuccess makes it visible for the new first page.
            getListView().setVisibility(View.INVISIBLE);
            mList.clear();
            mCurrentPage = 0;
            // A page still in flight belongs to the old list: its answer is dropped and page 1 is
            // asked for then.
            mNeedRefresh = mIsLoading;
            loadTimeline();
            loadUInfo();
        } else {
            Log.w(TAG, " refresh failed mEmptyView is null");
            if (mOnDataLoadedHandler != null && mList != null)
                mOnDataLoadedHandler.onDataLoaded(mList.size(), mIsNoMore);
            else Log.w(TAG, " refresh failed mOnDataLoaedHandler or  mList is null" + mList);

        }

    }


    /**
     * If a page already arrived with no listener registered, the new listener is told the current
     * size and end flag immediately.
     */
    public void setOnDataLoadedListener(OnDataLoaded handler) {
        mOnDataLoadedHandler = handler;
        //如果已经加载完成
        if (mDelayLoaded && mList != null)
            handler.onDataLoaded(mList.size(), mIsNoMore);
        else {
            Log.d(TAG, "setOnDataLoadedListener: not Delay or mList is null mList :" + mList + " mOnDataLoadedHandler " + mOnDataLoadedHandler);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.timeline_ustatus_holder:
                Intent intent = new Intent(getActivity(), RuleActivity.class);
                intent.putExtra("pre_home_url", Util.getString(getActivity(), R.string.tab_mywallet));
                // An unset count (-1) or zero opens the plain rules page; a positive expiring
                // count jumps to the rule4 anchor.
                if (mOutDateCoin <= 0) {
                    intent.putExtra("target_url", AppConfig.getTouchHost() + "/ulife/rule?from=uapp");
                } else {
                    intent.putExtra("target_url", AppConfig.getTouchHost() + "/ulife/rule?from=uapp#rule4");
                }

                startActivity(intent);
        }
    }

    /**
     * An answer that comes after a refresh belongs to the old list: it is dropped and page 1 is
     * asked for instead. Tells whether it was.
     */
    private boolean reloadAfterRefresh() {
        // Clearing mIsLoading lets loadTimeline's guard pass; since refresh reset mCurrentPage to
        // 0, the new request is for page 1.
        if (!mNeedRefresh) {
            return false;
        }
        mNeedRefresh = false;
        mIsLoading = false;
        loadTimeline();
        return true;
    }

    private UtilVolley.JsonResponse mJsonResponse = new UtilVolley.JsonResponse() {
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            if (reloadAfterRefresh()) {
                return;
            }
            try {
                mLoadMoreView.setVisibility(View.GONE);
                ListView lv = getListView();
                lv.setVisibility(View.VISIBLE);
                Log.d(TAG, "data fetch success ");
                JSONArray dataJArr = response.getJSONArray("pay_transactions");
                // For example, 7 entries means no more pages; exactly 10 keeps paging on, so a
                // following request may return an empty page.
                if (dataJArr.length() < mPerPage) {
                    mIsNoMore = true;
                    Log.d(TAG, "没有多余数据");

                } else
                    mIsNoMore = false;
                for (int i = 0; i < dataJArr.length(); i++)
                    try {
                        // A malformed entry is skipped and the rest of the page is still added.
                        mList.add(new TimeLineItem(0, dataJArr.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                mAdapter.notifyDataSetChanged();

                // Without a listener the result is only flagged for setOnDataLoadedListener to
                // report later, and the empty view is left as it is.
                if (mOnDataLoadedHandler == null || mList == null) {
                    Log.d(TAG, "onSuccess: mOnDtaLoaedHandler " + mOnDataLoadedHandler + " mList " + mList);
                    mDelayLoaded = true;
                } else {

                    // Looks the empty view up again from the stored fragment view if it has not
                    // been found yet.
                    if (mFragmentView != null && mEmptyView == null)
                        mEmptyView = mFragmentView.findViewById(R.id.user_expend_isnull);
                    if (mEmptyView != null) {
                        if (mList.size() == 0) {
                            Log.d(TAG, "Hide Timeline line");
                            mEmptyView.setVisibility(View.VISIBLE);
                        } else mEmptyView.setVisibility(View.GONE);
                    } else Log.d(TAG, " EmptyView is null");
                    Log.d(TAG, " run mOnDataLoaedHandler " + mList.size());
                    mOnDataLoadedHandler.onDataLoaded(mList.size(), mIsNoMore);

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleared even when parsing fails, such as a missing "pay_transactions" array, so
                // later loads are not blocked.
                mIsLoading = false;
            }

        }

        @Override
        public void onError(VolleyError error) {
            Log.d(TAG, " Error");
            if (reloadAfterRefresh()) {
                return;
            }
            // The failed page is asked for again by the next load.
            mCurrentPage--;
            mLoadMoreView.setVisibility(View.GONE);
            mIsLoading = false;
            if (mOnDataLoadedHandler != null)
                mOnDataLoadedHandler.onDataLoaded(mList.size(), mIsNoMore);
        }
    };

    public void onParentScrollToBottom() {
        //如果引发了ParentScrollToBottom 必须满足以下几个条件：没有到最后一页 并且没有loading
        // listview 已经初始化了
        try {
            // These checks run when the load is scheduled; loadTimeline checks mIsLoading again
            // when it runs 500 ms later, so repeated scroll events cannot send two requests at
            // once.
            if (!mIsNoMore && !mIsLoading && getListView() != null) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadTimeline();
                    }
                }, 500);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void setServerDate(JSONObject response) {
        mServerDateJson = response;
        setDateAndTips();
    }

    public void setOutDateCoin(int count) {
        // Negative counts become 0, so -1 only ever means the count has not been given yet.
        mOutDateCoin = count < 0 ? 0 : count;
        setDateAndTips();
    }

    private void setDateAndTips() {
        // Runs only after the expiring count, the view and the server date are all present;
        // setServerDate and setOutDateCoin each call it, so whichever arrives last fills the tips.
        if (mOutDateCoin == -1 || mOutDateTipsTV == null || mServerDateJson == null) {
            Log.w(TAG, " 部分数据没有加载完成：mOutDateCoin");
            return;
        }
        try {
            Calendar calendar = Util.parseDate(mServerDateJson.getString("current_time"));
            // Calendar.MONTH is zero-based, so 1 is added for the displayed month and the
            // month-length lookup.
            int month = calendar.get(Calendar.MONTH) + 1;
            int year = calendar.get(Calendar.YEAR);
            int daycount = Util.getMonthLastDay(year, month);
            // Counts today as well: with a 30-day month on day 28 this gives 30 - 28 + 1 = 3.
            int remainDay = daycount - calendar.get(Calendar.DAY_OF_MONTH) + 1;
            remainDay = remainDay > 0 ? remainDay : 0;

            Log.d(TAG, "month" + month + " year" + year);
            // The expiry message with count and days is shown only when coins are expiring;
            // otherwise a fixed promotional line is shown.
            mOutDateTipsTV.setText(mOutDateCoin > 0 ?
                    String.format("您的账户中有%dU元将会在%d天后过期", mOutDateCoin, remainDay) :
                    "玩U元宝，赚U元！1U元=1元人民币使用");
            user_progressbar_warn_image.setVisibility(mOutDateCoin <= 0 ? View.GONE : View.VISIBLE);
            progress_title.setText(month + "月非消费行为已获得");
            mProgressDateDone = true;
            showLimitTips();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private UtilVolley.JsonResponse mUInfoResponse = new UtilVolley.JsonResponse() {
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            //{"current":10,"limit":100}
            try {
                if (response != null) {
                    // A missing key throws JSONException, which leaves mProgressLimitDone false,
                    // so the panel stays hidden.
                    int current = response.getInt("current");
                    int max = response.getInt("limit");
                    mEarnedCoinTV.setText(current + "");
                    mLimitCoinTV.setText("/" + max);
                    // The bar is capped at the limit: current 120 and limit 100 give a full bar,
                    // while the text still shows 120/100.
                    if (current > max) { //当前值大于最大值
                        mProgressBar.setMax(max);
                        mProgressBar.setProgress(max);
                    } else {
                        mProgressBar.setMax(max);
                        mProgressBar.setProgress(current);

                    }
                    mProgressLimitDone = true;
                    showLimitTips();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(VolleyError error) {

        }
    };

    public boolean isNoMore() {
        return mIsNoMore;
    }

    public boolean isLoading() {
        return mIsLoading;
    }
}
