/*
 * Wraps one home-feed JSON entry and gives it a numeric type from its "type" field, using a shared
 * lookup table that is filled on first use. An "image" entry whose data.purpose is "website"
 * becomes TYPE_WEBSITE.
 */
package com.dalrirel.adapter.item;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeListItem {
	public static final int TYPE_STORE = 0;
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_WEBSITE = 3;
	public static final int TYPE_AD = 4;
	public static final int TYPE_UNKNOWN = 5;

	/**
	 * Holds four of the six types: TYPE_WEBSITE is only derived, and TYPE_UNKNOWN is the fallback
	 * for any other key.
	 */
	private static HashMap<String, Integer> TYPE_MAP = null;

	private static void initTypeMap() {
		if (TYPE_MAP == null) {
			TYPE_MAP = new HashMap<String, Integer>();
			TYPE_MAP.put("store", TYPE_STORE);
			TYPE_MAP.put("video", TYPE_VIDEO);
			TYPE_MAP.put("image", TYPE_IMAGE);
			TYPE_MAP.put("advertising", TYPE_AD);
		}
	}

	/**
	 * Returns the shared map itself, so changes made through it affect every later parse.
	 */
	public static HashMap<String, Integer> getTypeMap() {
		initTypeMap();
		return TYPE_MAP;
	}

	private JSONObject data;
	private int type = TYPE_IMAGE;

	public HomeListItem(JSONObject jsonData) throws JSONException {
		initTypeMap();

		try {
			// A missing "type" key or data.purpose is caught and leaves the TYPE_IMAGE default,
			// and the JSON is stored either way. A non-string type value never equals a key, so it
			// gives TYPE_UNKNOWN.
			if (!TYPE_MAP.keySet().contains(jsonData.get("type"))) {
				this.setType(TYPE_UNKNOWN);
			} else {
				int parentType = TYPE_MAP.get(jsonData.getString("type"));
				if (parentType == TYPE_IMAGE) {
					if (jsonData.getJSONObject("data").getString("purpose").equals("website")) {
						setType(TYPE_WEBSITE);
					} else {
						this.setType(TYPE_IMAGE);
					}
				} else {
					this.setType(parentType);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.setData(jsonData);
	}

	public int getImageSrc() {
		return imageSrc;
	}

	public void setImageSrc(int imageSrc) {
		this.imageSrc = imageSrc;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	private int imageSrc;

}
