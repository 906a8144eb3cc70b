// Stand-in for the Weibo share SDK (com.sina.weibo.sdk.api.share.BaseRequest): a request to the
// Weibo app.
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {
    /** Tells one request apart from the others. */
    public String transaction;
}
