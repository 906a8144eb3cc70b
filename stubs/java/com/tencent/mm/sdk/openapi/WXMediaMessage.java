// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.WXMediaMessage): a message to share.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
    /** What the message carries (a web page, ...). */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    /** Thumbnail image data; WeChat takes at most 32 KB. */
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
