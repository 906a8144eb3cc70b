/*
 * A full-screen activity that shows a square QR code as wide as the display. With the "erweima"
 * extra, the given string is encoded once and tapping the image closes the activity. With
 * "viperweima", a Timer fetches a card URL through AccountsModel.getClubCard shortly after start
 * and then once a minute, and encodes it. The refresh button repeats that fetch on demand. Each
 * timer tick posts setImage to the UI thread, and onDestroy cancels the timer.
 */
package com.dalrirel.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.google.zxing.WriterException;
import com.dalrirel.helper.QRCodeFactoryHelper;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.model.AccountsModel;
import com.dalrirel.utils.AppInfo;
import com.dalrirel.utils.DensityHelper;
import com.dalrirel.utils.Util;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BigImage extends Activity implements View.OnClickListener {

	private ImageView imageView;
	private ImageView x_back;
	private ProgressBar progressBar;
	/**
	 * Only created in the "viperweima" case; it stays null otherwise.
	 */
	private Timer timer;
	private LinearLayout refresh_layout;
	private String vipCodeUrl;
	private int width;
	private ImageView refresh_image;
	private ProgressBar refresh_progress;
	private final String TAG = "BigImage";

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.big_image);
		imageView = (ImageView) findViewById(R.id.image);
		imageView.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		x_back = (ImageView) findViewById(R.id.x_back);
		x_back.setOnClickListener(this);

		refresh_layout = (LinearLayout) findViewById(R.id.refresh_layout);
		refresh_layout.setOnClickListener(this);
		refresh_image = (ImageView) findViewById(R.id.refresh_image);
		refresh_progress = (ProgressBar) findViewById(R.id.refresh_progress);
		// Used for both dimensions of the code, so the bitmap is a square of display width.
		width = DensityHelper.getDisplay().getWidth();
		if (getIntent().hasExtra("erweima")) {
			String url = getIntent().getStringExtra("erweima");
			try {
				imageView.setImageBitmap(QRCodeFactoryHelper.Create2DCode(url, width, width));
				// Replaces the activity listener set earlier, so a tap on the image finishes
				// directly.
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			} catch (WriterException e) {
				Log.i(TAG, "CATTCH");
				e.printStackTrace();
			}

		} else if (getIntent().hasExtra("viperweima")) {
			progressBar.setVisibility(View.VISIBLE);
			x_back.setVisibility(View.VISIBLE);
			refresh_layout.setVisibility(View.VISIBLE);
			timer = new Timer();
			// Timer threads cannot touch views, hence runOnUiThread. The first run is after 10 ms,
			// then every 60000 ms, one minute.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setImage();
						}
					});
				}
			}, 10, 60000);

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.x_back:
			finish();
			break;
			
		case R.id.refresh_layout:{
			// Taps that Util.isFastDoubleClick flags are ignored.
			if (Util.isFastDoubleClick()) {
				//do nothing 防止快速点击
			}else{
				// The refresh icon is swapped for a spinner; setImage's onSuccess swaps them back.
				refresh_image.setVisibility(View.GONE);
				refresh_progress.setVisibility(View.VISIBLE);
				Handler handler = new Handler();  
		        handler.postDelayed(new Runnable() {  
		            public void run() {  
		                setImage();  
		            }
		        }, 500);  
			}
			
			break;
		}
		}
	};

	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Hides the current code and shows progress until a reply arrives. On success, the new code
	 * and the refresh icon are shown again.
	 */
	private void setImage() {
		progressBar.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.INVISIBLE);
		AccountsModel.getClubCard(AppInfo.getVersionName(),
				new UtilVolley.JsonResponse() {

					@Override
					public void onSuccess(JSONObject response,
							JSONArray responseArray) {
						try {
							JSONObject jsonObject = response
									.getJSONObject("pay_checkout");
							// Kept in vipCodeUrl and encoded at the same square size as the first
							// code.
							vipCodeUrl = jsonObject.getString("url");
							imageView.setImageBitmap(QRCodeFactoryHelper.Create2DCode(vipCodeUrl,
									width, width));
							imageView.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.GONE);
							refresh_image.setVisibility(View.VISIBLE);
							refresh_progress.setVisibility(View.GONE);
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (WriterException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(VolleyError error) {

					}
				});
	}
}
