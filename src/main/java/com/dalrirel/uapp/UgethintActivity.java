/*
 * Shows a short hint with a title and count passed as intent extras, plays two animations in
 * sequence on one view, and then closes itself. onCreate loads the sound before starting the first
 * animation. That animation's end listener plays the sound and starts the second animation. The
 * second animation's end listener finishes the activity with no exit transition.
 */
package com.dalrirel.uapp;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrirel.utils.Log;

public class UgethintActivity extends Activity {

	private final String TAG = UgethintActivity.class.getSimpleName();
	TextView UgetTitle;
	TextView UgetCount;
	ImageView UgetIcon;
	TextView textview;
	boolean enableRefresh;

	/**
	 * Extra keys read in onCreate; both are read with getStringExtra, so callers must put String
	 * values or the fields get null.
	 */
	public static final String COUNT = "count";
	public static final String TITLE = "title";

	Animation animation;
	Animation animation2;
	AnimationDrawable animationDrawable;
	View iv;
	/**
	 * Id returned by SoundPool.load; playUnlockSound2 passes it to play.
	 */
	int sound_id;
	SoundPool soundPool;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_u_gethint);

		iv = findViewById(R.id.imageView1);

		UgetTitle = (TextView) findViewById(R.id.u_get_title);
		UgetCount = (TextView) findViewById(R.id.u_get_count);
		UgetIcon = (ImageView) findViewById(R.id.u_get_icon);

		String count = getIntent().getStringExtra(UgethintActivity.COUNT);
		String title = getIntent().getStringExtra(UgethintActivity.TITLE);

		Log.d(TAG, " count " + count);
		UgetTitle.setText(title);
		// Concatenating with an empty string turns a missing extra into the text "null" instead of
		// passing null to setText.
		UgetCount.setText(count + "");

		// SoundPool.load works asynchronously, so starting it here, before the first animation,
		// gives it the length of that animation to finish before the sound is played.
		initUnlockSound2();

		animation = AnimationUtils.loadAnimation(this,
				R.anim.anim_get_u);

		iv.setAnimation(animation);
		animation.start();

		animation2 = AnimationUtils.loadAnimation(this,
				R.anim.anim_get_u2);
		// The listener is attached after start(), which still works because the end callback only
		// fires when the animation completes on a later frame.
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				playUnlockSound2();
				iv.setAnimation(animation2);
				animation2.start();
				animation2.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						finish();
						// Passing 0, 0 removes the exit animation, so the screen disappears as
						// soon as the second animation ends.
						overridePendingTransition(0, 0);
					}
				});
			}
		});
	}

	void initUnlockSound2() {
		soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 1);// 第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
		sound_id = soundPool.load(this, R.raw.task_solved, 1);// 把你的声音素材放到res/raw里，第2个参数即为资源文件，第3个为音乐的优先级
	}

	void playUnlockSound2() {
		soundPool.play(sound_id, 1, 1, 1, 0, 1);// 第一个参数为声音ID，第二个参数为左声道音量，第三个参数为右声道音量，第四个参数为优先级，第五个参数为循环次数，第六个参数为速率，速率最低0.5最高为2，1代表正常速度
	}
}
