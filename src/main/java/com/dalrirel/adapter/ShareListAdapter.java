/*
 * Shows share targets as icon-and-title rows built from a list of ShareItem objects, reusing rows
 * through an ItemView holder tagged on each inflated view.
 */
package com.dalrirel.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrirel.adapter.item.ShareItem;
import com.dalrirel.uapp.R;
import com.dalrirel.utils.FontHelper;

import java.util.ArrayList;

public class ShareListAdapter extends BaseAdapter {

	private LayoutInflater listContainer;
	private Context mContext;
	private ArrayList<ShareItem> list;

	public ShareListAdapter(Context context, ArrayList<ShareItem> list) {
		listContainer = LayoutInflater.from(context);
		this.mContext = context;
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ShareItem item = list.get(position);
		ItemView itemView = null;

		// A row is inflated only when ListView has none to recycle; otherwise its cached icon and
		// text views are refilled.
		if (convertView == null) {
			itemView = new ItemView();

			convertView = listContainer.inflate(R.layout.popup_share_item, null);
			itemView.icon = (ImageView)convertView.findViewById(R.id.share_item_icon);
			itemView.text = (TextView)convertView.findViewById(R.id.share_item_title);

			convertView.setTag(itemView);
		} else {
			itemView = (ItemView)convertView.getTag();
		}

		/**
		 * 设置视图数据
		 */
		itemView.icon.setImageResource(item.getImageId());
		itemView.text.setText(item.getTitle());

		// The font is applied on every bind, after the text is set, so recycled rows carry it as
		// well.
		FontHelper.getInstance(mContext).applyFont(itemView.text, Typeface.NORMAL);
		return convertView;
	}

	/**
	 * 复用的View
	 */
	private class ItemView {
		public ImageView icon;
		public TextView text;
	}

}
