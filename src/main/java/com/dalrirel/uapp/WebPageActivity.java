/*
 * Hosts the page named by the intent in a JavaScript-enabled WebView, with an action bar showing a
 * left title and the user's coin balance. onCreate stores the instance in a static field exposed
 * by getInstance, configures the WebView, registers JsObject as "UAPPJSBridge" so page script can
 * call refresh_balance, and loads the URL. Every in-page navigation is reloaded by the client with
 * a Referer header. The coin text is filled from Dalrirel.getUserInfo() in onCreate and again in
 * onStart. refresh_balance fetches user info and updates both the stored coin and the text.
 */
package com.dalrirel.uapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalrirel.helper.UActionBar;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.model.UserModel;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class WebPageActivity extends Activity implements
		View.OnClickListener {
	private final String TAG = "LotteryActivity";
	private UActionBar mUActionBar;
	private WebView mWebView;
	private String mUrl ="";
	private TextView mHCoinCountText;
	private ProgressBar mProgressBar;
	public static final String URL = "url";
	public static final String LEFT_TITLE = "left_title";
	private String mLeftTitle = "";
	// Holds the most recently created instance; getInstance returns it, or null before any
	// onCreate.
	private static Activity mLotteryActivity;

	public static Activity getInstance() {
		return mLotteryActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lottery);
		mLotteryActivity = this;
		mUActionBar = new UActionBar(this.getActionBar());
		mUActionBar.show(UActionBar.BACK);
		mUActionBar.getViewById(R.id.caction_back_holder).setOnClickListener(
				this);
		mUrl = getIntent().getStringExtra(URL);
		mLeftTitle = getIntent().getStringExtra(LEFT_TITLE);
		mUActionBar.setLeftTitle(mLeftTitle);
		mHCoinCountText = (TextView) mUActionBar
				.getViewById(R.id.caction_right_coin_count);
		mHCoinCountText.setVisibility(View.VISIBLE);
		// Concatenating with "" turns the numeric coin into display text.
		mHCoinCountText.setText(Dalrirel.getUserInfo().getCoin() + "");
		mUActionBar.getViewById(R.id.caction_right_u_coin).setVisibility(
				View.VISIBLE);
		mWebView = (WebView) findViewById(R.id.webview);
		mProgressBar = (ProgressBar) findViewById(R.id.lottery_progress);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// Page script reaches this object by the global name "UAPPJSBridge"; on newer platform
		// levels only @JavascriptInterface methods are callable.
		mWebView.addJavascriptInterface(new JsObject(this), "UAPPJSBridge");
		mWebView.setWebViewClient(new myWebViewClient());
		mWebView.loadUrl(mUrl);
	}

	private class myWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Map<String, String> extraHeaders = new HashMap<String, String>();
			extraHeaders.put("Referer", url);
			mWebView.loadUrl(url, extraHeaders);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Fires after every load, so the title follows in-page navigation.
			mUActionBar.setTitle(view.getTitle());
			mWebView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

	}

	private class JsObject {
		private Activity mActivity;

		public JsObject(Activity activity) {
			this.mActivity = activity;
		}

		@JavascriptInterface
		public void refresh_balance() {
			Log.d(TAG, " refresh ");
			UserModel.fetchUserInfo(new UtilVolley.JsonResponse() {

				@Override
				public void onSuccess(JSONObject response,
						JSONArray responseArray) {
					try {
						// Expects a response shaped like {"pay_user": {"balance": …}}; a balance
						// of 120 shows "120" and stores 120. A missing key or a non-integer
						// balance throws before setText, so the shown value is left unchanged.
						JSONObject mUserJson = response
								.getJSONObject("pay_user");
						Log.d("数据", response.toString());
						String coin = mUserJson.getString("balance");
						Dalrirel.setUserCoin(mUserJson.getInt("balance"));
						mHCoinCountText.setText(coin);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(VolleyError error) {

				}
			});
		}

	}

	// Only the back holder is given this listener, so any click here finishes the activity.
	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Refreshes from the stored user info each time the activity becomes visible, picking up
		// coins saved by refresh_balance.
		mHCoinCountText.setText(Dalrirel.getUserInfo().getCoin() + "");
	}
}
