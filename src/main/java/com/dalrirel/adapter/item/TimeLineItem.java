/*
 * Pairs an int type with the JSON object of one transaction; only the object is exposed, through
 * getData.
 */
package com.dalrirel.adapter.item;

import org.json.JSONObject;

/**
 * Wraps one coin transaction of the wallet timeline.
 */
public class TimeLineItem {

	private int type;
	private JSONObject data;

	public TimeLineItem(int type, JSONObject data) {
		this.type = type;
		this.data = data;
	}

	/**
	 * The transaction object; the adapter skips binding a row when this is null.
	 */
	public JSONObject getData() {
		return data;
	}
}
