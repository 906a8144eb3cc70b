/*
 * Adapts a list of WalletTimeLine pages for a view flow. The count, the item and the id all come
 * straight from the list by position, and each view is the one the page holds.
 */
package com.dalrirel.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalrirel.view.WalletTimeLine;

import java.util.ArrayList;

/**
 * Pages of the wallet view flow, one timeline holder (income, expense) per page.
 */
public class WalletViewFlowAdapter extends BaseAdapter {

	private ArrayList<WalletTimeLine> mPages;

	public WalletViewFlowAdapter(ArrayList<WalletTimeLine> pages) {
		mPages = pages;
	}

	@Override
	public int getCount() {
		return mPages.size();
	}

	@Override
	public Object getItem(int position) {
		return mPages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, since pages are only ever looked up by index.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each page keeps its own inflated view, so nothing is recycled.
		return mPages.get(position).getView();
	}
}
