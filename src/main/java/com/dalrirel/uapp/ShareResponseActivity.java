/*
 * Shares text plus an image to the Weibo client through its SDK and receives the result. onCreate
 * registers the app and reads the task, store, url, text, image path and trigger flag from the
 * launching intent. A fresh start sends the message, while a recreated instance handles the
 * response carried in its intent. Later results arrive through onNewIntent into onResponse, which
 * on success may report the share, then finishes and launches ShareHackActivity. The static
 * mActivity lets finishSelf close the current instance from elsewhere.
 */
package com.dalrirel.uapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.dalrirel.helper.PopupHelper;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

public class ShareResponseActivity extends Activity implements IWeiboHandler.Response{
    private static final String TAG = "ShareResponseActivity";
    /**
     * Both statics are replaced by each new instance in onCreate, so they always refer to the
     * latest one created.
     */
    private static IWeiboShareAPI mWeiboShareAPI = null;
    private static Activity mActivity = null;

    /**
     * getStringExtra returns null for a missing extra, so after onCreate these may be null rather
     * than empty.
     */
    private String mTaskId = "";
    private String mStoreId = "";
    private String mUrl = "";
    private String mContent = "";
    private String mImage = "";
    private boolean mNeedTriggerEvent = false;

    /**
     * Does nothing when no instance is recorded; it clears the reference after finishing, and
     * onDestroy clears it too.
     */
    public static void finishSelf(){
        if (mActivity != null){
            mActivity.finish();
            mActivity = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_response);
        mActivity = this;
        // Created with the configured app key on every onCreate, replacing any earlier static
        // instance.
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, AppConfig.getWeiBoAppKey());


        try{

            // 是否需要检查微博客户端版本，需要检查设置 true
            mWeiboShareAPI.checkEnvironment(false);
            //该代码放在调用weibo之前
            mWeiboShareAPI.registerApp();

            Intent intent = getIntent();
            mTaskId = intent.getStringExtra("task_id");
            mStoreId = intent.getStringExtra("store_id");
            mUrl = intent.getStringExtra("url");
            mContent = intent.getStringExtra("description");
            mImage = intent.getStringExtra("image_path");
            mNeedTriggerEvent = intent.getBooleanExtra("need_trigger_event", false);


            // A non-null saved state means the activity was recreated, so the share is not sent
            // again and the intent is handled as a response.
            if (savedInstanceState != null){
                //该代码放在调用weibo之前
                mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
            } else {
                sendMultiMessage(mContent, mImage);
            }
        }catch (RuntimeException e){
            e.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(Util.getString(this, R.string.share_weibo_download_tip)).setTitle("提示").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).create().show();

        }
        catch (Exception e){
            // This dialog keeps the default cancelable setting, so back dismisses it and leaves
            // the screen open.
            e.printStackTrace();
            // 如果没有安装 微博客户端 需要提示
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(Util.getString(this, R.string.share_weibo_download_tip)).setTitle("提示").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).create().show();
        }
    }

    /**
     * Builds one message with a text and an image object. An image value starting with http is
     * fetched over the network, and the request is sent from the load callback. Any other value,
     * null included, is passed to the asset loader as a file name and sent at once.
     */
    public void sendMultiMessage(final String content, final String image) {
        Log.d(TAG, " content : " + content +" image "+ image);


        try {
            // 1. 初始化微博的分享消息
            final WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            final TextObject textObject = new TextObject();
            final ImageObject imageObject = new ImageObject();
            if (image != null && image.startsWith("http")){
                // 需要 从网络获取图片
                // 1.1 从网络获取 图片资源
                BaseApplication.getUtilVolley().loadBitmap(image, new UtilVolley.onHttpResponseBitmap() {
                    @Override
                    public void success(Bitmap response) {
                        // 2. 初始化文本数据
                        textObject.text = content;
                        weiboMessage.textObject = textObject;

                        // 3. 初始化从网络取回的图片数据
                        imageObject.setImageObject(response);
                        weiboMessage.imageObject = imageObject;

                        // 4. 初始化从第三方到微博的消息请求
                        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                        // 用transaction唯一标识一个请求
                        request.transaction = String.valueOf(System.currentTimeMillis());
                        request.multiMessage = weiboMessage;

                        // 5. 发送请求消息到微博，唤起微博分享界面
                        mWeiboShareAPI.sendRequest(request);
                    }

                    @Override
                    public void fial(VolleyError error) {
                        // nothing to share without the image: the screen closes
                        finish();
                    }
                });
            }
            else{
                Log.d(TAG, " share local image");
                // 需要 从本地 读取资源文件
                imageObject.setImageObject(Util.getImageFromAssetsFile(this, image));
                // 2. 初始化文本数据
                textObject.text = content;
                weiboMessage.textObject = textObject;

                // 3. 初始化本地读取的图片数据
                weiboMessage.imageObject = imageObject;

                // 4. 初始化从第三方到微博的消息请求
                SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                // 用transaction唯一标识一个请求
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.multiMessage = weiboMessage;

                // 5. 发送请求消息到微博，唤起微博分享界面
                mWeiboShareAPI.sendRequest(request);
            }
        }
        catch (Exception e){
            // Failures while building or sending are only printed, and the screen is not finished
            // here.
            e.printStackTrace();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, " new intent ");
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(final BaseResponse baseResp) {
        Log.d(TAG, " response baseResp " + baseResp);

        // errCode 0 is the only code acted on; any other code skips the report but still closes
        // the screen.
        switch (baseResp.errCode) {
            case 0:
                // 分享成功
                if (mNeedTriggerEvent){
                    // A failing report is printed and does not stop the finish below.
                    try {
                        PopupHelper.triggerShareComplete(this, mUrl, mStoreId, mTaskId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else{
                    Log.d(TAG, " 不需要触发分享事件");
                }
                break;
            default:
                break;
        }
        // 分享完启动 holder
        finish();
        startActivity(new Intent(this, ShareHackActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference so finishSelf does not call finish on a destroyed instance.
        mActivity = null;
    }
}
