/*
 * A list fragment that pages through transaction records, ten at a time, and appends each page to
 * mList for the adapter to display. The "page_type" argument picks income or expense records.
 * loadMore advances mCurrentPage and sends one request. The shared mJsonResponse callback appends
 * the reply, sets mIsNoMore when a page comes back short, toggles the empty view and reports the
 * list size to the OnDataLoaded listener. mIsLoading keeps requests from overlapping, refresh
 * restarts from page 1, and mDelayLoaded holds a report until a listener is registered.
 */
package com.dalrirel.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.dalrirel.adapter.TimeLineAdapter;
import com.dalrirel.adapter.item.TimeLineItem;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.UserActivity;
import com.dalrirel.uapp.model.TransactionsModel;
import com.dalrirel.utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeLineFragment extends ListFragment {
	public static final String P_PAGE_TYPE = "page_type";
	public static final int PAGE_INCOME = 0;
	public static final int PAGE_EXPEND = 1;
	/**
	 * Told after each load with the list size and whether more pages remain; stays null until
	 * setOnDataLoadedListener is called.
	 */
	private OnDataLoaded mOnDataLoadedHandler;
	
	public static final String TAG = "TimeLineFragment";
	ArrayList<TimeLineItem> mList = new ArrayList<TimeLineItem>();
	private TimeLineAdapter mAdapter;
	private View mWrapper;
	private View mFragmentView;
	/**
	 * Number of the last page requested; 0 means none yet, so the next loadMore asks for page 1.
	 */
	private int mCurrentPage = 0;
	private View mLoadMoreView = null;
	/**
	 * Sent with every request; a reply shorter than this marks the last page.
	 */
	private final int mPerPage = 10;
	private View mEmptyView;
	private View timeline_line;
	private boolean mIsLoading = false;
	private boolean mIsNoMore = false;
	/**
	 * True while an answer requested before refresh() is still owed; it is consumed by
	 * reloadAfterRefresh.
	 */
	private boolean mNeedRefresh = false;
	/**
	 * Set when data arrived with no listener registered, so setOnDataLoadedListener can report it
	 * late.
	 */
	private boolean mDelayLoaded = false;
	private int mPageType = 0;

	// UI Logic

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 在该函数中返回界面。

		return inflater.inflate(R.layout.popup_ad_activity, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Log.d(TAG, " onViewCreated");
		mFragmentView = view;
		mEmptyView = view.findViewById(R.id.empty);
		timeline_line = view.findViewById(R.id.timeline_line);
		mWrapper = view.findViewById(R.id.wrapper);

		Log.d(TAG, "onViewCreated set adapter ");

		mLoadMoreView = view.findViewById(R.id.loadmore);

		// Requests page 1, so loadMore does not show the load-more view here.
		loadMore();

		mAdapter = new TimeLineAdapter(getActivity(), mList);
		getListView().setAdapter(mAdapter);

		mLoadMoreView.setVisibility(View.GONE);
	}
	
	/**
	 * Returns 0 if reading the size throws.
	 */
	public int getListSize(){
		int size = 0;
		try {
			size = mList.size();
		} catch (Exception e) {
			// do nothing
		}
		return size;
	}

	/**
	 * An answer that comes after a refresh belongs to the old list: it is dropped and page 1 is
	 * asked for instead. Tells whether it was.
	 */
	private boolean reloadAfterRefresh() {
		if (!mNeedRefresh) {
			return false;
		}
		mNeedRefresh = false;
		mIsLoading = false;
		// Without a view, onViewCreated loads page 1 when the view comes back.
		if (getView() != null)
			loadMore();
		return true;
	}

	private UtilVolley.JsonResponse mJsonResponse = new UtilVolley.JsonResponse() {

		@SuppressWarnings("deprecation")
		@Override
		public void onSuccess(JSONObject response, JSONArray responseArray) {
			if (reloadAfterRefresh()) {
				return;
			}
			try {
				mLoadMoreView.setVisibility(View.GONE);
				getListView().setVisibility(View.VISIBLE);
				Log.d(TAG, "data fetch success ");

				JSONArray dataJArr = response.getJSONArray("pay_transactions");
				// With mPerPage at 10, a reply of 7 items sets mIsNoMore. A reply of exactly 10
				// leaves it false, so one more page is still requested.
				if (dataJArr.length() < mPerPage) {
					mIsNoMore = true;
					Log.d(TAG, "没有多余数据");
				} else {
					mIsNoMore = false;
				}
				for (int i = 0; i < dataJArr.length(); i++) {
					try {
						// Each item is parsed on its own, so a malformed entry is skipped and the
						// rest are still added.
						mList.add(new TimeLineItem(0, dataJArr
								.getJSONObject(i)));

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				mAdapter.notifyDataSetChanged();
				
				

				// The empty view and the listener are only updated when a listener exists;
				// otherwise mDelayLoaded defers the report.
				if (mOnDataLoadedHandler != null && mList != null) {
					if (mFragmentView != null && mEmptyView == null) {
						// 线程过快的时候，onCreateView 可能没有调用？
						mEmptyView = mFragmentView.findViewById(R.id.empty);
					}
					
					if (mEmptyView != null) {
						if (mList.size() == 0) {
							Log.d(TAG, "Hide Timeline line");
							mEmptyView.setVisibility(View.VISIBLE);
						}else{
							mEmptyView.setVisibility(View.GONE);
						}
					} else {
						Log.d(TAG, " EmptyView is null");
					}
					Log.d(TAG, " run mOnDataLoaedHandler " +mList.size());
					mOnDataLoadedHandler.onDataLoaded(mList.size(), mIsNoMore);
				} else {
					Log.d(TAG, "onSuccess: mOnDtaLoaedHandler "
							+ mOnDataLoadedHandler + " mList " + mList);
					mDelayLoaded = true;
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Cleared even when parsing throws, so later loadMore calls are not blocked.
				mIsLoading = false;
			}
		}

		@Override
		public void onError(VolleyError error) {
			Log.d(TAG, " Error");
			if (reloadAfterRefresh()) {
				return;
			}
			// The failed page is asked for again by the next loadMore.
			mCurrentPage--;
			mLoadMoreView.setVisibility(View.GONE);
			mIsLoading = false;
			if (mOnDataLoadedHandler != null) {
				mOnDataLoadedHandler.onDataLoaded(mList.size(), mIsNoMore);
			}
		}
	};

	public void loadMore() {
		Log.d(TAG, " 加载更多" + mCurrentPage);
		// Calls made while a request is outstanding are ignored.
		if (mIsLoading || getListView() == null)
			Log.d(TAG,
					"isLoading or ListView is null :" + mIsLoading + " "
							+ getListView());
		else {
			if (mCurrentPage != 0)
				mLoadMoreView.setVisibility(View.VISIBLE);
			mIsLoading = true;
			// The page is advanced before the request is sent; after two loaded pages the next
			// call asks for page 3. onError steps it back.
			mCurrentPage++;
			Log.d(TAG, "loadMore: mOnDtaLoaedHandler " + mOnDataLoadedHandler
					+ " mList " + mList);

			Bundle args = getArguments();
			mPageType = args.getInt(P_PAGE_TYPE);

			// The page type is read from the arguments on every call and chooses which model
			// request is sent.
			switch (mPageType) {
			case PAGE_INCOME:
				TransactionsModel.getIncome(mCurrentPage, mPerPage,
						mJsonResponse);
				break;
			case PAGE_EXPEND:
				TransactionsModel.getExpend(mCurrentPage, mPerPage,
						mJsonResponse);
				break;
			default:
				Log.d(TAG, " argument error ");
				break;
			}
		}
	}

	public void refresh() {
		// mEmptyView doubles as a sign that the view exists. Without it, the list is kept and the
		// listener just gets the current size.
		if (mEmptyView != null) {
			Log.d(TAG, "refreshing ");
			// The list stays hidden until the next successful reply makes it visible again.
			getListView().setVisibility(View.INVISIBLE);
			mList.clear();
			mCurrentPage = 0;
			// A page still in flight belongs to the old list: its answer is dropped and page 1 is
			// asked for then.
			mNeedRefresh = mIsLoading;
			// When mNeedRefresh was just set, mIsLoading is still true, so this call does nothing.
			// Page 1 is then requested from reloadAfterRefresh once the old answer arrives.
			loadMore();
		} else {
			Log.w(TAG, " refresh failed mEmptyView is null");
			
			if (mOnDataLoadedHandler != null && mList != null) {
				mOnDataLoadedHandler.onDataLoaded(mList.size(), mIsNoMore);
			}
			else{
				Log.w(TAG, " refresh failed mOnDataLoaedHandler or  mList is null" +mList);
			}
		}
	}

	public void setOnDataLoadedListener(OnDataLoaded handler) {
		// Main Activity 需要在这里注册
		mOnDataLoadedHandler = handler;

		// If a load finished before registration, the new handler is called straight away with the
		// current size.
		if (mDelayLoaded == true && mList != null) {
			handler.onDataLoaded(mList.size(), mIsNoMore);

		} else {
			Log.d(TAG, "setOnDataLoadedListener: not Delay or mList is null mList :"
							+ mList
							+ " mOnDataLoadedHandler "
							+ mOnDataLoadedHandler);
		}
	}

	public interface OnDataLoaded {
		public void onDataLoaded(int listSize, boolean noMore);
	}

	public void onParentScrollToBottom() {
		// The flags are checked now and loadMore checks mIsLoading again after the 500 ms delay.
		if (!mIsNoMore && !mIsLoading) {
			Handler handler=new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadMore();
				}
			}, 500);
		}
	}

	public boolean isNoMore() {
		return mIsNoMore;
	}

	public boolean isLoading() {
		return mIsLoading;
	}

}
