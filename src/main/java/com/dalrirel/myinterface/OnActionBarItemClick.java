/*
 * Single-method callback receiving the clicked View of an action bar item.
 */
package com.dalrirel.myinterface;

import android.view.View;

public interface OnActionBarItemClick {
	void onClick(View v);
}
