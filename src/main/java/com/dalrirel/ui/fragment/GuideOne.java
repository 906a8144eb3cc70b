/*
 * Plays a one-time intro for the first guide page: a tall image inside a ScrollView that ignores
 * touch slides up in three steps while twelve icon ImageViews appear one after another. onStart
 * posts oStart after 300 ms. oStart builds the slide animations from heights measured by runnables
 * queued in onViewCreated, then shows the first icon and starts its animation. Each later step is
 * chained in onAnimationEnd by comparing the finished Animation with the fields, so the order
 * comes from the listener, not from timers. hasPlayed limits the sequence to one run per instance,
 * and onStop drops a pending start.
 */
package com.dalrirel.ui.fragment;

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

/**
 * @Description: 第一页
 */
@SuppressLint("NewApi")
public class GuideOne extends Fragment implements Animation.AnimationListener {
	String TAG = "Guide";
	/**
	 * Set from the host activity in onAttach and called in onCreateView. An activity that does not
	 * implement the interface fails at attach time, before any view exists.
	 */
	private onStartWhichFragmentListener onStartWhichFragmentListener;

	// 动画
	private Animation translation01;
	/**
	 * The three slide animations are built in oStart rather than onViewCreated, because their
	 * distances depend on view heights that are only known after layout.
	 */
	private Animation translation02;
	private Animation translation;

	/**
	 * Loaded once in onViewCreated. Only those given this fragment as listener move the chain
	 * forward; animation07, animation09 and animation10 have no listener, so their ends trigger
	 * nothing.
	 */
	private Animation animation01;
	private Animation animation02;
	private Animation animation03;
	private Animation animation04;
	private Animation animation05;
	private Animation animation06;
	private Animation animation07;
	private Animation animation08;
	private Animation animation09;
	private Animation animation10;

	// 手机容器的ImageView  最底层的imageview
	private ImageView phoneContainerImageView;

	// 手机容器的scrollView
	private ScrollView phoneContainerScrollView;

	// 手机容器ImageView的高度
	private int phoneContainerImageViewHeight;

	// 手机容器ScrollView的高度
	private int scrollviewHeight;

	/**
	 * Each icon is set to VISIBLE just before its animation starts, so it appears at the moment
	 * its step in the chain begins.
	 */
	private ImageView daocha, gouwuche, maikefeng, yifu, jiubei, shexiangji, rmb_left_red, u_left_red, rmb_right_red_small, rmb_right_red_big, u_right_white, u_left_white;

	/**
	 * Set on the first oStart. Later onStart calls, such as returning from the background, still
	 * post oStart, but it then does nothing, so the sequence never replays on the same instance.
	 */
	private boolean hasPlayed = false;

