// Stand-in for the Weibo share SDK (com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest):
// a request to share a text-and-image message.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest extends BaseRequest {
    public WeiboMultiMessage multiMessage;
}
