/*
 * Plays a one-time fly-out animation on two images of a guide page: onViewCreated builds one
 * AnimatorSet per image, and start() launches them once after hiding the GuidePage mask. onStart
 * calls start(), and reset() puts both images back at the origin with no rotation.
 */
package com.dalrirel.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrirel.helper.AnimImageView;
import com.dalrirel.helper.AnimatorPath;
import com.dalrirel.helper.PathEvaluator;
import com.dalrirel.helper.PathPoint;
import com.dalrirel.uapp.GuidePage;
import com.dalrirel.uapp.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

public class GuideFour extends Fragment {

    private AnimImageView img1,img2;
    /**
     * Set on the first start() and never cleared, so later starts, including any after reset(),
     * play nothing.
     */
    private boolean hasPlayed = false;
    private ArrayList<Animator> mAnimList = new ArrayList<Animator>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.download_notification_fail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        img1 = (AnimImageView) view.findViewById(R.id.info);
        img2 = (AnimImageView) view.findViewById(R.id.imageView8);

        // img2 gets a 3000 ms delay and img1 gets 1000 ms, so img1 moves first: img1's path ends
        // at 2000 ms and its rotation at 2500 ms, while img2's end at 4000 and 4500 ms.
        mAnimList.add(createFlayOutAnim(img2, 3000));
        mAnimList.add(createFlayOutAnim(img1, 1000));
    }

    public void start(){
        if (!hasPlayed){
            hasPlayed = true;
            ((GuidePage)getActivity()).hideMask();
            for (Animator anim : mAnimList){
                anim.start();
            }
        }
    }

    private AnimatorSet createFlayOutAnim(View target, int delay){
        //路径动画
        AnimatorPath path = new AnimatorPath();
        path.moveTo(0,0);
        path.curveTo(0,0, 80,0, 100,0);
        path.curveTo(400,10, 500,20, 2000,20);
        // ObjectAnimator resolves "pathPoint" to the target's setPathPoint setter at run time, so
        // that method must exist on the view; the path's coordinates reach 2000 in x but only 20
        // in y.
        ObjectAnimator anim = ObjectAnimator.ofObject(target, "pathPoint", new PathEvaluator(), path.getPoints().toArray());
        //自转动画
        ObjectAnimator animRotate = ObjectAnimator.ofFloat(target, "rotation", 0f, 20f);
        anim.setDuration(1000);
        animRotate.setDuration(1500);
        AnimatorSet animSet = new AnimatorSet();
        // Path and rotation start together, and the 1500 ms rotation from 0 to 20 degrees outlasts
        // the 1000 ms path.
        animSet.playTogether(anim,animRotate);
        animSet.setStartDelay( delay );
        return animSet;
    }

    public void reset() {
        // Both images share this one PathPoint object.
        PathPoint point = new PathPoint(0,0,0,0,0,0);
        img1.setPathPoint(point);
        img1.setRotation(0);
        img2.setPathPoint(point);
        img2.setRotation(0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStart() {
        // start() runs before super.onStart(); by then onViewCreated has already filled mAnimList.
        start();
        super.onStart();
    }
}
