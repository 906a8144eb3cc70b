/*
 * Wraps the Sina Weibo share SDK behind static methods that share one API instance and one
 * context. init must run first: it creates and registers the API and, when the Weibo app is
 * missing, sets a download listener, and share, handleResponse and onNewIntent all dereference the
 * instance it sets. share checks the client environment, then sendMessage and sendMultiMessage
 * build a text message and send it, with toasts when the environment is unsupported. Share results
 * come back through handleResponse or onNewIntent, which hand the intent to the caller's response
 * handler.
 */
package com.dalrirel.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.exception.WeiboShareException;

public class WeiboShareHelper implements IWeiboHandler.Response {

    private static final String TAG = "WeiboShareHelper";

    /**
     * 微博分享接口实例
     */
    private static IWeiboShareAPI mWeiboShareAPI = null;
    /**
     * Set by init and used for every toast, and it is the context the API instance was created
     * with.
     */
    private static Context mContext;
    /**
     * Maps the result code to a toast: 0 success, 1 cancelled, 2 error with the SDK's message. Any
     * other code shows nothing, and mContext must already be set by init.
     */
    private static IWeiboHandler.Response mWeiboResponse = new IWeiboHandler.Response() {
        /**
         * 根据微博分享结果提示用户。
         *
         * @param baseResp 微博返回的结果对象
         */
        @Override
        public void onResponse(BaseResponse baseResp) {
            switch (baseResp.errCode) {
                case 0:
                    Toast.makeText(mContext, "分享成功", Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    Toast.makeText(mContext, "分享取消", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(mContext, "error:"
                                    + "Error Message: " + baseResp.errMsg,
                            Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";

    /**
     * Calling init again replaces both static fields, so every later toast and SDK call uses the
     * newest context and instance.
     */
    public static void init(Context context) {
        mContext = context;
        // 首先实例化分享对象
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(mContext, APP_KEY);
        // 注册
        mWeiboShareAPI.registerApp();

        // The listener is registered only when the app is absent, and its onCancel toast asks the
        // user to download the client.
        if (!mWeiboShareAPI.isWeiboAppInstalled()) {
            // 显示没有安装微博客户端的提示
            mWeiboShareAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() {
                @Override
                public void onCancel() {
                    Toast.makeText(mContext,
                            "请下载微博客户端", Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }
    }

    public static void handleResponse(Bundle savedInstanceState,
                                      Intent intent,
                                      IWeiboHandler.Response response) {
        Log.d(TAG, " handle response ");
        // The response is forwarded only when savedInstanceState is non-null. With a null bundle
        // this call only logs, and the intent is not handled here.
        if (savedInstanceState != null) {
            Log.d(TAG, " handle response in ");
            mWeiboShareAPI.handleWeiboResponse(intent, response);
        }
    }

    public static void onNewIntent(Intent intent,
                                   IWeiboHandler.Response response) {
        Log.d(TAG, "weibo onNewInent " + intent);
        // Unlike handleResponse there is no bundle check, so every new intent is passed to the SDK
        // with the caller's handler.
        mWeiboShareAPI.handleWeiboResponse(intent, response);
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {

    }

    public static void share() {
        Log.d(TAG,  " 分享");
        try {
            // 检查微博客户端环境
            boolean supportMessage = mWeiboShareAPI.checkEnvironment(true);
            if (supportMessage) {
                sendMessage(true, true);
            }
        } catch (WeiboShareException e) {
            e.printStackTrace();
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private static void sendMessage(boolean hasText, boolean hasImage) {
        // When the installed Weibo app does not report API support, a toast is shown and no
        // request is built.
        if (mWeiboShareAPI.isWeiboAppSupportAPI()) {
            int supportApi = mWeiboShareAPI.getWeiboAppSupportAPI();
            if (supportApi >= 10351) {
                sendMultiMessage(hasText, hasImage);
            } else {
                sendMultiMessage(hasText, hasImage);
            }
        } else {
            Toast.makeText(mContext, "微博不支持", Toast.LENGTH_SHORT).show();
        }
    }

    private static void sendMultiMessage(boolean hasText, boolean hasImage) {
        // 1. 初始化微博的分享消息
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        if (hasText) {
            TextObject textObject = new TextObject();
            // The shared text is the fixed string set here, not something supplied by the caller.
            textObject.text = "测试分享文本";
            weiboMessage.textObject = textObject;
        }

        // 2. 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        // 3. 发送请求消息到微博，唤起微博分享界面
        Log.d(TAG, " sendMultiMessage ");
        mWeiboShareAPI.sendRequest(request);
    }
}
