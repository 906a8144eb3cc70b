/*
 * Builds sized image URLs by joining a base URL and an image path and, for a nonzero maxWidth,
 * appending a size suffix taken from one of two width tables. The tables are static and are filled
 * lazily by init on the first sized request. A table is picked by comparing the base URL exactly
 * with the image server or API hosts from AppConfig. Failures come back as the BASEURL_ERROR
 * string rather than as exceptions.
 */
package com.dalrirel.helper;

import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.utils.Log;

import java.util.TreeMap;

public class ImgHelper {

	// no width limit, original image
	public static final int MAX = 0;

	/**
	 * Returned in place of a URL, so callers must compare the result against this string to detect
	 * a bad base URL.
	 */
	public final static String BASEURL_ERROR = "baseUrl error";

	// 图片尺寸
	private static TreeMap<Integer, String> mUlifMeasureMap;
	private static TreeMap<Integer, String> mWwwMeasureMap;

	private static final String TAG = "ImgHelper";
	public static final String NOT_FOUND = "not found size";

	/**
	 * Fills both maps when either is still null. Keys are widths in pixels, and a later put with
	 * an existing key replaces its value, so width 145 ends up with the m145 suffix and 300 with
	 * m300.
	 */
	private static void init() {
		if (mWwwMeasureMap == null || mUlifMeasureMap == null) {

			// WWW
			mWwwMeasureMap = new TreeMap<Integer, String>();
			mWwwMeasureMap.put(750, "large");
			mWwwMeasureMap.put(450, "moderate");
			mWwwMeasureMap.put(350, "promote");
			mWwwMeasureMap.put(300, "middle");
			mWwwMeasureMap.put(180, "small");
			mWwwMeasureMap.put(145, "cp145x150");
			mWwwMeasureMap.put(145, "thumb145");

			mWwwMeasureMap.put(720, "t720");
			mWwwMeasureMap.put(640, "m640");
			mWwwMeasureMap.put(600, "m600");
			mWwwMeasureMap.put(580, "m580");
			mWwwMeasureMap.put(500, "p500");
			mWwwMeasureMap.put(480, "t480");
			mWwwMeasureMap.put(420, "m420");
			mWwwMeasureMap.put(400, "s400");
			mWwwMeasureMap.put(370, "m375");
			mWwwMeasureMap.put(320, "m320");
			mWwwMeasureMap.put(300, "m300");
			mWwwMeasureMap.put(290, "m290");
			mWwwMeasureMap.put(280, "p280");
			mWwwMeasureMap.put(270, "m270");
			mWwwMeasureMap.put(240, "t240");
			mWwwMeasureMap.put(225, "m225");
			mWwwMeasureMap.put(220, "m220");
			mWwwMeasureMap.put(210, "m210");
			mWwwMeasureMap.put(200, "l200");
			mWwwMeasureMap.put(160, "m160");
			mWwwMeasureMap.put(145, "m145");
			mWwwMeasureMap.put(140, "p140");
			mWwwMeasureMap.put(130, "m130");
			mWwwMeasureMap.put(110, "m110");
			mWwwMeasureMap.put(90, "m90");
			mWwwMeasureMap.put(80, "m80");
			mWwwMeasureMap.put(50, "s50");

			// ULIF
			mUlifMeasureMap = new TreeMap<Integer, String>();
			mUlifMeasureMap.put(100, "fw100");
			mUlifMeasureMap.put(150, "fw150");
			mUlifMeasureMap.put(240, "fw240");
			mUlifMeasureMap.put(320, "fw320");
			mUlifMeasureMap.put(360, "fw360");
			mUlifMeasureMap.put(480, "fw480");
			mUlifMeasureMap.put(640, "fw640");
			mUlifMeasureMap.put(720, "fw640");
			mUlifMeasureMap.put(1080, "fw720");
		}
	}

	public static String genImgUrl(String pImgUrl, int maxWidth) {
		return genImgUrl(AppConfig.getULifImageServer(), pImgUrl, maxWidth);
	}

	public static String genImgUrl(String baseUrl, String pImgUrl, int maxWidth) {
		String result = "";
		if ((baseUrl == null || baseUrl.isEmpty() || !baseUrl.startsWith("http"))) {
			return BASEURL_ERROR;
		}
		// A null path yields the bare base URL. A maxWidth of MAX (0) yields base plus path with
		// no suffix. Neither case touches the tables.
		if (pImgUrl == null) {
			return baseUrl;
		}
		if (maxWidth == MAX) {
			return baseUrl + pImgUrl;
		}
		init();

		StringBuilder url = new StringBuilder(baseUrl).append(pImgUrl);
		result = url.toString();

		TreeMap<Integer, String> measureMap = null;
		// The table is chosen by exact string match, so any base URL that is not identical to one
		// of the configured hosts is rejected.
		if (baseUrl.equals(AppConfig.getULifImageServer())) {
			measureMap = mUlifMeasureMap;
		} else {
			if (baseUrl.equals(AppConfig.getApiHost())) {
				measureMap = mWwwMeasureMap;
			} else if (baseUrl.equals(AppConfig.getApiHostImage())) {
				measureMap = mWwwMeasureMap;
			} else {
				Log.e(TAG, BASEURL_ERROR);
				return BASEURL_ERROR;
			}
		}
		// first (smallest) size that is at least maxWidth
		for (int i : measureMap.keySet()) {
			if (maxWidth <= i) {
				result = url.append(".").append(measureMap.get(i).toString()).append(".jpg").toString();
				break;
			}
		}
		return result;
	}
}
