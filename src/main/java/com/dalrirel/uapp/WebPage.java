/*
 * Shows one URL from the launching intent in a WebView under a custom action bar. onCreate reads
 * the previous-page title and URL extras, using empty strings when they are missing. It then wires
 * the back holder to finish, enables JavaScript and loads the URL. The progress bar stays visible
 * until onPageFinished, which hides it, reveals the WebView and copies the page's title into the
 * action bar. The hardware back key steps back through WebView history first and only leaves the
 * activity once no history remains.
 */
package com.dalrirel.uapp;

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

import com.dalrirel.helper.UActionBar;

public class WebPage extends Activity implements View.OnClickListener {
	/**
	 * Intent extra keys callers use for the back-button caption and the page to load.
	 */
	public final static String P_TITLE ="page_title";
	public final static String P_PRE_PAGE_TITLE="back_page_title";
	public final static String P_URL ="page_url";

	private ActionBar actionBar;
	private ImageView action_back;
	private TextView  actionbar_title,actionbar_left_title;
	private View action_all_back;
	private TextView exitText;
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private UActionBar mUActionBar;
	private String targetUrl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_page);
		 mUActionBar = new UActionBar(getActionBar());
		 action_back = (ImageView)mUActionBar.getView(UActionBar.BACK);
		 action_back.setVisibility(View.VISIBLE);
		 actionbar_left_title = (TextView) mUActionBar.getView(UActionBar.LEFT_TITLE);
		 String backTitle =getIntent().getStringExtra(P_PRE_PAGE_TITLE);
		 // A missing extra becomes an empty caption rather than null.
		 backTitle = backTitle==null?"":backTitle;
		 actionbar_left_title.setText(backTitle);
		 actionbar_left_title.setVisibility(View.VISIBLE);
		 action_all_back = mUActionBar.getView(UActionBar.BACK_HOLDER);
		 action_all_back.setVisibility(View.VISIBLE);
		 action_all_back.setOnClickListener(this);
		 actionbar_title = (TextView)mUActionBar.getView(UActionBar.TITLE);
		 // The title stays blank until the first page finishes loading.
		 actionbar_title.setText("");
		 // onClick acts only on R.id.caction_back_holder; clicks from any other view fall through
		 // the switch.
		 actionbar_title.setOnClickListener(this);
		 mWebView = (WebView) findViewById(R.id.common_web_view);
		 mProgressBar = (ProgressBar)findViewById(R.id.web_view_progress);
		 mWebView.getSettings().setJavaScriptEnabled(true);
		 mWebView.getSettings().setBuiltInZoomControls(false);
		 targetUrl =getIntent().getStringExtra(P_URL);
		 // Without the extra an empty URL is loaded.
		 targetUrl = targetUrl==null?"":targetUrl;
	     mWebView.setWebViewClient(new WebViewClient() {  
	         // Load errors are swallowed without any change to the UI.
	         @Override  
	         public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {  
	         }  
	         @Override
	         public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        	 super.onPageStarted(view, url, favicon);
	         }
	         @Override
	         public void onPageFinished(WebView view, String url) {
	        	 // Runs after every finished load, including back navigations, so the action-bar
	        	 // title follows the current page.
	        	 mProgressBar.setVisibility(View.GONE);
	        	 mWebView.setVisibility(View.VISIBLE);
	        	 mUActionBar.setTitle(view.getTitle());
	        	 super.onPageFinished(view, url);
	         }
	     });
	     mWebView.loadUrl(targetUrl);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key so the activity is not finished while history remains.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {  
			mWebView.goBack(); // goBack()表示返回WebView的上一页面   
            return true;  
        }  
        return super.onKeyDown(keyCode, event);  
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.caction_back_holder:
			finish();
			break;
		}
	}
	

}
