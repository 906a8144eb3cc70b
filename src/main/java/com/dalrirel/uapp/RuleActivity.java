/*
 * Shows a web page in a WebView under a custom action bar, loading the intent's target_url or,
 * when none is given, the rule page on the touch host. The left label shows the previous page's
 * title, or the settings string if none is passed. The back key steps through the WebView history
 * before leaving, tapping the back area finishes the activity, and tapping the title reloads the
 * starting URL.
 */
package com.dalrirel.uapp;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.utils.Util;

/**
 * U元规则
 */
public class RuleActivity extends Activity implements View.OnClickListener {

    // 获得节目传递过来的数据
    public static final String P_URL = "target_url";
    // 上一个页面的title
    public static final String P_PRE_PAGE_TITLE = "pre_home_url";

    private ActionBar actionBar;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private TextView actionbar_title, actionbar_left_title;
    private ImageView action_back;
    /**
     * Resolved once in onCreate and reused by the title tap, so a reload returns to the starting
     * page rather than the current one.
     */
    private String targetUrl;
    private View action_all_back;
    private TextView exitText;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_u_about);

        // Needs a theme with an action bar; otherwise getActionBar returns null and the calls
        // below throw.
        actionBar = getActionBar();

        { // 自定义actionbar
            // The custom view must be set first, because the caction_ views found below live in
            // its layout.
            actionBar.setCustomView(R.layout.custom_action_bar);
            actionBar.setDisplayShowCustomEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            action_back = (ImageView) findViewById(R.id.caction_back);
            action_back.setVisibility(View.VISIBLE);
            actionbar_left_title = (TextView) findViewById(R.id.caction_left_title);
            String prePageTitle = getIntent().getStringExtra(P_PRE_PAGE_TITLE);
            if (prePageTitle == null) {
                prePageTitle = Util.getString(this, R.string.settings);
            }
            actionbar_left_title.setText(prePageTitle);
            actionbar_left_title.setVisibility(View.VISIBLE);

            action_all_back = findViewById(R.id.caction_back_holder);
            action_all_back.setVisibility(View.VISIBLE);
            // The back area and the title share this activity's onClick, which tells them apart by
            // view id.
            action_all_back.setOnClickListener(this);
            actionbar_title = (TextView) findViewById(R.id.caction_title);
            actionbar_title.setText("U元规则-用户版");
            actionbar_title.setOnClickListener(this);
        }

        mWebView = (WebView) findViewById(R.id.u_about_webview);

        mProgressBar = (ProgressBar) findViewById(R.id.u_about_progress);

        mWebView.getSettings().setJavaScriptEnabled(true);
        // 不显示缩放控件
        mWebView.getSettings().setBuiltInZoomControls(false);

        targetUrl = getIntent().getStringExtra(P_URL);
        if (targetUrl == null) {
            // Default when no URL is passed: the host from AppConfig plus a fixed rule path.
            targetUrl = AppConfig.getTouchHost() + "/ulife/rule?from=uapp";
        }

        // With a WebViewClient set, links open inside this WebView instead of an outside browser.
        // Load errors show a short toast with the error description.
        mWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Toast.makeText(RuleActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Runs for each page that finishes, not only the first; after the first
                        // page the progress bar simply stays hidden.
                        mProgressBar.setVisibility(View.GONE);
                        mWebView.setVisibility(View.VISIBLE);
                        super.onPageFinished(view, url);

                    }

                });

        // Loaded after the client is set, so the first page already gets these callbacks.
        mWebView.loadUrl(targetUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = false;

        // Back with history goes back one page and consumes the key; any other key, or back with
        // no history, gets the default Activity handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.caction_back_holder:
                finish();
                break;
            case R.id.caction_title:
                // Reloads the starting URL, not the page currently shown.
                mWebView.loadUrl(targetUrl);
                break;
        }

    }

}
