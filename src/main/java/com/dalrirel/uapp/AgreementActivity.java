/*
 * Shows the user agreement page from the touch host in a WebView, under a custom action bar with a
 * back control. Links open inside the same WebView, and the hardware back key steps back through
 * its history before it falls through to closing the activity. A progress bar covers the page
 * until loading finishes, and load errors appear as a toast.
 */
package com.dalrirel.uapp;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrirel.uapp_contexhub_lib.AppConfig;

public class AgreementActivity extends Activity implements OnClickListener {
    private ActionBar actionBar;
    private ImageView action_back;
    private View action_all_back;
    private TextView exitText;
    private TextView actionbar_title, actionbar_left_title;
    private WebView mWebView;
    private ProgressBar mProgressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_u_about);

        actionBar = getActionBar();
        // The custom view must be set before the findViewById lookups below, because they look for
        // views inside this action bar layout.
        actionBar.setCustomView(R.layout.custom_action_bar);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        action_back = (ImageView) findViewById(R.id.caction_back);
        action_back.setVisibility(View.VISIBLE);
        actionbar_left_title = (TextView) findViewById(R.id.caction_left_title);
        // The left label and the centre title are fixed strings.
        actionbar_left_title.setText("设置");
        actionbar_left_title.setVisibility(View.VISIBLE);

        action_all_back = findViewById(R.id.caction_back_holder);
        action_all_back.setVisibility(View.VISIBLE);
        // The whole holder takes the click, not only the arrow image, and onClick finishes the
        // activity on it.
        action_all_back.setOnClickListener(this);

        actionbar_title = (TextView) findViewById(R.id.caction_title);
        actionbar_title.setText("用户协议");

        mWebView = (WebView) findViewById(R.id.u_about_webview);
        mProgressBar = (ProgressBar) findViewById(R.id.u_about_progress);
        // JavaScript is enabled so the page's scripts run.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.loadUrl(AppConfig.getTouchHost() + "/ulife/agreement?from=uapp");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps link navigation inside this
                // WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Toast.makeText(AgreementActivity.this, "Oh no! " + description,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished fires for every page that loads, and repeating these visibility
                // calls has no further effect.
                mProgressBar.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only when there is no history left does the
        // activity handle the key and close.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.caction_back_holder:
                this.finish();
                break;
            default:
                break;
        }
    }
}
