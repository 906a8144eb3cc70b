/*
 * Read-only Gson model of one ad: an image path and a target url. serialVersionUID is fixed at 1
 * rather than computed from the class.
 */
package com.dalrirel.uapp_mvp.models;

import java.io.Serializable;

/**
 * 首页广告，由 Gson 从首页数据的 "advertising" 数组解析。
 * Serializable, because the list is handed to PopupAdActivity as an intent extra.
 */
public class Advertising implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 图片路径，拼在图片服务器地址之后 */
    private String image;
    /** 点击后打开的网页地址 */
    private String url;

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }
}
