/*
 * Holds public references to the views of one home list item, set and read directly by callers.
 */
package com.dalrirel.adapter.item.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class HomeItemView {
	public ImageView image;
	public View coinIcon;
	public View maskView;
	public TextView description;
	public TextView buyCoinCount;
}