	/**
	 * Created at field initialisation, so it uses the looper of the thread that constructs the
	 * fragment. onStop clears it.
	 */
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
			onStartWhichFragmentListener = (com.dalrirel.myinterface.onStartWhichFragmentListener) activity;
		} catch (ClassCastException e) {
			// Rethrows with the activity's name so the failure points at the host that lacks the
			// interface.
			throw new ClassCastException(activity.toString() + " must implement 这个接口");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reports index 0 to the host every time the view is created, before the layout is
		// inflated.
		onStartWhichFragmentListener.startWhichFragment(0);
		return inflater.inflate(R.layout.guide_first, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		phoneContainerImageView = (ImageView) view.findViewById(R.id.phone_container_img);
		phoneContainerScrollView = (ScrollView) view.findViewById(R.id.phone_container);
		// Returning true consumes every touch, so the user cannot scroll the container; it moves
		// only through the translate animations.
		phoneContainerScrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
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
		rmb_right_red_small = (ImageView) view.findViewById(R.id.rmb_right_red_small);
		rmb_right_red_big = (ImageView) view.findViewById(R.id.rmb_right_red_big);
		u_right_white = (ImageView) view.findViewById(R.id.u_right_white);
		u_left_white = (ImageView) view.findViewById(R.id.u_left_white);

		// getHeight is 0 until layout, so both heights are read in posted runnables. oStart relies
		// on these fields, and the 300 ms delay in oneStart gives them time to be set. If they are
		// still 0, every slide has zero length.
		phoneContainerScrollView.post(new Runnable() {

			@Override
			public void run() {
				scrollviewHeight = phoneContainerScrollView.getHeight();
				Log.i(TAG, "phoneContainerScrollView height :" + phoneContainerScrollView.getHeight());
			}
		});
		phoneContainerImageView.post(new Runnable() {

			@Override
			public void run() {
				phoneContainerImageViewHeight = phoneContainerImageView.getHeight();
				Log.i(TAG, "phoneContainerImageView height :" + phoneContainerImageView.getHeight());
			}
		});

		animation01 = AnimationUtils.loadAnimation(BaseApplication.getContext(), R.anim.fangda500ms); // 到叉
		animation01.setAnimationListener(this);
		animation02 = AnimationUtils.loadAnimation(BaseApplication.getContext(), R.anim.fangda450ms); // 购物车
		animation02.setAnimationListener(this);
		animation03 = AnimationUtils.loadAnimation(BaseApplication.getContext(), R.anim.fangda400ms); // 麦克风
		animation03.setAnimationListener(this);
		animation04 = AnimationUtils.loadAnimation(BaseApplication.getContext(), R.anim.fangda350ms); // 衣服
		animation04.setAnimationListener(this);
		animation05 = AnimationUtils.loadAnimation(BaseApplication.getContext(), R.anim.fangda300ms);// 酒杯
		animation05.setAnimationListener(this);
		animation06 = AnimationUtils.loadAnimation(BaseApplication.getContext(), R.anim.fangda250ms);// 摄像机
		animation06.setAnimationListener(this);
		// One Animation object is shared by both white views and has no listener, so nothing
		// follows it.
		animation07 = AnimationUtils.loadAnimation(BaseApplication.getContext(), R.anim.fangda300ms);// 两个u白色
		animation08 = AnimationUtils.loadAnimation(BaseApplication.getContext(), R.anim.fangda150ms);// 小红包
		animation08.setAnimationListener(this);
		// No listener, so the big red icon ends its branch of the chain.
		animation09 = AnimationUtils.loadAnimation(BaseApplication.getContext(), R.anim.fangda150msdelay100); // 大红包
		animation10 = AnimationUtils.loadAnimation(BaseApplication.getContext(), R.anim.fangda150ms); // 左侧u红色
	}

	/**
	 * Waits 300 ms on mHandler before oStart, which leaves time for the posted height
	 * measurements.
	 */
	public void oneStart() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				oStart();
			}
		}, 300);
	}

	public void oStart() {
		if (!hasPlayed) {
			hasPlayed = true;
			((GuidePage) getActivity()).hideMask();
			Log.i("Guide", "oneStart");
			// Integer maths with unary minus first: for an image height of 1400 this is -1400/7 =
			// -200 px. For a height of 1000 it is -142, because the division truncates toward
			// zero.
			translation01 = new TranslateAnimation(0, 0, 0, -phoneContainerImageViewHeight / 7);
			// 横坐标移动，O,0,参数1，参数2 分别为其实横坐标和终点的横坐标，后面两个参数为纵坐标，
			translation01.setDuration(400); // 持续时间
			// Keeps the image at its end offset. Without this it would jump back to 0 before
			// translation02, which starts from that same offset.
			translation01.setFillAfter(true);
			translation01.setAnimationListener(this);

			// Continues from step one: with a height of 1400 it runs from -200 to -200*2 = -400
			// px.
			translation02 = new TranslateAnimation(0, 0, -phoneContainerImageViewHeight / 7, -phoneContainerImageViewHeight / 7 * 2);
			// 横坐标移动，O,0,参数1，参数2 分别为其实横坐标和终点的横坐标，后面两个参数为纵坐标，
			translation02.setStartOffset(500); // 周期偏移量
			translation02.setDuration(400); // 持续时间
			translation02.setFillAfter(true);
			translation02.setAnimationListener(this);

			// The last step scrolls to the bottom edge: with an image height of 1400 and a
			// ScrollView height of 800, it goes from -400 to -(1400-800) = -600 px.
			translation = new TranslateAnimation(0, 0, -phoneContainerImageViewHeight / 7 * 2, -(phoneContainerImageViewHeight - scrollviewHeight));

			translation.setStartOffset(500); // 周期偏移量
			translation.setDuration(2000);
			translation.setFillAfter(true);
			translation.setInterpolator(new DecelerateInterpolator(3));// 开始快后来慢
			daocha.setVisibility(View.VISIBLE);
			// Starts the chain. When animation01 ends, onAnimationEnd starts the first slide and
			// the next icon, so the slides and the icons then run in parallel.
			daocha.startAnimation(animation01);
		}
		
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Slide chain: translation01 ends, then translation02 starts, then translation. Icon
		// chain: animation01 to 02 to 03 to 04 to 05 to 06, then 08 with 07, then 09 with 10.
		// Every branch needs the fields to be the very objects that were started.
		if (animation == translation01) {
			phoneContainerImageView.startAnimation(translation02);
		}
		if (animation == translation02) {
			phoneContainerImageView.startAnimation(translation);
		}
		if (animation == animation01) {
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
			// The camera icon and the left red icon share animation06 and appear together.
			rmb_left_red.setVisibility(View.VISIBLE);
			shexiangji.startAnimation(animation06);
			rmb_left_red.startAnimation(animation06);
		}
		if (animation == animation06) {
			rmb_right_red_small.setVisibility(View.VISIBLE);
			u_right_white.setVisibility(View.VISIBLE);
			u_left_white.setVisibility(View.VISIBLE);
			// The small red icon carries the listener that continues the chain; the white icons
			// run animation07 alongside it.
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
		// Runs on every start, but hasPlayed allows only the first run to animate.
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
