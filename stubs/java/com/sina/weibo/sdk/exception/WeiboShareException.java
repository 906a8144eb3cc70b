// Stand-in for the Weibo share SDK (com.sina.weibo.sdk.exception.WeiboShareException): thrown when
// the Weibo app cannot take a share.
package com.sina.weibo.sdk.exception;

public class WeiboShareException extends RuntimeException {
    public WeiboShareException(String message) {
        super(message);
    }
}
