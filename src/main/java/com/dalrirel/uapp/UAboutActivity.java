/*
 * Shows an about page from the configured touch host in a WebView under a custom action bar,
 * passing the platform and version name as query parameters. The progress bar gives way to the
 * page once loading finishes, and back steps through the web history before leaving. Taps on the
 * title are counted in a three-second window opened by the first tap. Eight or more taps flip the
 * debug logging flag and show a toast with the new state.
 */
package com.dalrirel.uapp;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.utils.AppInfo;
import com.dalrirel.utils.Log;

public class UAboutActivity extends Activity implements View.OnClickListener{

    private static final String TAG  = "UAboutActivity";
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private TextView actionbar_title;
    private ActionBar actionBar;
    private View action_all_back;
    private TextView actionbar_left_title;
    private ImageView action_back;

    private TextView exitText;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_u_about);
        actionBar = getActionBar();
        actionBar.setCustomView(R.layout.custom_action_bar);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        action_back = (ImageView) findViewById(R.id.caction_back);
        action_back.setVisibility(View.VISIBLE);
        actionbar_left_title = (TextView) findViewById(R.id.caction_left_title);
        actionbar_left_title.setText("设置");
        actionbar_left_title.setVisibility(View.VISIBLE);
        action_all_back = findViewById(R.id.caction_back_holder);
        action_all_back.setVisibility(View.VISIBLE);
        action_all_back.setOnClickListener(this);
        actionbar_title = (TextView) findViewById(R.id.caction_title);
        actionbar_title.setText("关于U元宝");
        actionbar_title.setOnClickListener(this);

        mWebView = (WebView)findViewById(R.id.u_about_webview);
        mProgressBar = (ProgressBar)findViewById(R.id.u_about_progress);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // 不显示缩放按钮
        mWebView.getSettings().setBuiltInZoomControls(false);
        // 配置H5需要的相关信息
        String version = AppInfo.getVersionName();

        // Example: a version name of 2.1 gives the host followed by
        // /ulife/about?from=Android&version=2.1. The version is appended without URL encoding.
        mWebView.loadUrl(AppConfig.getTouchHost() + "/ulife/about?from=Android&version="+version);
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link inside this WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Reveals the page only once it has finished loading, so the progress bar shows
                // until then.
                mProgressBar.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
            }
        });


    }



    /***
     * js接口
     * **/
    private class JsObject {
        private Activity mActivity;

        public JsObject(Activity activity) {
            mActivity = activity;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only when no history is left does the key reach
        // the default handling, which closes the screen.
        if(keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()){
            mWebView.goBack();
            return true;//接返回键
        }else{
            return super.onKeyDown(keyCode, event);//默认点击逻辑
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.caction_back_holder:
                finish();
                break;
            case R.id.caction_title:
                countClick();
                break;
        }
    }

    private int mClickCount = 0;

    private Handler mHandler;
    // 3秒内连续点击标题 8 次及以上切换调试模式
    private void countClick(){
        Log.d(TAG, "mClickCount "+ mClickCount);
        // Created lazily on the UI thread, so mRunner runs on that thread.
        if (mHandler == null) mHandler = new Handler();
        if (mClickCount == 0){
            mHandler.postDelayed(mRunner, 3000);
        }
        mClickCount++;
    }

    private Runnable mRunner = new Runnable() {
        @Override
        public void run() {
            if (mClickCount >= 8){
                // 切换调试模式
                Log.setDebug(!Log.isDebug());
                Log.d(TAG, " isDebug " + Log.isDebug());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UAboutActivity.this, Log.isDebug()?"on":"off", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else{
                Log.d(TAG, " less than 5 ");
            }
            // The count is reset after every run whatever its value, so the next tap opens a new
            // window.
            mClickCount = 0;
        }
    };
}
