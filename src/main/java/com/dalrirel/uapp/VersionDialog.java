/*
 * Shows an update prompt as a full-width dialog activity that cannot be dismissed by touching
 * outside, built from the url, version, mode and desc extras. A mode of "true" marks a forced
 * update: the next and ignore buttons are hidden, and either updating or pressing back also closes
 * the home holder and popup ad activities through their static references. In optional mode, the
 * next and ignore buttons save the version under separate keys in the "uapp_version" preferences
 * before closing, and updating starts UpdateService with the download URL.
 */
package com.dalrirel.uapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrirel.uapp_mvp.views.HomeHolderActivity;

public class VersionDialog extends Activity implements View.OnClickListener {

    private static final String TAG = "VersionDialog";
    private TextView updateButton;
    private TextView nextButton;
    private TextView overlookButton;
    private TextView descText;
    private String url;
    public static VersionDialog versionDialog;
    private String version, mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivy_version_dialog);
        // The static reference is set on each creation and is not cleared in this class.
        versionDialog = this;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        setFinishOnTouchOutside(false);
        Intent i = getIntent();
        url = i.getStringExtra("url");
        version = i.getStringExtra("version");
        mode = i.getStringExtra("mode");
        updateButton = (TextView) findViewById(R.id.update_btn);
        nextButton = (TextView) findViewById(R.id.next_btn);
        overlookButton = (TextView) findViewById(R.id.overlook_btn);
        // Requires the mode extra to be present, since getStringExtra returns null when it is
        // absent.
        if (mode.equals("true")) {
            nextButton.setVisibility(View.GONE);
            overlookButton.setVisibility(View.GONE);
        }
        descText = (TextView) findViewById(R.id.desc_text);
        descText.setText(i.getStringExtra("desc"));
        updateButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        overlookButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        SharedPreferences sp = getSharedPreferences("uapp_version", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        switch (v.getId()) {
            case R.id.update_btn:
                Toast.makeText(this, "正在启动下载", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(this, UpdateService.class);
                intent.putExtra("download_url", url);
                startService(intent);
                // An optional update closes only this dialog; a forced one also closes the screens
                // behind it.
                if (!mode.equals("true")) {
                    this.finish();
                } else {
                    finishAll();
                }
                break;
            case R.id.next_btn:
                // commit writes synchronously, so the value is stored before the activity
                // finishes.
                editor.putString("next_version", version);
                editor.commit();
                this.finish();
                break;
            case R.id.overlook_btn:
                // Uses the key "version", distinct from "next_version" used by the next button.
                editor.putString("version", version);
                editor.commit();
                this.finish();
                break;
        }
    }

    /**
     * 强制更新时，返回键关闭全部页面
     */
    @Override
    public void onBackPressed() {
        // The default back handling finishes this dialog; a forced update then closes the other
        // screens as well.
        super.onBackPressed();
        if (mode.equals("true")) {
            Log.d(TAG, "----dev BackPressed ");
            finishAll();
        }
    }

    /**
     * 关闭首页holder和弹窗广告页（如果存在），并关闭自身
     */
    public void finishAll(){
        if(HomeHolderActivity.homeHolderActivity!=null){
            HomeHolderActivity.homeHolderActivity.finish();
            // Clearing the static reference after finishing stops a later finishAll from acting on
            // the finished activity.
            HomeHolderActivity.homeHolderActivity = null;
        }
        if(PopupAdActivity.popupAdActivity!=null){
            PopupAdActivity.popupAdActivity.finish();
            PopupAdActivity.popupAdActivity = null;
        }
        finish();
    }
}
