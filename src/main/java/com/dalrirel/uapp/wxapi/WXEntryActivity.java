/*
 * Receives callbacks from the WeChat SDK. onCreate and onNewIntent pass the launching intent to
 * IWXAPI.handleIntent, which calls back onReq or onResp on this activity. For a successful share,
 * onResp reads the arguments kept by WXShareActivity; if they set need_trigger_event, it reports
 * completion through PopupHelper, and then the activity closes.
 */
package com.dalrirel.uapp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalrirel.helper.PopupHelper;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.WXShareActivity;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.utils.Log;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    private final String TAG = "WXEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxshare);
        regToWX();
    }

    private void regToWX() {
        // The third argument asks the SDK to check the app signature; the app key comes from
        // AppConfig and follows the build type.
        api = WXAPIFactory.createWXAPI(this, AppConfig.getWXAppKey(), true);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent, because the same activity
        // instance may receive a later SDK response.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        String result;
        Log.d(TAG, " 微信 onResp" + baseResp);
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = "成功";
                // These are static arguments held by WXShareActivity; when they are null, no
                // completion is triggered.
                Bundle bundle = WXShareActivity.getArgument();

                if (bundle != null) {
                    String fromUrl = bundle.getString("url");
                    String storeId = bundle.getString("store_id");
                    String taskId = bundle.getString("task_id");
                    // Defaults to false, so only shares that explicitly ask for it raise the
                    // completion event.
                    boolean needTriggerEvent = bundle.getBoolean("need_trigger_event", false);
                    Log.d(TAG, " url " + fromUrl + " storeId " + storeId + " taskId " + taskId + ""+"  needTriggerEvent " +
                            needTriggerEvent);
                    if (needTriggerEvent) {
                        PopupHelper.triggerShareComplete(this, fromUrl, storeId, taskId);
                    }
                }

                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "取消";
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "被拒绝";
                break;
            default:
                result = "";
                break;
        }
        if (!result.isEmpty()) {
        }
        // Every response code ends the activity, so it never stays on screen after a callback.
        finish();
    }


    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
