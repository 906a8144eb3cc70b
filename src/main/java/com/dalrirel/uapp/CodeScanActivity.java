/*
 * Runs a camera QR scanner and acts on the decoded text. Each onResume adds a centered
 * ViewfinderView overlay and opens the camera through CameraManager, either at once or 500 ms
 * after the surface is created. The CaptureActivityHandler it creates decodes frames and calls
 * handleDecode. Text matching the sign-in pattern yields a UUID, major and minor, which are sent
 * with the current location as a beacon_in event through SensorPipline; the returned payloads are
 * shown by TaskShower. onPause stops decoding and closes the camera, and onStop removes the
 * overlay so the next onResume does not stack another.
 */
package com.dalrirel.uapp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.amap.api.location.AMapLocation;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.dalrirel.helper.TaskShower;
import com.dalrirel.location.GPSHelper;
import com.dalrirel.uapp_contexhub_lib.CompletionHandler;
import com.dalrirel.uapp_contexhub_lib.Event;
import com.dalrirel.uapp_contexhub_lib.EventDao;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.uapp_contexhub_lib.SensorPipline;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;
import com.dalrirel.view.ViewfinderView;
import com.dalrirel.zxing.camera.CameraManager;
import com.dalrirel.zxing.decoding.CaptureActivityHandler;
import com.dalrirel.zxing.decoding.InactivityTimer;

