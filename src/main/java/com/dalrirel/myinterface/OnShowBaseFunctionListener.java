/*
 * Four setup hooks: action bar, widgets, widget actions and data loading.
 */
package com.dalrirel.myinterface;

public interface OnShowBaseFunctionListener {
	void initActionBar();
	void initWidget();
	void setWidgetAction();
	void getData();
}
