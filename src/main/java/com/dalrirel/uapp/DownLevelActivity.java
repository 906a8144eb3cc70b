/*
 * Shows the level rules page in a WebView under a custom action bar. onCreate fills the bar's back
 * control and titles, then loads the touch host's /ulife/rule#rule4 page with JavaScript on. A
 * WebViewClient keeps link navigation inside the view, shows errors as toasts and swaps the
 * progress bar for the page once loading finishes. The hardware back key steps back through the
 * WebView history first, and the back control in the bar finishes the activity.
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

public class DownLevelActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = "UAboutActivity";
	
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private ActionBar actionBar;
	private View action_all_back;
	private ImageView action_back;
	private TextView actionbar_left_title;
	private TextView actionbar_title;
	private TextView exitText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_u_about);
		actionBar = getActionBar();
		// The custom layout supplies the caction_* views looked up below, so it has to be set
		// before those findViewById calls.
		actionBar.setCustomView(R.layout.custom_action_bar);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		action_back  = (ImageView) findViewById(R.id.caction_back);
		action_back.setVisibility(View.VISIBLE);
		actionbar_left_title = (TextView) findViewById(R.id.caction_left_title);
		actionbar_left_title.setText("个人中心");
		actionbar_left_title.setVisibility(View.VISIBLE);
		action_all_back = findViewById(R.id.caction_back_holder);
		action_all_back.setVisibility(View.VISIBLE);
		action_all_back.setOnClickListener(this);
		actionbar_title  = (TextView) findViewById(R.id.caction_title);
		actionbar_title.setText("等级详细规则");
		actionbar_title.setOnClickListener(this);

		
		mWebView =  (WebView) findViewById(R.id.u_about_webview);
		mProgressBar = (ProgressBar) findViewById(R.id.u_about_progress);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.loadUrl(AppConfig.getTouchHost()+"/ulife/rule#rule4");
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links load in this same WebView rather than being handed to another app, and
				// returning true marks the URL as handled.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(DownLevelActivity.this, "Oh no! " + description,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The progress bar is hidden and the page shown after each finished load,
				// including loads started by tapped links.
				mProgressBar.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back goes to the previous page while history exists. Only then does the default handling
	    // close the activity.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
	    	mWebView.goBack();
	        return true;
	    }
	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior (probably exit the activity)
	    return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onClick(View v) {
		// The title view also has this listener, but it has no case, so tapping it does nothing.
		switch (v.getId()) {
		
		case R.id.caction_back_holder:
			DownLevelActivity.this.finish();
			break;

	
			
		}
	}

}
