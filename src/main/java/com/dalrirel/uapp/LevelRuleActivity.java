/*
 * Shows a level-rule web page in a WebView under a custom action bar whose back area closes the
 * screen. onCreate builds the page URL from the intent's "rule" and "viplevel" extras. An
 * anonymous WebViewClient keeps link navigation inside the view and reports load errors as toasts.
 * When a page finishes, the client copies its title into the bar and swaps the progress bar for
 * the page. The back key walks the WebView history before it leaves the activity.
 */
package com.dalrirel.uapp;

import android.app.ActionBar;
import android.app.Activity;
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

public class LevelRuleActivity extends Activity implements View.OnClickListener {
    private ActionBar actionBar;
    private ImageView action_back;
    private TextView actionbar_left_title;
    private View action_all_back;
    private TextView actionbar_title;

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private TextView exitText;
    private static final String TAG = "UAboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_u_about);
        actionBar = getActionBar();
        actionBar.setCustomView(R.layout.custom_action_bar);
        actionBar.setDisplayShowCustomEnabled(true);

        // These flags and the ones below hide the default home, title and logo, so only the custom
        // action bar view shows.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        action_back = (ImageView) findViewById(R.id.caction_back);
        action_back.setVisibility(View.VISIBLE);
        actionbar_left_title = (TextView) findViewById(R.id.caction_left_title);
        actionbar_left_title.setText("个人中心");
        actionbar_left_title.setVisibility(View.VISIBLE);
        action_all_back = findViewById(R.id.caction_back_holder);
        action_all_back.setVisibility(View.VISIBLE);
        // Only this holder has a matching case in onClick. The title below is also registered, but
        // its clicks reach the default branch and do nothing.
        action_all_back.setOnClickListener(this);
        actionbar_title = (TextView) findViewById(R.id.caction_title);
        actionbar_title.setOnClickListener(this);
        mWebView = (WebView) findViewById(R.id.u_about_webview);
        mProgressBar = (ProgressBar) findViewById(R.id.u_about_progress);
        // 支持javascript
        mWebView.getSettings().setJavaScriptEnabled(true);
        // 不显示缩放工具
        mWebView.getSettings().setBuiltInZoomControls(false);
        String rule = getIntent().getStringExtra("rule");
        String level = getIntent().getStringExtra("viplevel");
        // Any rule other than "level" appends viplevel to the fragment. For example, viplevel "3"
        // loads .../ulife/rank#level_show3.
        if (rule.equals("level")) {
            mWebView.loadUrl(AppConfig.getTouchHost() + "/ulife/rank#level_show");
        } else {
            mWebView.loadUrl(AppConfig.getTouchHost() + "/ulife/rank#level_show" + level);
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // 重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
                view.loadUrl(url);

                // The URL has already been loaded here, so returning true tells the WebView the
                // navigation is handled and no external browser is opened.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                Toast.makeText(LevelRuleActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The bar title is set only here, after each load, so it follows navigation inside
                // the WebView.
                actionbar_title.setText(view.getTitle()); //网页加载完毕，设置标题名称
                mProgressBar.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first consumes web history. Only when canGoBack is false does the default handling
        // close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();// 返回前一个页面
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.caction_back_holder:
                finish();
                break;
            default:
                break;
        }
    }

}
