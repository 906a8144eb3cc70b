/*
 * Holds the data for one row of the share popup: an image resource id, a title and a platform
 * name. All three are set in the constructor and exposed only through getters.
 */
package com.dalrirel.adapter.item;

/**
 * One row of the share popup: icon, title and the platform it shares to.
 */
public class ShareItem {

	private int imageId;
	private String title;
	/**
	 * Kept as given: callers compare it by reference with the PopupHelper constants.
	 */
	private String platformName;

	public ShareItem(int imageId, String title, String platformName) {
		this.imageId = imageId;
		this.title = title;
		this.platformName = platformName;
	}

	public int getImageId() {
		return imageId;
	}

	public String getTitle() {
		return title;
	}

	public String getPlatformName() {
		return platformName;
	}
}
