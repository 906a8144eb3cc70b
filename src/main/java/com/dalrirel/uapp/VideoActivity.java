/*
 * Plays the video whose path arrives in the launching intent and, when playback completes, reports
 * a link-click event for the given task if enough time has passed. onCreate wires a
 * MediaController to the VideoView, shows a progress bar until the player is prepared, and starts
 * a 500 ms main-thread timer that adds elapsed milliseconds to videoProgress. The completion
 * listener compares that count with the final playback position and then calls triggerEvent. The
 * server reply to that event either shows task messages or an alert before the activity finishes.
 */
package com.dalrirel.uapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.dalrirel.helper.TaskShower;
import com.dalrirel.uapp_contexhub_lib.CompletionHandler;
import com.dalrirel.uapp_contexhub_lib.Event;
import com.dalrirel.uapp_contexhub_lib.EventDao;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.uapp_contexhub_lib.SensorPipline;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoActivity extends Activity {
	
    /**
     * Intent extra keys that a caller sets; onCreate reads both once, and getStringExtra yields
     * null for a missing key.
     */
    public final static String PARAMS_VIDEO_PATH = "params_video_path";
    public final static String P_TASK_ID = "p_task_id";
    
	private static final String VIDEO_PLAY_ACTION = "video_play_action";
	private static final String TAG = "VideoActivity";
	
    private VideoView mVideoPlayer;
    private MediaController mMediaController;
	private ProgressBar mProgressBar;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video);
        
        Intent intent = getIntent();
        final String videoPath = intent.getStringExtra(PARAMS_VIDEO_PATH);
        final String taskId = intent.getStringExtra(P_TASK_ID);
        Log.d(TAG, "videoPath:" + videoPath + " taskId "+ taskId);
        
        mVideoPlayer = (VideoView) findViewById(R.id.video_player);
        mProgressBar = (ProgressBar) findViewById(R.id.video_progress_bar);
        mProgressBar.setVisibility(View.VISIBLE);
        //创建MediaController对象
        mMediaController = new MediaController(this);

        //指定VideoView的控制器为MediaController对象
        mMediaController.setMediaPlayer(mVideoPlayer);
        mVideoPlayer.setMediaController(mMediaController);
        mVideoPlayer.setVideoPath(videoPath);
        mVideoPlayer.requestFocus();
        // VideoView holds the start request until preparation finishes, so calling it before the
        // listeners are attached still begins playback.
        mVideoPlayer.start();
        mVideoPlayer.setOnCompletionListener(new OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
			}
		});
        mVideoPlayer.setOnCompletionListener(new OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.d(TAG, " videoProgress:" + videoProgress + " curPos"+mVideoPlayer.getCurrentPosition() + " dur "+ mVideoPlayer.getDuration());
				// videoProgress counts timer ticks rather than playback, so pausing does not stop
				// it. Example: if playback ends at position 60000 ms, the threshold is 54000,
				// which is reached after 108 ticks of 500 ms.
				if (videoProgress >= (mVideoPlayer.getCurrentPosition()*0.9)) {
					triggerEvent(videoPath, taskId);
				} else {
					Log.d(TAG, " 未播放完整，未完成");
				}
			}
		});
        mVideoPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mProgressBar.setVisibility(View.GONE);	
			}
		});
        
        final Handler handler = new Handler();
        // Reschedules itself every 500 ms on the main thread until the activity is destroyed, and
        // adds 500 to videoProgress on each run. lastPosition only holds the last position read.
        runnable = new Runnable() {
			@Override
			public void run() {
				lastPosition = mVideoPlayer.getCurrentPosition();
				videoProgress += 500;
				
				if (!isDestroyed()) {
					handler.postDelayed(runnable, 500);
				}
			}
		};
		// The first run is posted with no delay, so counting starts in onCreate and includes the
		// time spent preparing the video.
		handler.postDelayed(runnable, 0);
    }
    Runnable runnable;
    int lastPosition = -1;
    /**
     * Wall-clock milliseconds since onCreate, counted in 500 ms steps; only the completion
     * listener reads it.
     */
    int videoProgress = 0;
	/**
	 * Builds a link_click event from the video path, task id and current user and sends it through
	 * the shared SensorPipline instance. The activity finishes on failure, after tasks are shown,
	 * or once the alert button is pressed; if reading the reply throws, the trace is printed and
	 * the activity stays open.
	 */
	private void triggerEvent(final String videoPath, final String taskId) {
		EventDao ed = EventDao.createLinkEvent("link_click", videoPath, "video_play",taskId, "1", Dalrirel.getUserId());
		
		Event event = new Event(ed);
		SensorPipline.instance.triggerEvent(event, new CompletionHandler() {
			@Override
			public void onSuccess(JSONObject response, JSONArray responseArray) {
				Log.d(TAG, "done");
				try {
					// Tasks are shown only when the reply has no error and a non-empty payloads
					// array; otherwise the error text goes into an alert.
					if (response.isNull("error") && !response.isNull("payloads")
							&& response.getJSONArray("payloads").length() > 0) {
						//有符合的结果，弹出任务
						TaskShower.showTaskMessages(VideoActivity.this, response.getJSONArray("payloads"), true); 
						VideoActivity.this.finish();
					} else {
						String error = response.getString("error");
						Util.alert(VideoActivity.this, "提示", error, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								VideoActivity.this.finish();
								VideoActivity.this.overridePendingTransition(-1, -1);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailed(String response) { 
				VideoActivity.this.finish();
			}

		});
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.video, menu);
        return true;
    }
	
	@Override
	public void onBackPressed() {
		// super is not called; finish alone closes the activity once the controller overlay is
		// hidden.
		mMediaController.setVisibility(View.GONE);
		this.finish();
	}
	
}
