/*
 * Displays a member's club card: name and VIP text come from intent extras, and a QR code is drawn
 * from the pay_checkout url that AccountsModel.getClubCard returns. After the first successful
 * load, a Handler moves the progress bar one step every 100 ms; once the bar is full, it requests
 * a fresh code and restarts the bar from zero. A failed request stops the ticking, shows a
 * placeholder image and offers a retry dialog. A successful retry goes through the first-load
 * callback again, which starts a new ticking cycle.
 */
package com.dalrirel.uapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalrirel.helper.QRCodeFactoryHelper;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.model.AccountsModel;
import com.dalrirel.ui.FontTextView;
import com.dalrirel.utils.DensityHelper;
import com.dalrirel.utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClubCardActivity extends Activity implements View.OnClickListener {

	/**
	 * Intent extra key for the top title text; when it is absent, the title falls back to a fixed
	 * default.
	 */
	public static final String P_BACK_TITLE="back_title";
	private ProgressBar mProgressBar;
	private TextView clubName;
	private FontTextView vipName;
	private View backBtn;
	private ImageView clubCodeImg;
	private Handler mHandler;
	private Runnable mRunner;
	/**
	 * Handles the first load and every dialog retry; unlike the refresh callback inside
	 * initHandler, its success also starts the countdown.
	 */
	private UtilVolley.JsonResponse mJsonResponse=new UtilVolley.JsonResponse() {
		@Override
		public void onSuccess(JSONObject response, JSONArray responseArray) {
			Log.d("clubCard...",response.toString());
			try {
				String url=response.getJSONObject("pay_checkout").getString("url");
				clubCodeImg.setImageBitmap(QRCodeFactoryHelper.Create2DCode(url, DensityHelper.dip2px(120), DensityHelper.dip2px(120)));
				// Skips starting the timer once the activity is finishing, so no runnable is
				// queued for a closing screen.
				if(!isFinishing())
					initHandler();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onError(VolleyError error) {
			clubCodeImg.setImageDrawable(getResources().getDrawable(R.drawable.calendar_red));
			// Parks the bar at 599, one short of the 600 maximum, while the error dialog is up.
			mProgressBar.setProgress(599); 
			// mHandler is still null when the first load fails, because initHandler has not run
			// yet.
			if(mHandler!=null)
				mHandler.removeCallbacks(mRunner);
			if(!isFinishing()){
				Dialog dialog=createDialog();
				dialog.show();
				dialog.setCanceledOnTouchOutside(false);
			}
		}
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_code_scan_pre);
		this.getActionBar().hide();
		clubName=(TextView)findViewById(R.id.club_code_member);
		vipName=(FontTextView)findViewById(R.id.club_member_vip_text);
		backBtn=findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		clubCodeImg=(ImageView)findViewById(R.id.club_code_img);
		mProgressBar=(ProgressBar)findViewById(R.id.progress_bar);
		// 600 ticks at 100 ms each give each code a life of roughly 60 seconds.
		mProgressBar.setMax(600);
		
		Intent data=getIntent();
		String userName=data.getStringExtra("username");
		String userVip=data.getStringExtra("uservip");
		String leftTitle=data.getStringExtra(P_BACK_TITLE);
		if(leftTitle==null){
			leftTitle="U元钱包";
		}
		TextView text=(TextView)findViewById(R.id.tv_top_title);
		text.setText(leftTitle);
		clubName.setText(Util.mSubString(userName, 12));
		vipName.setText(userVip);
		// The countdown starts from this request's success callback, not from onCreate.
		AccountsModel.getClubCard(mJsonResponse);
	}
	
	protected Dialog createDialog(){
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	     builder.setMessage("网络异常");
	     builder.setTitle("提示");
	     builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	            // Retry reuses mJsonResponse, so a success calls initHandler, which replaces
	            // mHandler with a fresh Handler and runner.
	            AccountsModel.getClubCard(mJsonResponse);
	         }
	     });
	     builder.setNegativeButton("取消",
	             new android.content.DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	         }
	     });
	     return builder.create();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		}
		
	}
	
	/**
	 * Each call builds a new Handler and a runner whose counter i starts at 0. The runner
	 * reschedules itself every 100 ms until onError or onDestroy removes it. Example: tick 600
	 * sets the bar to 600, and tick 601 requests a new code and resets both i and the bar to 0.
	 */
	public void initHandler(){
		mHandler=new Handler();
		mRunner =new Runnable() {
			int i=0;
			@Override
			public void run() {
				if(mProgressBar.getProgress()<600){
					i++;
					mProgressBar.setProgress(i); 
				}else{
					AccountsModel.getClubCard(new UtilVolley.JsonResponse() {
						@Override
						public void onSuccess(JSONObject response, JSONArray responseArray) {
							Log.d("clubCard...",response.toString());
							try {
								String url=response.getJSONObject("pay_checkout").getString("url");
								clubCodeImg.setImageBitmap(QRCodeFactoryHelper.Create2DCode(url, DensityHelper.dip2px(120), DensityHelper.dip2px(120)));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onError(VolleyError error) {
							clubCodeImg.setImageDrawable(getResources().getDrawable(R.drawable.calendar_red));
							mProgressBar.setProgress(599); 
							if(mHandler!=null)
								mHandler.removeCallbacks(mRunner);
							if(!isFinishing()){
								Dialog dialog=createDialog();
								dialog.show();
								dialog.setCanceledOnTouchOutside(false);
							}
						}
					});
					i=0;
					mProgressBar.setProgress(0); 
				}
				// This tick is queued before the refresh request answers, so a failing refresh
				// removes it in its onError.
				mHandler.postDelayed(mRunner, 100);
			}
		};
		mHandler.postDelayed(mRunner, 100);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the self-rescheduling runner so it no longer touches views after destroy.
		if(mHandler!=null)
			mHandler.removeCallbacks(mRunner);
	}

}
