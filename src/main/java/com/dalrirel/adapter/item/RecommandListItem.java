/*
 * Holds a recommendation's title and the URLs of three images, named for the left, right-top and
 * right-bottom slots.
 */
package com.dalrirel.adapter.item;

public class RecommandListItem {

	private String title;
	private String imgUrlLeft;
	private String imgUrlRightTop;
	private String imgUrlRightBottom;
	
	/**
	 * Each value passes through its setter unchanged, with no check, so null titles or URLs are
	 * stored as given and returned as null by the getters.
	 */
	public RecommandListItem(String title,String imgUrlLeft,String imgUrlRightTop,String imgUrlRightBottom){
		this.setTitle(title);
		this.setImgUrlLeft(imgUrlLeft);
		this.setImgUrlRightTop(imgUrlRightTop);
		this.setImgUrlRightBottom(imgUrlRightBottom);
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getImgUrlLeft() {
		return imgUrlLeft;
	}

	public void setImgUrlLeft(String imgUrlLeft) {
		this.imgUrlLeft = imgUrlLeft;
	}

	public String getImgUrlRightTop() {
		return imgUrlRightTop;
	}

	public void setImgUrlRightTop(String imgUrlRightTop) {
		this.imgUrlRightTop = imgUrlRightTop;
	}

	public String getImgUrlRightBottom() {
		return imgUrlRightBottom;
	}

	public void setImgUrlRightBottom(String imgUrlRightBottom) {
		this.imgUrlRightBottom = imgUrlRightBottom;
	}
	
	
}
