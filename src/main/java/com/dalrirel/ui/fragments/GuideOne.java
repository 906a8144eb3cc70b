/*
 * Plays a one-time guide animation: icons pop in one after another while the phone image inside a
 * scroll view slides upward in three steps. onViewCreated binds the views, reads both heights in
 * posted runnables, and loads the animations, most of them with this fragment as their listener.
 * onStart schedules oStart after a delay. From then on, onAnimationEnd starts each next step when
 * the one before it ends. hasPlayed lets the sequence run once per instance, and onStop drops a
 * start that is still waiting.
 */
package com.dalrirel.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.dalrirel.myinterface.onStartWhichFragmentListener;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp.GuidePage;
import com.dalrirel.uapp.R;
import com.dalrirel.utils.Log;

@SuppressLint("NewApi")
public class GuideOne extends Fragment implements Animation.AnimationListener {
	/* imageview */
	private ImageView phoneContainerImageView;
	private ScrollView phoneContainerScrollView;
	/**
	 * Both heights are in pixels and stay 0 until the posted runnables in onViewCreated run;
	 * oStart builds every translation offset from them.
	 */
	private int phoneContainerImageViewHeight, scrollviewHeight;

	private ImageView daocha, gouwuche, maikefeng, yifu, jiubei, shexiangji,
			rmb_left_red, u_left_red, rmb_right_red_small, rmb_right_red_big,
			u_right_white, u_left_white;
	private onStartWhichFragmentListener onStartWhichFragmentListener;

