/*
 * Callback receiving a clicked view together with its pager position.
 */
package com.dalrirel.myinterface;

import android.view.View;

public interface OnViewPagerItemClickListener {
    public void onItemClick(View v, int position);
}
