/*
 * Inflates a timeline layout and fills its list view page by page. setAdapter must be called
 * first, since it takes the adapter's list that show then fills. show with page 1 replaces the
 * items, and later pages append.
 */
package com.dalrirel.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dalrirel.adapter.TimeLineAdapter;
import com.dalrirel.adapter.item.TimeLineItem;
import com.dalrirel.uapp.R;
import com.dalrirel.ui.UnScrollListView;
import com.dalrirel.utils.Log;

import java.util.ArrayList;

public class WalletTimeLine {
	private final String TAG = this.getClass().getName();
	protected View view;
	protected UnScrollListView mListView;
	protected TimeLineAdapter mAdapter;
	protected ArrayList<TimeLineItem> mList;
	/**
	 * Stays 0 until setAdapter sets it to 1.
	 */
	protected int mCurrentPage = 0;
	protected int mPerPage = 10;
	protected LayoutInflater mInflater;
	public WalletTimeLine(Context context, int layoutId) {
		mInflater = LayoutInflater.from(context);
		view = mInflater.inflate(layoutId, null);
		mListView = (UnScrollListView) view.findViewById(R.id.wallet_time_line_list);
	}
	public int getCurrentPage(){
		return this.mCurrentPage;
	}
	public int getPerPage(){
		return this.mPerPage;
	}
	public void setAdapter(TimeLineAdapter adapter){
		this.mCurrentPage = 1;
		mAdapter = adapter;
		mList = mAdapter.getList();
		mListView.setAdapter(adapter);
	}
	public UnScrollListView getListView(){
		return mListView;
	}
	public View getView(){
		return view;
	}
	public void setPerpage(int perpage){
		mPerPage = perpage;
	}
	/**
	 * After setAdapter, show(1, a) replaces the items with a and show(2, b) appends b; calling
	 * show(2, c) again does nothing because page 2 is already current.
	 */
	public void show(int page,ArrayList<TimeLineItem> list){
		if(null == mList || null == mAdapter){
			Log.e(TAG, "set adapter first");
			return;
		}
		if(page == 1){
			mList.clear();
		}else if(page == this.getCurrentPage()){
			return;
		}
		mList.addAll(list);
		mCurrentPage = page;
		mAdapter.notifyDataSetChanged();
	}
	/**
	 * Empties the list but does not notify the adapter or change mCurrentPage.
	 */
	public void clear(){
		if(null != mList){
			mList.clear();
		}
	}
}