	/* animation */
	private Animation animation01, animation02, animation03, animation04,
			animation05, animation06, animation07, animation08, animation09,
			animation10;
	private Animation translation01, translation02, translation;
	String TAG = "Guide";
	private boolean hasPlayed = false;  //false = not started yet; true = already started
	private Handler mHandler = new Handler();

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, " Destroy GuideOne");
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The listener is stored here because onCreateView calls it before any view exists.
			onStartWhichFragmentListener = (onStartWhichFragmentListener) activity;
		} catch (ClassCastException e) {
			// 当调用该类的activity没有实现OnListener接口时，抛出此异常。
			throw new ClassCastException(activity.toString() + " must implement 这个接口");
			
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Tells the activity that page 0 is showing, every time this view is created.
		onStartWhichFragmentListener.startWhichFragment(0);

		return inflater.inflate(R.layout.download_notification, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		phoneContainerImageView = (ImageView) view
				.findViewById(R.id.guide_iphoneSix_full);
		phoneContainerScrollView = (ScrollView) view
				.findViewById(R.id.guide_one_containerScrollView);
		
		/* 屏蔽滑屏事件 */
		phoneContainerScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                // Every touch is consumed, so the user can never scroll; only the translations
                // move the phone image.
                return true; 
             }  
        });

		daocha = (ImageView) view.findViewById(R.id.daocha);
		gouwuche = (ImageView) view.findViewById(R.id.gouwuche);
		maikefeng = (ImageView) view.findViewById(R.id.maikefeng);
		yifu = (ImageView) view.findViewById(R.id.yifu);
		jiubei = (ImageView) view.findViewById(R.id.jiubei);

		shexiangji = (ImageView) view.findViewById(R.id.shexiangji);
		rmb_left_red = (ImageView) view.findViewById(R.id.rmb_left_red);
		u_left_red = (ImageView) view.findViewById(R.id.u_left_red);
		rmb_right_red_small = (ImageView) view
				.findViewById(R.id.rmb_right_red_small);
		rmb_right_red_big = (ImageView) view
				.findViewById(R.id.rmb_right_red_big);
		u_right_white = (ImageView) view.findViewById(R.id.u_right_white);
		u_left_white = (ImageView) view.findViewById(R.id.u_left_white);

		// getHeight is 0 before layout, so the read is queued to run later on the UI thread.
		phoneContainerScrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollviewHeight = phoneContainerScrollView.getHeight();
				Log.i(TAG, "phoneContainerScrollView height :"
						+ phoneContainerScrollView.getHeight());
			}
		});

		phoneContainerImageView.post(new Runnable() {
			@Override
			public void run() {
				phoneContainerImageViewHeight = phoneContainerImageView
						.getHeight();// 获得高之后
				Log.i(TAG,
						"phoneContainerImageView height :"
								+ phoneContainerImageView.getHeight());
			}
		});

		/* animation */
		animation01 = AnimationUtils.loadAnimation(BaseApplication.getContext(),
				R.anim.fangda400ms);
		// Only animations 01–06 and 08 get this listener; their ends drive the chain in
		// onAnimationEnd.
		animation01.setAnimationListener(this);
		animation02 = AnimationUtils.loadAnimation(BaseApplication.getContext(),
				R.anim.fangda350ms);
		animation02.setAnimationListener(this);
		animation03 = AnimationUtils.loadAnimation(BaseApplication.getContext(),
				R.anim.fangda300ms);
		animation03.setAnimationListener(this);
		animation04 = AnimationUtils.loadAnimation(BaseApplication.getContext(),
				R.anim.fangda250ms);
		animation04.setAnimationListener(this);
		animation05 = AnimationUtils.loadAnimation(BaseApplication.getContext(),
				R.anim.fangda200ms);
		animation05.setAnimationListener(this);

		animation06 = AnimationUtils.loadAnimation(BaseApplication.getContext(),
				R.anim.fangda150msdelay100);
		animation06.setAnimationListener(this);
		// Animation07 has no listener, so its end on the two white icons starts nothing further.
		animation07 = AnimationUtils.loadAnimation(BaseApplication.getContext(),
				R.anim.fangda200ms);

		animation08 = AnimationUtils.loadAnimation(BaseApplication.getContext(),
				R.anim.fade_in);
		animation08.setAnimationListener(this);
		// Animations 09 and 10 have no listener and end the chain.
		animation09 = AnimationUtils.loadAnimation(BaseApplication.getContext(),
				R.anim.fade_out);

		animation10 = AnimationUtils.loadAnimation(BaseApplication.getContext(),
				R.anim.fade_in);

	}

	/**
	 * Waits 300 ms before starting. This gives the posted height reads time to run after layout.
	 * The Handler uses the looper of the thread that made the fragment.
	 */
	public void oneStart(){
		mHandler.postDelayed(new Runnable() {
		public void run() { oStart(); } }, 300);
	}
	
	/**
	 * Starts the chain only on its first call; later calls do nothing. getActivity() must be a
	 * GuidePage or the cast throws.
	 */
	public void oStart() {
		
		if(!hasPlayed) //如果hasPlayed = false，说明动画可以播放
		{
			hasPlayed = true;
			//一开始就setTrue， 这样来防止在动画播放的时候，再次触发 播放事件。
			((GuidePage)getActivity()).hideMask();
			
			Log.i("Guide", "oneStart");

		/* 全身动画开始 */
		translation01 = new TranslateAnimation(0, 0, 0,
				-phoneContainerImageViewHeight / 7);
		// The image slides up a seventh of its height in integer pixels; for example, a height of
		// 1000 gives 1000/7 = 142, so it moves 0 → -142.
		translation01.setDuration(400);
		// record position after animation stop
		translation01.setFillAfter(true);
		translation01.setAnimationListener(this);

		// Starts where translation01 stopped, because setFillAfter keeps that position; with a
		// height of 1000 it moves -142 → -284 (142 * 2).
		translation02 = new TranslateAnimation(0, 0,
				-phoneContainerImageViewHeight / 7,
				-(phoneContainerImageViewHeight / 7 * 2));
		// Waits 500 ms after being started in onAnimationEnd before it moves.
		translation02.setStartOffset(500);
		translation02.setDuration(400);
		// record position after animation stop
		translation02.setFillAfter(true);
		translation02.setAnimationListener(this);

		// Ends with the image's bottom at the bottom of the scroll view; with an image height of
		// 1000 and a scroll view height of 600 it moves -284 → -400.
		translation = new TranslateAnimation(
				0,
				0,
				-(phoneContainerImageViewHeight / 7 * 2),
				-(phoneContainerImageViewHeight - scrollviewHeight));
		translation.setStartOffset(500);
		translation.setDuration(2000);
		// record position after animation stop
		translation.setFillAfter(true);
		// A factor of 3 makes the long final slide slow down sharply near its end.
		translation.setInterpolator(new DecelerateInterpolator(3));

		/* 先从插座开始 */
		daocha.setVisibility(View.VISIBLE);
		// Everything else follows from here: animation01 ends, which starts translation01 and the
		// next icon.
		daocha.startAnimation(animation01);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {

		// One listener serves every animation, so each branch matches by object identity. Icons
		// run 01→02→…→06, then 06 leads to 07 and 08, and 08 leads to 09 and 10. The image moves
		// translation01→02→translation.
		if (animation == translation01) {
			phoneContainerImageView.startAnimation(translation02);
		}
		if (animation == translation02) {
			phoneContainerImageView.startAnimation(translation);
		}
		if (animation == animation01) {
			// The image starts moving only after the first icon has finished popping in.
			phoneContainerImageView.startAnimation(translation01);
			gouwuche.setVisibility(View.VISIBLE);
			gouwuche.startAnimation(animation02);
		}
		if (animation == animation02) {
			maikefeng.setVisibility(View.VISIBLE);
			maikefeng.startAnimation(animation03);
		}
		if (animation == animation03) {
			yifu.setVisibility(View.VISIBLE);
			yifu.startAnimation(animation04);
		}

		if (animation == animation04) {
			jiubei.setVisibility(View.VISIBLE);
			jiubei.startAnimation(animation05);
		}
		if (animation == animation05) {
			shexiangji.setVisibility(View.VISIBLE);
			rmb_left_red.setVisibility(View.VISIBLE);
			shexiangji.startAnimation(animation06);
			// The same Animation object is started on both views.
			rmb_left_red.startAnimation(animation06);
		}
		if (animation == animation06) {
			rmb_right_red_small.setVisibility(View.VISIBLE);
			u_right_white.setVisibility(View.VISIBLE);
			u_left_white.setVisibility(View.VISIBLE);
			// Only rmb_right_red_small gets animation08, so its end alone leads on to the last
			// step.
			rmb_right_red_small.startAnimation(animation08);
			u_right_white.startAnimation(animation07);
			u_left_white.startAnimation(animation07);
		}
		if (animation == animation08) {
			rmb_right_red_big.setVisibility(View.VISIBLE);
			rmb_right_red_big.startAnimation(animation09);
			u_left_red.setVisibility(View.VISIBLE);
			u_left_red.startAnimation(animation10);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, but hasPlayed keeps the sequence from replaying.
		oneStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// A start still waiting is dropped, so it never runs once the page is gone; onStart posts
		// it again.
		mHandler.removeCallbacksAndMessages(null);
	}

}
