/*
 * A dialog-style screen that shows one message from its intent and closes on its only button.
 * showAlert builds the intent and starts the screen. onCreate reads the message extra and binds
 * the button to finish.
 */
package com.dalrirel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalrirel.uapp.R;

/**
 * 只有一句提示和一个"确定"按钮的对话框样式页面，如分享结束后的"分享成功"。
 */
public class AlertActivity extends Activity implements View.OnClickListener {

    public static final String P_MESSAGE = "message";

    /**
     * 调用方（如分享回调页）可能已在关闭，那时以新任务启动
     */
    public static void showAlert(Context context, String message) {
        Intent intent = new Intent(context, AlertActivity.class);
        intent.putExtra(P_MESSAGE, message);
        // From a context that is not an Activity, startActivity throws unless
        // FLAG_ACTIVITY_NEW_TASK is set. The flag therefore covers the application context as well
        // as a finishing caller.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_activity);
        TextView content = (TextView) findViewById(R.id.alert_content);
        // A missing extra gives null, which shows as empty text.
        content.setText(getIntent().getStringExtra(P_MESSAGE));
        Button ok = (Button) findViewById(R.id.alert_ok);
        ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
