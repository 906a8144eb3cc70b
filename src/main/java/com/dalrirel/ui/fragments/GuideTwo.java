package com.dalrirel.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalrirel.helper.FadeInCircle;
import com.dalrirel.uapp.GuidePage;
import com.dalrirel.uapp.R;
import com.dalrirel.utils.DensityHelper;
import com.dalrirel.utils.Util;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

/**
 * guide two
 */
public class GuideTwo extends Fragment implements View.OnClickListener {

	private boolean hasPlayed = false;  //false = not started yet; true = already started
	private static final String TAG = "GuideTwo";

	private RelativeLayout mFadeCircleHolder;
	private FadeInCircle animObj1;
	private FadeInCircle animObj2;
	private FadeInCircle animObj3;
	private FadeInCircle animObj4;
	private FadeInCircle animObj5;

	/**
	 * Layout and common members
	 */
	private RelativeLayout mWrapper;
	private View mLineHolder;
	/**
	 * Durations are in ms. The circle delays and the line delay in createAnims are built from
	 * them.
	 */
	private int mDurCenter = 500;
	private int mDurCircle = 300;
	private int mDurLine = 550;

	/*
	 * Animation List
	 */
	private ArrayList<Animator> mAnimList = new ArrayList<Animator>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.exchange_product_item_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mWrapper = (RelativeLayout) view.findViewById(R.id.layout_number_input_keyboard);
		mFadeCircleHolder = (RelativeLayout) view.findViewById(R.id.testView);
		mLineHolder=view.findViewById(R.id.fragHolder);
		centerCircleImg = (ImageView) view.findViewById(R.id.number_input_keyboard_item_enter);
	}

	@Override
	public void onClick(View v) {

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Every view and list reference is nulled here, so start() and reset() must not run after
		// onDestroy.
		Log.d(TAG, "Destroy Destroy GuideTwo");
		mAnimList.clear();
		mFadeCircleHolder.removeAllViews();
		
		//把ImageView recycle
		centerCircleImg.setImageDrawable(null);
		centerCircleImg =null;
		
		
		mWrapper=null;
		mAnimList=null;
		mFadeCircleHolder=null;
		animObj1 = null;
		animObj2 = null;
		animObj3 = null;
		animObj4 = null;
		animObj5 = null;
	}
	/*
	 * ImageView centerCircleImg is for the main image in the center
	 */
	ImageView centerCircleImg;

	public void start() {
		if(!hasPlayed) //如果hasPlayed = false，说明动画可以播放
		{
			hasPlayed = true;
			//一开始就setTrue， 这样来防止在动画播放的时候，再次触发 播放事件。
			((GuidePage)getActivity()).hideMask();
			Log.d(TAG, "Start GuideTwo "); 
		/**GuideTwo initialization*/
			animObj1 = createFadeInCircle(R.drawable.ic_tab_exchange_selected,
					R.string.number_input_keyboard_dot);
			animObj2 = createFadeInCircle(R.drawable.ic_sale_recommend,
					R.string.number_input_keyboard_back);
			animObj3 = createFadeInCircle(R.drawable.ic_setting_pressed,
					R.string.number_input_keyboard_item_clear);
			animObj4 = createFadeInCircle(R.drawable.ic_orange_arrow,
					R.string.number_input_keyboard_subtraction_region);
			animObj5 = createFadeInCircle(R.drawable.ic_tab_exchange,
					R.string.number_input_keyboard_addition_region);
			// Cancels any leftover animators so two sets never drive the same views.
			if(mAnimList.size()>0) {
				for(Animator anim : mAnimList) {
					anim.cancel();
				}
				mAnimList.clear();
			}
			mLineHolder.setVisibility(View.VISIBLE);
			createAnims();
			for(Animator anim : mAnimList) {
				anim.start();
			}
		}
	}

	/**
	 * Create normal animation set, the order depends on the order in
	 * mAnimList<br>
	 * It includes :
	 * <li>centerScaleAnim - Make center image appear and scale</li>
	 * <li>circleAnims - Circles' set - scale, alpha and translation, from
	 * center to the 5 positions in a sequence</li>
	 * <li>lineAnim - The guide line appears (with alpha)</li>
	 */
	private void createAnims() {
		mAnimList.add(centerScaleAnim(centerCircleImg));

		// The circles wait for the 500 ms center scale to finish. They start at 500, 650, 800,
		// 1050 and 1200 ms. The line starts at 500 + 700 + 300 = 1500 ms, when the last circle
		// lands, and it ends at 2050 ms.
		int baseDelay = mDurCenter;
		// circleAnimSet
		mAnimList
				.add(createCircleAnim(animObj1, baseDelay + 0, DensityHelper.dip2px(15),DensityHelper.dip2px(-102))); // 15,-102
		mAnimList.add(createCircleAnim(animObj2, baseDelay + 150, DensityHelper.dip2px(100),DensityHelper.dip2px(-45)));
		mAnimList.add(createCircleAnim(animObj3, baseDelay + 300, DensityHelper.dip2px(70),DensityHelper.dip2px(80)));
		mAnimList.add(createCircleAnim(animObj4, baseDelay + 550, DensityHelper.dip2px(-85),DensityHelper.dip2px(120)));
		mAnimList.add(createCircleAnim(animObj5, baseDelay + 700, DensityHelper.dip2px(-100),DensityHelper.dip2px(-20)));

		// line Anim
		mAnimList.add(createLineAnim(mLineHolder, baseDelay + 700 + mDurCircle));
	}

	/**
	 * Reset the whole fragment
	 */
	public void reset() {
		/**
		 * 回收掉原来的bitmap，让下一个bitmap进来之前能够重置。
		 */
		centerCircleImg.setImageDrawable(null);
		
		resetCenterCircle(animObj1);
		resetCenterCircle(animObj2);
		resetCenterCircle(animObj3);
		resetCenterCircle(animObj4);
		resetCenterCircle(animObj5);
		mLineHolder.setVisibility(View.GONE);
		mLineHolder.setAlpha(0);
	}

	/**
	 * Animation<br>
	 * Create a animation object of target view<br>
	 * Including translation animation and scale animations along x and y axies
	 * 
	 * @param target
	 *            Fade in Circle
	 * @param addDelay
	 *            Time delay needed for current object
	 * @param x
	 *            Translation final X
	 * @param y
	 *            Translation final Y
	 * @return AnimatorSet consisted of transX, transY, scaleX, scaleY
	 *         (duration:mDurCircle)
	 */
	private AnimatorSet createCircleAnim(final FadeInCircle target,
			int addDelay, int x, int y) {
		// Resets first, so the circle stays at alpha 0 through its start delay. animX's start
		// listener makes it visible.
		resetCenterCircle(target);
		ObjectAnimator animX = ObjectAnimator
				.ofFloat(target, "translationX", DensityHelper.dip2px(20), x)
				.setDuration(mDurCircle);
		ObjectAnimator animY = ObjectAnimator
				.ofFloat(target, "translationY", DensityHelper.dip2px(20), y)
				.setDuration(mDurCircle);
		// The scale ends at 1.3, so each circle settles 30% larger than its laid-out size.
		ObjectAnimator scaleAnimX = ObjectAnimator.ofFloat(target, "scaleX",
				0.2f, 1.3f).setDuration(mDurCircle);
		ObjectAnimator scaleAnimY = ObjectAnimator.ofFloat(target, "scaleY",
				0.2f, 1.3f).setDuration(mDurCircle);
		// Pivots are in pixels: the centre of the circle's fixed size, so it scales in place.
		target.setPivotX(target.getLayoutParams().width / 2f);
		target.setPivotY(target.getLayoutParams().height / 2f);

		AnimatorSet animSetXY = new AnimatorSet();
		// A single listener on animX is enough because all four animators start together and share
		// mDurCircle.
		animX.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				target.setAlpha(1);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				Log.d(TAG, " anim end");
				target.fadeInImage(0);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		animSetXY.playTogether(animX, animY, scaleAnimX, scaleAnimY);
		animSetXY.setStartDelay(addDelay);

		return animSetXY;
	}

	/**
	 * Animation<br>
	 * Create animations that scale the centralized images
	 * 
	 * @param view
	 *            The target view to be used
	 * @return Animation object created (scale from 0 to 1)
	 */
	private Animator centerScaleAnim(View view) {
		// The scale starts from 0 with no start delay, so setting alpha 1 here shows nothing until
		// the scale grows.
		view.setAlpha(1);
		ObjectAnimator animX = ObjectAnimator
				.ofFloat(view, "scaleX", 0.0f, 1.0f).setDuration(mDurCenter);
		ObjectAnimator animY = ObjectAnimator
				.ofFloat(view, "scaleY", 0.0f, 1.0f).setDuration(mDurCenter);
		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(animX, animY);
		return animSet;
	}

	/**
	 * Reset<br>
	 * Reset the status of target, making it recovered its translation to the
	 * centralized position
	 * 
	 * @param target
	 *            The target fade circle to be reset.
	 */
	private void resetCenterCircle(FadeInCircle target) {
		// Visible but at alpha 0, so the circle keeps its place in the layout while remaining
		// unseen.
		target.setVisibility(View.VISIBLE);
		target.setTranslationX(0);
		target.setTranslationY(0);
		target.resetImage();
		target.setAlpha(0);
	}

	/**
	 * Init<br>
	 * Create a FadeInCircle object with the src(img) and name
	 * 
	 * @param imgRes
	 *            Reference of drawable to be used
	 * @param txtRes
	 *            Reference of string used to create the name of new created
	 *            FadeInCircle
	 * @return The FadeInCircle object created
	 */
	private FadeInCircle createFadeInCircle(int imgRes, int txtRes) {
		// Each call adds another view to mFadeCircleHolder. Only the hasPlayed guard in start()
		// stops duplicate circles from piling up.
		FadeInCircle view = new FadeInCircle(getActivity());
		view.setImage(imgRes); // 显示五个小的circle
		view.setTitle(Util.getString(getActivity(), txtRes));
		// Each circle is 85×68 dp and centered in its parent. Every translation is an offset from
		// that center.
		view.setLayoutParams(new RelativeLayout.LayoutParams(DensityHelper.dip2px(85), DensityHelper.dip2px(68)));

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		view.setVisibility(View.INVISIBLE);
		mFadeCircleHolder.addView(view);

		return view;
	}

	/**
	 * Animation<br>
	 * A animation object to make target fade in Including only one alpha
	 * animation(Duration : mDurLine)
	 * 
	 * @param target
	 *            target to show up
	 * @param delay
	 *            delay before start animation
	 * @return Animator object created
	 */
	private Animator createLineAnim(View target, int delay) {
		target.setAlpha(0);
		// With a single value, the animator runs from the current alpha, so setting alpha 0 just
		// above fixes the start point.
		ObjectAnimator animFadeIn = ObjectAnimator.ofFloat(target, "alpha", 1)
				.setDuration(mDurLine);
		animFadeIn.setStartDelay(delay);
		return animFadeIn;
	}

	/**
	 * Init<br>
	 * Create a white guide line view, width 4, length 400, centered and
	 * rotated by 5 degrees, and add it to mWrapper
	 * 
	 * @param x
	 *            basic X (unused)
	 * @param y
	 *            basic Y (unused)
	 * @return View of created object
	 */
	private View createLine(int x, int y) {
		View view = new View(getActivity());
		view.setLayoutParams(new RelativeLayout.LayoutParams(4, 400));
		view.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		params.setMargins(50, 0, 0, 0);

		view.setPivotX(100);
		view.setPivotY(100);

		view.setRotation(5);

		mWrapper.addView(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	};

	@Override
	public void onStart() {
		super.onStart();
		// Called on every onStart. The hasPlayed guard makes later calls no-ops.
		start();
	}

}
