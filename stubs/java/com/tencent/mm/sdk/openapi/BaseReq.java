// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.BaseReq): a request to the WeChat app.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    /** Tells one request apart from the others. */
    public String transaction;
}
