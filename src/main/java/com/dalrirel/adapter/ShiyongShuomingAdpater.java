/*
 * Binds a JSONArray of instruction sections to list rows. Each element needs a "title" string and
 * a "content" array. getView inflates a new row every time and adds one line view to the row's
 * pop_liner for each shown content item. The first content element picks the mode: with "item" but
 * no "city", every item is listed. With both keys, only items whose "city" equals
 * Dalrirel.getCity() are listed. A JSONException is printed, and the row keeps whatever it had
 * built so far.
 */
package com.dalrirel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrirel.uapp.R;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class ShiyongShuomingAdpater extends BaseAdapter {

	private Context mContext;
	private JSONArray mJsonArray;

	/**
	 * If either argument is null, the constructor returns at once and neither field is set.
	 */
	public ShiyongShuomingAdpater(Context context, JSONArray jsonArray) {
		if (context == null || jsonArray == null)
			return;
		mContext = context;
		mJsonArray = jsonArray;

	}

	@Override
	public int getCount() {

		return mJsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		try {
			return mJsonArray.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
			// On a JSONException the error is printed and the boxed Integer -1 is returned instead
			// of an element.
			return -1;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is not reused, so lines added to popliner below never pile up on top of a
		// previous section's lines.
		convertView = LayoutInflater.from(mContext).inflate(
				R.layout.voucher_popwindow_holder_item, null);
		TextView poptext = (TextView) convertView.findViewById(R.id.pop_text);
		LinearLayout popliner = (LinearLayout) convertView
				.findViewById(R.id.pop_liner);
		View pop_line = convertView.findViewById(R.id.pop_line);
		String city = Dalrirel.getCity();

		try {
			String title = mJsonArray.getJSONObject(position).getString(
					"title");
			JSONArray contentJsonArray = mJsonArray.getJSONObject(position)
					.getJSONArray("content");
			Log.i("SHIYONGSHUO", "contentJsonArray:"
					+ contentJsonArray + "\npositon:" + position);

			// isNull is true for a missing key or a JSON null. If the first element has no "item",
			// neither branch runs and the title stays unset. An empty content array makes
			// getJSONObject(0) throw, which skips both branches.
			if (!contentJsonArray.getJSONObject(0).isNull("item")
					&& contentJsonArray.getJSONObject(0).isNull("city")) {
				for (int i = 0; i < contentJsonArray.length(); i++) {
					View view = LayoutInflater.from(mContext).inflate(
							R.layout.voucher_popwindow_holder_item_line, null);
					TextView shuoming_item = (TextView) view
							.findViewById(R.id.shiyongshuoming_text);
					shuoming_item.setText(contentJsonArray.getJSONObject(i)
							.getString("item"));
					popliner.addView(view);
				}
				poptext.setText(title);

			} else if (!contentJsonArray.getJSONObject(0).isNull("item")
					&& !contentJsonArray.getJSONObject(0).isNull("city")) {
				// Example: with content [{item:"A",city:"X"},{item:"B",city:"Y"}] and current city
				// "Y", only "B" is added and matchCount is 1, so the title is shown. A later
				// element without "city" throws in getString and ends the loop, keeping the lines
				// already added.
				int matchCount = 0;
				for (int i = 0; i < contentJsonArray.length(); i++) {
					if (city
							.equals(contentJsonArray.getJSONObject(i).getString(
									"city"))) {

						matchCount = matchCount + 1;
						View view = LayoutInflater.from(mContext).inflate(
								R.layout.voucher_popwindow_holder_item_line, null);
						TextView shuoming_item = (TextView) view
								.findViewById(R.id.shiyongshuoming_text);
						shuoming_item.setText(contentJsonArray
								.getJSONObject(i).getString("item"));
						popliner.addView(view);
					}
				}

				if (matchCount != 0) {
					poptext.setText(title);
				} else {
					poptext.setText("");
				}

			} 

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The divider under the last section is hidden. INVISIBLE keeps the row height the same as
		// on other rows.
		if (position == mJsonArray.length() - 1) {
			pop_line.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

}
