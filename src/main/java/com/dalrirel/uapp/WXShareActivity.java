/*
 * Shares a web page link to WeChat as soon as the activity starts, using the title, description,
 * URL, image path and share type from the launching intent. onCreate stores the intent, then
 * regToWX checks that the WeChat app is installed and supports the API. If it is not, a dialog
 * whose only button finishes the activity is shown; otherwise the key is registered and sendToWX
 * builds the message, gets a thumbnail, sends and finishes. The intent's extras also stay in a
 * static Bundle, readable through getArgument until clearArgument resets it.
 */
package com.dalrirel.uapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.android.volley.VolleyError;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.utils.Util;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

public class WXShareActivity extends Activity {
	private final String TAG = WXShareActivity.class.getSimpleName();
	
	/**
	 * Intent extra key whose value selects the WeChat scene in sendToWX.
	 */
	public static final String P_SHARE_TYPE ="share_type";
	public static final String P_NEED_EVENT ="need_trigger_event";
	
	private IWXAPI api;
	/**
	 * Both fields are static, so every launch overwrites the values left by the previous one.
	 */
	private static Bundle argument = null;
	private static Intent mIntent =null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wxshare);
		// Must be assigned before regToWX and setArgument, since both read the intent through this
		// static field.
		mIntent=getIntent();
		regToWX();
		setArgument();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.wxshare, menu);
		return true;
	}
	
	/**
	 * Reads the static intent, so it only works after onCreate has assigned mIntent.
	 */
	private static void setArgument(){
		argument = mIntent.getExtras();
	}
	
	/**
	 * Returns the extras of the most recent launch, or null before any onCreate or after
	 * clearArgument.
	 */
	public static Bundle getArgument(){
		return  argument;
	}
	
	public static void clearArgument(){
		argument =null;
	}
	
	private void regToWX(){
		// This first instance serves only for the install and API-support check.
		api = WXAPIFactory.createWXAPI(this, AppConfig.getWXAppKey());
		
		// Either a missing app or an unsupported API leads to the dialog, and nothing is sent on
		// this path.
		if(!api.isWXAppInstalled()||!api.isWXAppSupportAPI()){
			Log.d(TAG,"提醒微信安装" );
			AlertDialog dlg = new AlertDialog.Builder(this)
			.setMessage(Util.getString(this, R.string.share_wechat_download_tip))
			.setTitle("提示")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.create();
			dlg.show();
		}else {
			// A second instance replaces the first and is registered under the same key before any
			// request is made.
			api = WXAPIFactory.createWXAPI(this, AppConfig.getWXAppKey(), true);
			api.registerApp(AppConfig.getWXAppKey());
			String title =mIntent.getStringExtra("title");
			String desc =mIntent.getStringExtra("description");
	        String url =mIntent.getStringExtra("url");
	        String imagePath = mIntent.getStringExtra("image_path");
	        String shareType = mIntent.getStringExtra(P_SHARE_TYPE);
			sendToWX(title, desc, url, imagePath,shareType);
		}
	}
	private void sendToWX(String title,String desc, String url,String imagePath,final String shareType){
		Log.d(TAG, " title "+title+ " desc "+desc+ " url"+url + " imagePath "+imagePath+" to"+ shareType);
		final WXWebpageObject webpage = new WXWebpageObject();
		 webpage.webpageUrl = url;
		 final WXMediaMessage msg = new WXMediaMessage(webpage);
		 msg.title = title;
		 msg.description = desc;
		// Values not starting with "http" are loaded synchronously as asset file names; a value
		// such as "https…" or "http…" is downloaded through Volley instead.
		if(!imagePath.startsWith("http")){
			 msg.thumbData =  Util.bmpToByteArray(Util.getImageFromAssetsFile(this,imagePath), true);
			 SendMessageToWX.Req req = new SendMessageToWX.Req();
			 req.transaction =buildTransaction("webpage");
			 req.message = msg;
			 // A shareType equal to the compared literal sends to a chat session; any other value
			 // posts to the timeline.
			 req.scene =shareType.equals("微信")?SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline; 
			api.sendReq(req);
			// The activity closes right after handing the request to the SDK.
			finish();
		}else {
	         try {
	        	// The download is asynchronous; msg and shareType are final so the callback can
	        	// capture them and build the same request there.
	        	BaseApplication.getUtilVolley().loadBitmap(imagePath,new UtilVolley.onHttpResponseBitmap() {
					
					@Override
					public void success(Bitmap response) {
						 msg.thumbData =  Util.bmpToByteArray(response, true);
						 SendMessageToWX.Req req = new SendMessageToWX.Req();
						 req.transaction =buildTransaction("webpage");
						 req.message = msg;
						 req.scene =shareType.equals("微信")?SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline; 
						api.sendReq(req);
						finish();
					}
					
					@Override
					public void fial(VolleyError error) {
						finish();

					}
				});
         } catch (Exception e) {  
              e.printStackTrace();
         }  
		}
	}
	
	 /**
	  * The transaction id is the type followed by the millisecond clock, so type "webpage" at 1234
	  * ms gives "webpage1234"; a null type gives the digits alone.
	  */
	 private String buildTransaction(String type){  
	    return (type == null)?String.valueOf(System.currentTimeMillis()):type+System.currentTimeMillis();  
	 }
}
