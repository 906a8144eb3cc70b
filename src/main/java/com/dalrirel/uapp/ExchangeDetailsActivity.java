/*
 * Shows one web page of the exchange mall in a WebView, choosing the address from the
 * "change_value" intent extra and, for the goods cases, from the "umallList" and "id" extras. The
 * page talks back through the "UAPPJSBridge" object: it can open the voucher screen, ask for a
 * fresh coin balance, or close this screen. The coin count in the action bar is first filled from
 * the cached user info in Dalrirel. It is refreshed from the server in onResume and on the page's
 * request. myWebViewClient sends every link back through loadUrl with extra headers and switches
 * between the progress bar and the WebView as pages start and finish.
 */
package com.dalrirel.uapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalrirel.helper.UActionBar;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.model.AccountsModel;
import com.dalrirel.uapp.model.UserModel;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.uapp_mvp.models.UMall;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that hosts the WebView; JavaScript is turned on and a Java object is exposed to page
 * scripts, which is why both lint warnings are suppressed.
 */
@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class ExchangeDetailsActivity extends Activity implements View.OnClickListener{
	private final String TAG = "ExchangeActivity";
	private UActionBar mUActionBar;
	private ProgressBar progressBar;
	private WebView mWebView;
	private String value;
	private TextView mHCoinCountText;
	private TextView mBarLeftTitle;
	// Replaced in onCreate by the "umallList" extra; the goods, goods200 and goods300 branches
	// read entries 0, 1 and 2, so the list needs as many entries as the highest one used.
	private ArrayList<UMall> uMallList = new ArrayList<UMall>();
	private String id;
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_exchange);
	        mUActionBar = new UActionBar(findViewById(R.id.header_view));
			mUActionBar.setTitle(Util.getString(ExchangeDetailsActivity.this, R.string.tab_exchange));
			mHCoinCountText = (TextView) mUActionBar.getViewById(R.id.caction_right_coin_count);
			mHCoinCountText.setVisibility(View.VISIBLE);
			mHCoinCountText.setText("" + Dalrirel.getUserInfo().getCoin());
			mUActionBar.getViewById(R.id.caction_right_u_coin).setVisibility(View.VISIBLE);
			mBarLeftTitle  = (TextView) mUActionBar.getViewById(R.id.caction_left_title);
			mUActionBar.getViewById(R.id.caction_back_holder).setOnClickListener(this);
	        mWebView = (WebView)findViewById(R.id.webView);
	        progressBar = (ProgressBar)findViewById(R.id.progress);
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);//允许使用JS
			webSettings.setAllowFileAccess(false); // 不允许访问文件数据
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JavaScript打开新窗口
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); //不加载缓存内容
			webSettings.setDomStorageEnabled(true); // 开启 DOM storage API 功能
			webSettings.setDatabaseEnabled(true); //开启 database storage API 功能
			// Added before any loadUrl, so scripts on the first page can already reach the
			// JsObject methods under this name.
			mWebView.addJavascriptInterface(new JsObject(this), "UAPPJSBridge");
			
			// "change_value" is required: both onCreate and onPageStarted call equals on it
			// without a null check.
			value = getIntent().getStringExtra("change_value");
			uMallList = (ArrayList<UMall>) getIntent().getSerializableExtra("umallList");
			id = getIntent().getStringExtra("id");
			// A value matching none of the branches loads nothing, and the WebView stays as the
			// layout left it.
			if(value.equals("voucher")){
				mWebView.loadUrl(AppConfig.getTouchHost() + "/deals?"+AccountsModel.getVoucherWebParams("ulife_app",Dalrirel.getCity()));
					mWebView.loadUrl(AppConfig.getTouchHost() + "/deals?"+AccountsModel.getVoucherWebParams("ulife_app",Dalrirel.getCity()));
			}else if(value.equals("goods")){
				// For example, with value "goods" and entry 0 having mall id 7, the address ends
				// in "/products?title=<name>&where[mall_id]=7&from=ulife_app".
				String title = uMallList.get(0).getName();
			    int mallID = uMallList.get(0).getMallid();
				Log.i(TAG, "title:"+title+" mallID:" + mallID);
				mWebView.loadUrl(AppConfig.getTouchHost() +"/products?title="+title+"&where[mall_id]=" + mallID+"&from=ulife_app");
				mWebView.loadUrl(AppConfig.getTouchHost() +"/products?title="+title+"&where[mall_id]=" + mallID+"&from=ulife_app");
			}else if(value.equals("goods200")){
				String title = uMallList.get(1).getName();
				int mallID = uMallList.get(1).getMallid();
				mWebView.loadUrl(AppConfig.getTouchHost() +"/products?title="+title+"&where[mall_id]=" + mallID+"&from=ulife_app");
				mWebView.loadUrl(AppConfig.getTouchHost() +"/products?title="+title+"&where[mall_id]=" + mallID+"&from=ulife_app");
			}else if(value.equals("goods300")){
				String title = uMallList.get(2).getName();
				int mallID = uMallList.get(2).getMallid();
				mWebView.loadUrl(AppConfig.getTouchHost() +"/products?title="+title+"&where[mall_id]=" + mallID+"&from=ulife_app");
				mWebView.loadUrl(AppConfig.getTouchHost() +"/products?title="+title+"&where[mall_id]=" + mallID+"&from=ulife_app");
			}else if(value.equals("goods_all")){
				mWebView.loadUrl(AppConfig.getTouchHost() +"/products?"+AccountsModel.getAllGoodsWebParams("60","优众商品","ulife_app",Dalrirel.getCity()));
				mWebView.loadUrl(AppConfig.getTouchHost() +"/products?"+AccountsModel.getAllGoodsWebParams("60","优众商品","ulife_app",Dalrirel.getCity()));
			}else if(value.equals("one_good")){
				// Uri.encode keeps the whole id inside one path segment, so characters such as "/"
				// or "?" in it cannot change the route.
				mWebView.loadUrl(AppConfig.getTouchHost() +"/products/"+Uri.encode(id)+"?from=ulife_app");
				mWebView.loadUrl(AppConfig.getTouchHost() +"/products/"+Uri.encode(id)+"?from=ulife_app");
			}else if(value.equals("shuoming")){
				mWebView.loadUrl(AppConfig.getTouchHost() +"/ulife/rule?from=uapp");
				mWebView.loadUrl(AppConfig.getTouchHost() +"/ulife/rule?from=uapp");
			}else if(value.equals("guaguale")){
				// The lottery list is the only page served from the lottery host rather than the
				// touch host.
				mWebView.loadUrl(AppConfig.getLotteryHost() +"/ulife/list");
				mWebView.loadUrl(AppConfig.getLotteryHost() +"/ulife/list");
			}
			mWebView.setWebViewClient(new myWebViewClient());
			mWebView.setWebChromeClient(new WebChromeClient());
			mWebView.copyBackForwardList();
			
	    }
	 
	 @Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, " onStart "   );
		 // Runs each time the screen becomes visible again, for example after returning from
		 // VoucherActivity, showing the cached balance before onResume fetches the server's value.
		 mHCoinCountText.setText("" + Dalrirel.getUserInfo().getCoin());
	}
	 
	 
	 
	 @Override
		protected void onResume() {
			super.onResume();
			mHCoinCountText.setText("" + Dalrirel.getUserInfo().getCoin());
			// On success the server's "pay_user.balance" is stored in Dalrirel first and the label
			// is then redrawn from that cache. On error nothing changes, so the cached value stays
			// on screen.
			UserModel.fetchUserInfo(new UtilVolley.JsonResponse() {
				@Override
				public void onSuccess(JSONObject response, JSONArray responseArray) {
					Log.d(TAG, "更新用户数据成功");
					try {
						JSONObject jsonObject=response.getJSONObject("pay_user");
						Dalrirel.setUserCoin(jsonObject.getInt("balance"));
						mHCoinCountText.setText("" + Dalrirel.getUserInfo().getCoin());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onError(VolleyError error) {}
			});
		}
	 
	
	private class myWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Map<String, String> extraHeaders = new HashMap<>();
			extraHeaders.put("Referer", url);
			extraHeaders.put("Referer__", url);
			mWebView.loadUrl(url, extraHeaders);
            return true;
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG , " PageStart show");
			mUActionBar.show(UActionBar.BACK);
			mUActionBar.setTitle("选择商品");
			mBarLeftTitle.setVisibility(View.VISIBLE);
			mBarLeftTitle.setText(Util.getString(ExchangeDetailsActivity.this, R.string.tab_exchange));
			if(value.equals("one_good")){
				progressBar.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);
			}else if(value.equals("goods")){
				progressBar.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);
			
			}else if(value.equals("shuoming")){
				mUActionBar.setTitle("U元使用说明");
				progressBar.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);
			}else if(value.equals("guaguale")){
				mUActionBar.setTitle("U元刮刮乐");
				progressBar.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);
			}else{
				progressBar.setVisibility(View.VISIBLE);
			}
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs for every value, so whichever branch onPageStarted took, the page ends up
			// visible and the spinner hidden.
			mWebView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			Log.i(TAG, "ONPAGEFINISH......");
			super.onPageFinished(view, url);
		}
	}
	
	// Only the methods marked @JavascriptInterface are callable from page scripts; the WebView
	// invokes them on its own background thread, not the UI thread.
	private class JsObject {
		private Activity mActivity;

		public JsObject(Activity activity) {
			mActivity = activity;
		}
		// 兑换选择后跳转提现页面
		@JavascriptInterface
		public void goto_ticket_page(){
			Log.d(TAG,"changePage");
			
			// Starts VoucherActivity on top of this one, so going back from it returns here and
			// onStart redraws the coin count.
			Intent intent=new Intent(mActivity,VoucherActivity.class);
			intent.putExtra("from_activity", "兑换商城");
			startActivity(intent);
		}

		@JavascriptInterface
		public void refresh_balance(){
			Log.d(TAG , " refresh ");
			UserModel.fetchUserInfo(new UtilVolley.JsonResponse() {
				@Override
				public void onSuccess(JSONObject response, JSONArray responseArray) {
					try{
						// The label shows the balance string exactly as the server sent it, and
						// only then is the int cached. If getInt throws, the label is already
						// updated but Dalrirel keeps the old coin value.
						final JSONObject jsonObject=response.getJSONObject("pay_user");
						Log.d("数据", response.toString());
						String balance = jsonObject.getString("balance");
						mHCoinCountText.setText(balance);
						Dalrirel.setUserCoin(jsonObject.getInt("balance"));
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
				@Override
				public void onError(VolleyError error) {}
			});
		}
		// 跳转商城页面
		@JavascriptInterface
		public void goto_ushop_page(){
			Log.d(TAG , " finish ");
			// Closes this screen and returns to whichever activity started it.
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Finishes outright instead of stepping back through the WebView history, so one press
		// leaves even after several in-page links.
		finish();
	}
	
	 @Override
		public void onClick(View v) {
			Log.d(TAG, " action item is clicked at ExchangeActivity");
			// Only the back holder acts; the share id only logs.
			switch (v.getId()) {
				case R.id.caction_back_holder:
					finish();
					break;
					case R.id.caction_share:
						Log.d(TAG, " Help is clicked at ExchangeActivity");
						break;
			}
		}

	
}
