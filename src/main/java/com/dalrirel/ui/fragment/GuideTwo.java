/*
 * Plays the second page's intro. A centre image scales up, five FadeInCircle views built in code
 * fly out from the centre to fixed offsets, and a line view then fades in. start runs from onStart
 * and only once per instance, because of hasPlayed. It creates the circles, builds every animator
 * through createAnims and starts them all at the same moment, so the order comes only from their
 * start delays. reset returns the views to a hidden, centred state. onDestroy clears the list and
 * the circle holder and nulls the fields.
 */
package com.dalrirel.ui.fragment;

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
 * @Description: 第二页
 */
public class GuideTwo extends Fragment implements View.OnClickListener {
	private static final String TAG = "GuideTwo";
	private RelativeLayout mWrapper;
	private RelativeLayout mFadeCircleHolder;
	private View mLineHolder;
	ImageView centerCircleImg;
	private FadeInCircle animObj1,animObj2,animObj3,animObj4,animObj5;
	/**
	 * Durations in ms. mDurCenter also serves as the base delay, so the circles wait for the
	 * centre scale to finish.
	 */
	private int mDurCenter = 500;
	private int mDurCircle = 300;
	private int mDurLine = 550;
	/**
	 * Holds the animators of the current run so they can be cancelled and cleared.
	 */
	private ArrayList<Animator> mAnimList = new ArrayList<Animator>();
	private boolean hasPlayed = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_second, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mWrapper = (RelativeLayout) view.findViewById(R.id.wrapper);
		mFadeCircleHolder = (RelativeLayout) view.findViewById(R.id.fade_circle_holder);
		mLineHolder = view.findViewById(R.id.line_holder);
		centerCircleImg=(ImageView) view.findViewById(R.id.center_circle);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("GuideTwo", "Destroy Destroy GuideTwo");
		// After this the fields are null, so reset must not run on a destroyed instance.
		mAnimList.clear();
		mFadeCircleHolder.removeAllViews();
		centerCircleImg.setImageDrawable(null);
		centerCircleImg=null;
		mWrapper=null;
		mAnimList=null;
		mFadeCircleHolder =null;
		animObj1=null;
		animObj2 =null;
		animObj3 =null;
		animObj4 =null;
		animObj5 =null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		 start();
	}

	public void start() {
		if (!hasPlayed) {
			hasPlayed = true;
			((GuidePage) getActivity()).hideMask();
			Log.d("GuideTwo", "Start GuideTwo ");
			// 初始化
			animObj1 = createFadeInCircle(R.drawable.guide_signin, R.string.guide_signin);
			animObj2 = createFadeInCircle(R.drawable.guide_invite, R.string.guide_invite);
			animObj3 = createFadeInCircle(R.drawable.guide_open, R.string.guide_open_app);
			animObj4 = createFadeInCircle(R.drawable.guide_consume, R.string.guide_consume);
			animObj5 = createFadeInCircle(R.drawable.guide_share_store, R.string.guide_share);
			
			if (mAnimList.size() > 0) {
				for (Animator anim : mAnimList) {
					anim.cancel();
				}
				mAnimList.clear();
			}
			
			// Made visible here, but createLineAnim sets its alpha to 0, so it stays unseen until
			// its fade starts.
			mLineHolder.setVisibility(View.VISIBLE);
			createAnims();
			
			
			// All animators start together; the timeline is centre 0 to 500 ms, circles at 500,
			// 650, 800, 1050 and 1200 ms, and the line at 1500 ms.
			for (Animator anim : mAnimList) {
				anim.start();
			}
		}
	}
	
	/**
	 * reset animation
	 */
	public void reset() {
		// Puts every circle back at the centre with alpha 0, then hides the line, so the views
		// match their state before createAnims.
		centerCircleImg.setImageDrawable(null);
		resetCenterCircle(animObj1);
		resetCenterCircle(animObj2);
		resetCenterCircle(animObj3);
		resetCenterCircle(animObj4);
		resetCenterCircle(animObj5);
		mLineHolder.setVisibility(View.GONE);
		mLineHolder.setAlpha(0);
	}
	

	private void createAnims() {
		mAnimList.add(centerScaleAnim(centerCircleImg));
		// With mDurCenter = 500, the first circle starts exactly when the centre scale ends and
		// moves until 800 ms.
		int baseDelay = mDurCenter;
		mAnimList.add(createCircleAnim(animObj1, baseDelay + 0, DensityHelper.dip2px(15), DensityHelper.dip2px(-102)));
		mAnimList.add(createCircleAnim(animObj2, baseDelay + 150, DensityHelper.dip2px(100), DensityHelper.dip2px(-45)));
		mAnimList.add(createCircleAnim(animObj3, baseDelay + 300, DensityHelper.dip2px(70), DensityHelper.dip2px(80)));
		mAnimList.add(createCircleAnim(animObj4, baseDelay + 550, DensityHelper.dip2px(-85), DensityHelper.dip2px(120)));
		mAnimList.add(createCircleAnim(animObj5, baseDelay + 700, DensityHelper.dip2px(-100), DensityHelper.dip2px(-20)));
		// 500 + 700 + 300 = 1500 ms, the moment the last circle's 300 ms flight ends.
		mAnimList.add(createLineAnim(mLineHolder, baseDelay + 700 + mDurCircle));
	}

	private AnimatorSet createCircleAnim(final FadeInCircle target, int addDelay, int x, int y) {
		// The circle starts visible but at alpha 0 and centred, so it stays unseen during its
		// start delay.
		resetCenterCircle(target);
		
		// Both axes start 20 dp right and below the centre, not at 0, and end at the given offset.
		ObjectAnimator animX = ObjectAnimator.ofFloat(target, "translationX", DensityHelper.dip2px(20), x).setDuration(mDurCircle);
		ObjectAnimator animY = ObjectAnimator.ofFloat(target, "translationY", DensityHelper.dip2px(20), y).setDuration(mDurCircle);
		// Scales from 0.2 to 1.3, so each circle ends 30% larger than its layout size.
		ObjectAnimator scaleAnimX = ObjectAnimator.ofFloat(target, "scaleX", 0.2f, 1.3f).setDuration(mDurCircle);
		ObjectAnimator scaleAnimY = ObjectAnimator.ofFloat(target, "scaleY", 0.2f, 1.3f).setDuration(mDurCircle);
		// Pivots are in pixels: the centre of the circle's fixed size, so it scales in place.
		target.setPivotX(target.getLayoutParams().width / 2f);
		target.setPivotY(target.getLayoutParams().height / 2f);
		final AnimatorSet animSetXY = new AnimatorSet();
		
		// The listener is on animX alone, so its start and end fire once per circle rather than
		// once for each of the four animators.
		animX.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				// Alpha becomes 1 only when the delayed motion actually begins.
				target.setAlpha(1);
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				Log.d(TAG, " anim end");
				// The circle's image fades in only after the circle has reached its place.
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

	private Animator centerScaleAnim(View view) {
		// Alpha is forced to 1 and the scale starts at 0, so the centre image grows from a point.
		view.setAlpha(1);
		ObjectAnimator animX = ObjectAnimator.ofFloat(view, "scaleX", 0, 1.0f).setDuration(mDurCenter);
		ObjectAnimator animY = ObjectAnimator.ofFloat(view, "scaleY", 0, 1.0f).setDuration(mDurCenter);
		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(animX, animY);
		
		return animSet;
	}
	/**
	 * reset view and translate to center
	 */
	private void resetCenterCircle(FadeInCircle target) {
		target.setVisibility(View.VISIBLE);
		target.setTranslationX(0);
		target.setTranslationY(0);
		// resetImage runs before alpha 0, so a circle reused after a run shows no leftover image
		// when it fades back in.
		target.resetImage();
		target.setAlpha(0);
	}

	/**
	 * create a animation's view
	 */
	private FadeInCircle createFadeInCircle(int imgSrc, int titleId) {
		FadeInCircle view = new FadeInCircle(getActivity());
		view.setImage(imgSrc);
		view.setTitle(Util.getString(getActivity(), titleId));
		// A fixed 85 x 68 dp size, centred in the holder; createCircleAnim reads these sizes to
		// set the pivots.
		view.setLayoutParams(new RelativeLayout.LayoutParams(DensityHelper.dip2px(85), DensityHelper.dip2px(68)));
		((RelativeLayout.LayoutParams) view.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
		view.setVisibility(View.INVISIBLE);
		
		mFadeCircleHolder.addView(view);
		return view;
	}

	/**
	 * animation line anim
	 */
	private Animator createLineAnim(View target, int delay) {
		// A single-value ofFloat animates from the current alpha, which is why it is set to 0
		// first.
		target.setAlpha(0);
		ObjectAnimator animFadeIn = ObjectAnimator.ofFloat(target, "alpha", 1).setDuration(mDurLine);
		animFadeIn.setStartDelay(delay);
		
		return animFadeIn;
	}

	/**
	 * add line view
	 */
	private View createLine(int top, int left) {
		// Size, margin and pivot are raw pixels here, unlike the dp sizes used for the circles.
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
}
