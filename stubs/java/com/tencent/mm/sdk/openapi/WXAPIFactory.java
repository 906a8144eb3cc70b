// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.WXAPIFactory) together with the WeChat app
// it talks to: a sent request is answered as the WeChat app would, by starting the app's
// <package>.wxapi.WXEntryActivity with the answer in its intent; handleIntent hands that answer to
// the handler's onResp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class WXAPIFactory {
    private static final String TAG = "WXAPIFactory";

    private static final String EXTRA_ERR_CODE = "_wxapi_resp_err_code";
    /** WeChat refuses larger thumbnails. */
    private static final int MAX_THUMB_LENGTH = 32 * 1024;

    private static boolean sInstalled = true;
    private static int sErrCode = BaseResp.ErrCode.ERR_OK;

    /**
     * Test entry: whether the WeChat app is on the device, and the errCode it answers a share with.
     */
    public static void setWXApp(boolean installed, int errCode) {
        sInstalled = installed;
        sErrCode = errCode;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WXApi(context, appId);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // checkSignature is ignored here; in the real SDK it makes the API verify the WeChat app's
        // signature.
        return new WXApi(context, appId);
    }

    private static class WXApi implements IWXAPI {
        private final Context mContext;
        private String mAppId;

        WXApi(Context context, String appId) {
            mContext = context.getApplicationContext();
            mAppId = appId;
        }

        @Override
        public boolean isWXAppInstalled() {
            return sInstalled;
        }

        @Override
        public boolean isWXAppSupportAPI() {
            // Any installed WeChat counts as supported, unlike the real SDK, which compares
            // WeChat's API level.
            return sInstalled;
        }

        @Override
        public boolean registerApp(String appId) {
            mAppId = appId;
            return sInstalled;
        }

        /**
         * Returns false when WeChat is missing or the message is unusable; otherwise WeChat answers
         * on the main looper.
         */
        @Override
        public boolean sendReq(BaseReq req) {
            if (!sInstalled) {
                return false;
            }
            if (req instanceof SendMessageToWX.Req) {
                WXMediaMessage message = ((SendMessageToWX.Req) req).message;
                // Only a missing message or an oversized thumbnail is refused here; the real SDK
                // also checks the title, the description and the media object.
                if (message == null
                        || (message.thumbData != null && message.thumbData.length > MAX_THUMB_LENGTH)) {
                    Log.w(TAG, "sendReq refused: no message or thumbData over 32 KB");
                    return false;
                }
            }
            Log.d(TAG, "sendReq " + req.transaction + " for " + mAppId);
            final int errCode = sErrCode;
            final String packageName = mContext.getPackageName();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Intent answer = new Intent();
                    answer.setClassName(packageName, packageName + ".wxapi.WXEntryActivity");
                    answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    answer.putExtra(EXTRA_ERR_CODE, errCode);
                    mContext.startActivity(answer);
                }
            });
            return true;
        }

        /** Returns false when the intent carries no answer from WeChat. */
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResp resp = new BaseResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
            // Answers reach only onResp here; the real SDK also passes requests from WeChat to
            // onReq.
            handler.onResp(resp);
            return true;
        }
    }
}