import java.io.IOException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CodeScanActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Shared with CodeScanResultActivity, which reads RESULT; both fields are overwritten on each
	 * decode that comes with a bitmap.
	 */
	public static Result RESULT = null;
	public static Bitmap BARCODE = null;
	public static final String OK = "ok";

	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private boolean isVibrate;
	private static final long VIBRATE_DURATION = 200L;
	/**
	 * Screen density taken in onCreate, used to turn the dp bounds of the close tap area into
	 * pixels.
	 */
	private static float density;

	private String TAG = CodeScanActivity.class.getSimpleName();

	private int mDelayCloseTime = 2000;
	/**
	 * Becomes true only after the camera opens, and it gates both the close tap area and the
	 * finish after an error alert, so before the camera opens neither path closes the screen.
	 */
	private boolean mCanClose = false;
	private RelativeLayout mViewFinderHolder;

	private SurfaceView surfaceView;

	private View mloadingHolder;
	/** Opens the camera after the surface appears; onPause drops an open still waiting. */
	private Handler mHandler = new Handler();

	private Runnable mRunner = new Runnable() {

		@Override
		public void run() {
			viewfinderView = new ViewfinderView(CodeScanActivity.this, null);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			viewfinderView.setLayoutParams(layoutParams);
			mViewFinderHolder.addView(viewfinderView);
			CameraManager.init(getApplication());
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			if (hasSurface) {
				initCamera(surfaceHolder);
			} else {
				surfaceHolder.addCallback(CodeScanActivity.this);
			}
			decodeFormats = null;
			characterSet = null;

			isVibrate = true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.saomiao);
		this.getActionBar().hide();
		surfaceView = (SurfaceView) findViewById(R.id.surfave_view);
		mViewFinderHolder = (RelativeLayout) findViewById(R.id.viewfinder_holder);
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);

		density = getResources().getDisplayMetrics().density;
		mloadingHolder = findViewById(R.id.loading_holder);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 保证识别区域正中间
		viewfinderView = new ViewfinderView(this, null);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		viewfinderView.setLayoutParams(layoutParams);
		mViewFinderHolder.addView(viewfinderView);
		CameraManager.init(getApplication());
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// With a live surface the camera opens at once; otherwise surfaceCreated opens it later
		// through mHandler.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(CodeScanActivity.this);
		}
		decodeFormats = null;
		characterSet = null;

		isVibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			// Stops decoding and drops the handler so the next initCamera builds a fresh one.
			handler.quitSynchronously();
			handler = null;
		}
		// onResume opens the camera again
		mHandler.removeCallbacksAndMessages(null);
		if (CameraManager.get() != null) {
			CameraManager.get().closeDriver();
		}
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		// hasSurface is set before the delayed open, so repeated callbacks queue only one open.
		if (!hasSurface) {
			hasSurface = true;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					initCamera(holder);
				}
			}, 500);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so the next onResume waits for surfaceCreated instead of opening the camera
		// without a surface.
		hasSurface = false;
	}

	/**
	 * Opens the camera driver and, on success, creates the decode handler if none exists. If
	 * openDriver throws an IOException or RuntimeException, the method returns early: handler
	 * stays null and mCanClose is unchanged, so no decoding starts.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
		mCanClose = true;
	}

	public Handler getHandler() {
		return handler;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	/**
	 * Called for each decode, but only a decode that comes with a bitmap is stored and processed.
	 * Carriage returns are stripped before parsing, and the loading view is shown while the result
	 * is handled.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode) {
		inactivityTimer.onActivity();
		playVibrate();
		boolean hasBarcode = (barcode != null);
		PreferenceManager.getDefaultSharedPreferences(this);

		if (hasBarcode) {
			this.RESULT = rawResult;
			this.BARCODE = barcode;

			CharSequence text = RESULT.getText().replace("\r", "");
			mloadingHolder.setVisibility(View.VISIBLE);

			handleResult(text.toString());
		}
	}

	private void playVibrate() {
		if (isVibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			float y = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float x = event.getX();
			float y = event.getY();
			// Closes on a tap released near the top-right corner: x within 50 dp of the display's
			// right edge and y between 20 and 100 dp. Example: at density 2 on a 1080 px wide
			// display, x must lie in (980, 1080) and y in (40, 200).
			if (x > this.getWindowManager().getDefaultDisplay().getWidth()
					- 50 * density
					&& x < this.getWindowManager().getDefaultDisplay()
							.getWidth()
					&& y > 20 * density
					&& y < 100 * density && mCanClose) {
				this.finish();
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Checks the payment pattern first, then the sign-in pattern; if neither matches, the
	 * unreadable-code alert is shown. Each field value comes from getValue over the whole text, so
	 * for ...Major=100&Minor=7 the major is 100. A numeric field beyond the int range makes
	 * parseInt throw, and the catch turns that into the same alert. Null or empty text is only
	 * logged.
	 */
	private void handleResult(String result) {
		if (result != null && !result.isEmpty()) {
            try {
                String consumePattern = "ihaveu.com/pay\\?id=\\d+\\s*&\\s*resource=order\\s*&\\s*token=\\w+\\s*";

                String signInPattern = "touch.example/ulife/uapp_download\\?UUID=\\w+-\\w+-\\w+-\\w+-\\w+&Major=\\d+&Minor=\\d+";
                String idPattern = "id=\\d+";
                String tokenPattern = "token=\\w+";

                String UUIDPattern = "UUID=\\w+-\\w+-\\w+-\\w+-\\w+";
                String MajorPattern = "Major=\\d+";
                String MinorPattern = "Minor=\\d+";

                // getValue returns an empty string when nothing matches, so a non-empty value
                // means the pattern was found.
                if (!getValue(result, consumePattern).isEmpty()) {
                    // Payment codes are only parsed here, nothing else is done with them
                    int id = Integer.parseInt(getValue(result, idPattern));
                    String token = getValue(result, tokenPattern);
                } else {
                    if (!getValue(result, signInPattern).isEmpty()) {
                        String UUID = getValue(result, UUIDPattern);
                        int major = Integer.parseInt(getValue(result, MajorPattern));
                        int minor = Integer.parseInt(getValue(result, MinorPattern));

                        // 点亮，发送给服务器。
                        triggerSignIn(UUID,major,minor);
                    } else {
                        // 不能识别的二维码
                        handleError();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                handleError();
            }
		} else {
			Log.e(TAG, " result format error");
		}
	}

	/**
	 * Sends a beacon_in event built from the scanned UUID, major and minor, the current location's
	 * altitude, speed, latitude, longitude and time, and the device and user ids.
	 */
	private void triggerSignIn(String uuid,int major,int minor) {
        AMapLocation location = GPSHelper.getLocation(this);
        String locatedAt = Util.minsecToDate(location.getTime());

        Log.d(TAG," location :" + location.getSpeed() + " la "+location.getLatitude()+" lo"+location.getLongitude());

        // beacon触发
        EventDao beaconInDao = EventDao.createBeaconEvent(
                "beacon_in",
                "" + location.getAltitude(),
                0,
                location.getSpeed(),
                Dalrirel.getDeviceId(this),
                0,
                uuid,
                major,
                minor,
                location.getLatitude(),
                location.getLongitude(),
                locatedAt,
                Dalrirel.getUserId());

        Event event = new Event(beaconInDao);
        SensorPipline.instance.triggerEvent(event, new CompletionHandler() {
            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {
                // Treats the reply as failed when error is set, payloads is missing, or payloads
                // is empty; the error text is then shown, and the alert's button finishes the
                // screen. Otherwise the payloads are shown and the scanner finishes right away.
                try {
                    // 检查错误
                    if(!response.isNull("error")
                            || response.isNull("payloads")
                            || response.getJSONArray("payloads").length() == 0){
                        String error = response.getString("error");
                        Util.alert(CodeScanActivity.this, "提示", error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                overridePendingTransition(-1, -1);
                            }
                        });
                        return;
                    }
                    // 显示数据
                    TaskShower.showTaskMessages(CodeScanActivity.this, response.getJSONArray("payloads"), true);
                    // 关闭。
                    finish();
                } catch (JSONException e) {
                    handleError();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String response) {
                handleError();
            }
        });

    }

	/**
	 * Returns the text after the first '=' of the first match of pattern anywhere in target, or an
	 * empty string when nothing matches. Example: the pattern Minor=\d+ on ...&Minor=7 finds
	 * Minor=7 and returns 7.
	 */
	private String getValue(String target, String pattern) {
		String result = "";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(target);
		if (m.find()) {
            System.out.println(m.group());
			result = m.group().substring(m.group().indexOf("=") + 1);
		}
		return result;
	}


	/**
	 * Shows msg in an alert whose button finishes the activity only when mCanClose is true;
	 * otherwise the scanner stays open.
	 */
	private void handleError(String msg)
	{
		DialogInterface.OnClickListener alertResult = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mCanClose) {
					finish();
				}
			}
		};
		Util.alert(this, "提示", msg, alertResult);
	}
	private void handleError(){
		handleError("未能成功识别二维码，请确认");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Removes the overlay that onResume added, since each onResume adds a new ViewfinderView
		// to the holder.
		if (mViewFinderHolder != null) {
			mViewFinderHolder.removeView(viewfinderView);
		}
	}

}
