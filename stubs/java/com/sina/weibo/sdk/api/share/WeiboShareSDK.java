// Stand-in for the Weibo share SDK (com.sina.weibo.sdk.api.share.WeiboShareSDK) together with the
// Weibo app it talks to: a sent share is answered as the Weibo app would, by starting the app's
// activity for action com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY with the answer in its
// intent; handleWeiboResponse hands that answer to the handler's onResponse.
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sina.weibo.sdk.exception.WeiboShareException;

public class WeiboShareSDK {
    private static final String TAG = "WeiboShareSDK";

    private static final String ACTION_SDK_REQ_ACTIVITY = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY";
    private static final String EXTRA_ERR_CODE = "_weibo_resp_errcode";
    private static final String EXTRA_ERR_MSG = "_weibo_resp_errstr";
    /** The share API level of the installed Weibo app (multi-message shares need 10351). */
    private static final int SUPPORT_API = 10351;

    private static boolean sInstalled = true;
    private static int sErrCode = 0;

    /**
     * Test entry: whether the Weibo app is on the device, and the errCode it answers a share with
     * (0 ok, 1 cancelled, 2 failed).
     */
    public static void setWeiboApp(boolean installed, int errCode) {
        sInstalled = installed;
        sErrCode = errCode;
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new WeiboShareAPI(context, appKey);
    }

    private static class WeiboShareAPI implements IWeiboShareAPI {
        private final Context mContext;
        private final String mAppKey;

        WeiboShareAPI(Context context, String appKey) {
            mContext = context.getApplicationContext();
            mAppKey = appKey;
        }

        /** Throws when the Weibo app is missing. This stand-in shows no download prompt. */
        @Override
        public boolean checkEnvironment(boolean showDownloadDialog) throws WeiboShareException {
            if (!sInstalled) {
                throw new WeiboShareException("未安装微博客户端");
            }
            return true;
        }

        @Override
        public boolean registerApp() {
            // Only logs the key; the real SDK registers the app key with the Weibo app.
            Log.d(TAG, "registerApp " + mAppKey);
            return sInstalled;
        }

        @Override
        public boolean isWeiboAppInstalled() {
            return sInstalled;
        }

        @Override
        public boolean isWeiboAppSupportAPI() {
            // Any installed Weibo counts as supported, unlike the real SDK, which checks the
            // installed app's API level.
            return sInstalled;
        }

        @Override
        public int getWeiboAppSupportAPI() {
            return sInstalled ? SUPPORT_API : -1;
        }

        /** The listener would hear of a declined download prompt; this stand-in shows none. */
        @Override
        public void registerWeiboDownloadListener(IWeiboDownloadListener listener) {
        }

        /** Returns false when Weibo is missing; otherwise Weibo answers on the main looper. */
        @Override
        public boolean sendRequest(BaseRequest request) {
            if (!sInstalled) {
                return false;
            }
            Log.d(TAG, "sendRequest " + request.transaction);
            final int errCode = sErrCode;
            // No Weibo screen opens, unlike the real SDK. The answer comes at once, with the
            // errCode that setWeiboApp last set, read when the request is sent.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Intent answer = new Intent(ACTION_SDK_REQ_ACTIVITY);
                    answer.setPackage(mContext.getPackageName());
                    answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    answer.putExtra(EXTRA_ERR_CODE, errCode);
                    if (errCode == 1) {
                        answer.putExtra(EXTRA_ERR_MSG, "分享取消");
                    } else if (errCode != 0) {
                        answer.putExtra(EXTRA_ERR_MSG, "分享失败");
                    }
                    mContext.startActivity(answer);
                }
            });
            return true;
        }

        /** Returns false when the intent carries no answer from Weibo. */
        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
            if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResponse baseResponse = new BaseResponse();
            baseResponse.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
            baseResponse.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
            response.onResponse(baseResponse);
            return true;
        }
    }
}
