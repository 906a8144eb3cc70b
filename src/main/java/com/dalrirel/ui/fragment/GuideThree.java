package com.dalrirel.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrirel.uapp.GuidePage;
import com.dalrirel.uapp.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * @Description: 第三页, 小票滑入后扫码线在扫码框里上下扫动.
 */
public class GuideThree extends Fragment {

    private View mReceipt;
    private View mCodeScan;
    private View mScanLine;
    private Animator mAnim;
    private boolean hasPlayed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_third, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mReceipt = view.findViewById(R.id.three_receipt);
        mCodeScan = view.findViewById(R.id.three_codescan);
        mScanLine = view.findViewById(R.id.three_scancode_line);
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
            // 高度在布局完成后才能读到
            mCodeScan.post(new Runnable() {

                @Override
                public void run() {
                    mAnim = createAnims();
                    mAnim.start();
                }
            });
        }
    }

    private Animator createAnims() {
        // 小票从下方淡入
        ObjectAnimator receiptY = ObjectAnimator.ofFloat(mReceipt, "translationY", mReceipt.getHeight(), 0).setDuration(600);
        ObjectAnimator receiptAlpha = ObjectAnimator.ofFloat(mReceipt, "alpha", 0, 1).setDuration(600);

        // 扫码线在扫码框内来回扫动三次
        ObjectAnimator scan = ObjectAnimator.ofFloat(mScanLine, "translationY", 0,
                mCodeScan.getHeight() - mScanLine.getHeight()).setDuration(1200);
        scan.setRepeatCount(5);
        scan.setRepeatMode(ValueAnimator.REVERSE);

        AnimatorSet animSet = new AnimatorSet();
        animSet.play(receiptY).with(receiptAlpha);
        animSet.play(scan).after(receiptY);
        return animSet;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 离开本页时动画可能还在播放
        if (mAnim != null) {
            mAnim.cancel();
        }
    }
}
