/*
 * Shows a help web page inside a custom action bar. onCreate reads an optional left-title extra,
 * makes the back holder finish the activity, and loads the help path under the host from
 * AppConfig. Links open in the same WebView through its client. The back key first steps back
 * through the WebView's history and only then falls back to normal activity back handling.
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

public class UHelpActivity extends Activity implements View.OnClickListener {

	private WebView mWebView;
	private ProgressBar mProgressBar;

	private ActionBar actionBar;
	private ImageView action_back;
	private TextView exitText;
	private TextView actionbar_title;
	private TextView actionbar_left_title;

	private View action_all_back;

	/**
	 * Intent extra key for the text shown beside the back arrow; when the extra is absent,
	 * onCreate uses a fixed default title instead.
	 */
	public static final String P_LEFT_TITLE = "p_left_title";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_u_help);

		String leftTitle;
		if (getIntent().getStringExtra(P_LEFT_TITLE) == null) {
			leftTitle = "设置";
		} else {
			leftTitle = getIntent().getStringExtra(P_LEFT_TITLE);
		}

		actionBar = getActionBar();
		// The caction_* lookups below come after setCustomView, which inflates the custom bar into
		// the window that findViewById searches.
		actionBar.setCustomView(R.layout.custom_action_bar);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		action_back = (ImageView) findViewById(R.id.caction_back);
		action_back.setVisibility(View.VISIBLE);

		actionbar_left_title = (TextView) findViewById(R.id.caction_left_title);
		actionbar_left_title.setText(leftTitle);
		actionbar_left_title.setVisibility(View.VISIBLE);
		action_all_back = findViewById(R.id.caction_back_holder);
		action_all_back.setVisibility(View.VISIBLE);
		// Only the holder view gets the click listener, and onClick matches it by id to finish the
		// activity.
		action_all_back.setOnClickListener(this);

		actionbar_title = (TextView) findViewById(R.id.caction_title);
		actionbar_title.setText("帮助");

		mWebView = (WebView) findViewById(R.id.u_help_webview);
		mProgressBar = (ProgressBar) findViewById(R.id.u_help_progress);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(false);

		// loadUrl only starts the request, so the client set just below is already in place when
		// its callbacks run on this thread.
		mWebView.loadUrl(AppConfig.getTouchHost() + "/ulife/help");
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading every URL in this same view and returning true keeps navigation inside
				// the activity instead of handing links to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(UHelpActivity.this, "Oh no! " + description,
						Toast.LENGTH_SHORT).show();
			};

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The progress bar is hidden only here, so it stays on screen until a page
				// finishes and the WebView is revealed at the same time.
				mProgressBar.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);
			}

		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// If there is history, back goes to the previous page and the key is consumed. Otherwise
		// the activity handles the key as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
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
