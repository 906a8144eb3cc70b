/*
 * Shows a pushed RedirectMessage, received as a serializable intent extra, on a small alert
 * screen. If the message has a target page, the screen offers a button that routes there through
 * Router plus a cancel button; otherwise it shows a single OK button. Every button closes the
 * screen. On destroy it reports the open to MessageModel.openLogs with the user, message and
 * device ids, and only logs the reply.
 */
package com.dalrirel.uapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalrirel.helper.Router;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.model.MessageModel;
import com.dalrirel.uapp.model.RedirectMessage;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于接收通知时使用的弹窗
 */
public class NotificationAlert extends Activity implements View.OnClickListener {

    private final String TAG = this.getClass().getName();
    /**
     * This is the extra key holding the RedirectMessage that onCreate reads.
     */
    public static final String P_MSG = "msg";
    private Button mOkBtn;
    private Button mShowBtn;
    private Button mCancelBtn;
    private TextView mContentTV;
    private RedirectMessage mMsg;
    private Router mRouter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_alert);
        mContentTV = (TextView) findViewById(R.id.alert_content);
        mOkBtn = (Button) findViewById(R.id.alert_ok);
        mShowBtn = (Button) findViewById(R.id.alert_show);
        mCancelBtn = (Button) findViewById(R.id.alert_cancel);
        mOkBtn.setOnClickListener(this);
        mShowBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
        mMsg = (RedirectMessage) getIntent().getSerializableExtra(P_MSG);
        // A null or empty title falls back to the fixed default text.
        setTitle((mMsg.getTitle() == null || mMsg.getTitle().isEmpty()) ? "U元宝通知" : mMsg.getTitle());
        mRouter = new Router(this);
        show();
    }


    private void show() {
        mContentTV.setText(String.valueOf(mMsg.getContent() == null ? "" : mMsg.getContent()));
        // Any non-null target page, even an empty one, switches to the show/cancel pair.
        if (mMsg.getTargetPage() != null) {
            mOkBtn.setVisibility(View.GONE);
            mShowBtn.setVisibility(View.VISIBLE);
            mCancelBtn.setVisibility(View.VISIBLE);
        } else {
            mOkBtn.setVisibility(View.VISIBLE);
            mShowBtn.setVisibility(View.GONE);
            mCancelBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alert_ok:
                finish();
                break;
            case R.id.alert_show:
                // Router was built with this activity in onCreate. The target page is opened
                // first, and the alert is closed after it.
                mRouter.changePage(mMsg.getTargetPage());
                finish();
                break;
            case R.id.alert_cancel:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 页面退出时用于处理大类接口：打开数量统计
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This runs on every destroy, whichever button closed the screen or if the system
        // destroyed it, so each destroy sends one report. The user id and message id are sent as
        // strings through String.valueOf.
        MessageModel.openLogs(String.valueOf(Dalrirel.getUserId()), String.valueOf(mMsg.getMessageId()),
                Dalrirel.getDeviceId(this), new UtilVolley.JsonResponse() {
                    @Override
                    public void onSuccess(JSONObject response, JSONArray responseArray) {
                        Log.d(TAG, " openLogs success " + response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Log.d(TAG, " openLogs error" + error.getMessage());
                    }
                });
    }

}
