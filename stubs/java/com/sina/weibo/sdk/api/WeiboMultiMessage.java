// Stand-in for the Weibo share SDK (com.sina.weibo.sdk.api.WeiboMultiMessage): a share made of text
// and an image.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
