/*
 * Immutable pair of a page name and an optional url. Both are fixed in the constructor and only
 * read afterwards.
 */
package com.dalrirel.uapp.model;

import java.io.Serializable;

/**
 * 推送消息指定的目标页面: page 是 Router 的页面名(home, mall, wallet, userCenter, coupons,
 * webview), url 可为 null. Serializable because it travels inside a message extra.
 */
public class TargetPage implements Serializable {

    private String page;
    private String url;

    public TargetPage(String page, String url) {
        this.page = page;
        this.url = url;
    }

    public String getPage() {
        return page;
    }

    public String getUrl() {
        return url;
    }
}
