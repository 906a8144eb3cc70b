/*
 * Income wallet timeline that adds nothing and passes its arguments straight up.
 */
package com.dalrirel.view;

import android.content.Context;

public class WalletIncomeTimeLine extends WalletTimeLine {
	public WalletIncomeTimeLine(Context context, int layoutId) {
		super(context, layoutId);
	}
}
