/*
 * Guide page that makes two images fly out along a curved path while rotating, the first time the
 * fragment starts. onViewCreated builds one AnimatorSet per image, with img2 delayed 3000 ms and
 * img1 1000 ms. start asks the GuidePage host to hide its mask and then plays both sets, guarded
 * by hasPlayed. reset puts both images back at the origin with no rotation but leaves hasPlayed
 * set.
 */
package com.dalrirel.ui.fragment;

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


    /**
     * Once true, start does nothing, so the animations play at most once per fragment instance.
     */
    private boolean hasPlayed = false;
    private AnimImageView img1;
    private AnimImageView img2;
    private ArrayList<Animator> mAnimList =  new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.guide_fouth, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        img1 = (AnimImageView) view.findViewById(R.id.anim_img_1);
        img2 = (AnimImageView) view.findViewById(R.id.anim_img_2);
        mAnimList.add(createFlayOutAnim(img2, 3000));
        mAnimList.add(createFlayOutAnim(img1, 1000));
    }

    /**
     * Called from onStart; the host activity must be a GuidePage or the cast throws.
     */
    public void start(){
        if(!hasPlayed){
            hasPlayed = true;
            ((GuidePage)getActivity()).hideMask();
            for(Animator anim:mAnimList){
                anim.start();
            }

	}
    }


    private AnimatorSet createFlayOutAnim(View target,  int delay){
        // Curved path along which the image flies out
        AnimatorPath path = new AnimatorPath();
        path.moveTo(0,0);
        // The first segment moves the image 100 units along x; the second carries it to x 2000, y
        // 20.
        path.curveTo(0,0,80,0, 100, 0);

        path.curveTo(400,10,500,20,2000,20);

        // Animates the target's pathPoint property through PathEvaluator over the path's points,
        // so the target needs a setPathPoint taking those points.
        ObjectAnimator anim = ObjectAnimator.ofObject(target, "pathPoint",
                new PathEvaluator(), path.getPoints().toArray());

        ObjectAnimator animRotate = ObjectAnimator.ofFloat(target,
                "rotation", new float[]{0,20});

        // The move lasts 1000 ms and the 0-to-20-degree rotation 1500 ms, so the rotation ends 500
        // ms after the image stops moving; the set's start delay shifts both.
        anim.setDuration(1000);

        animRotate.setDuration(1500);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(anim, animRotate);
        animSet.setStartDelay( delay);

        return animSet;
    }


    public void reset(){
        // One PathPoint instance is shared by both images.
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
        //在onStart()中播放动画
        start();
        // start runs before super.onStart, which works because the images and animators were
        // already set up in onViewCreated, and that runs before onStart.
        super.onStart();
    }
}
