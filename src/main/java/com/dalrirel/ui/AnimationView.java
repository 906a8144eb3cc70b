/*
 * Plays frame-by-frame images on an ImageView: frames are drawable resource ids added with
 * addFrame, and start shows the first one and then posts mNextFrame every FRAME_DURATION
 * milliseconds. mNextFrame advances mCurrentFrame and stops scheduling once it passes the last
 * frame, so the view keeps showing that frame, and detaching the view cancels any pending frame.
 */
package com.dalrirel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 逐帧动画：按顺序显示加入的图片资源，每帧停留 FRAME_DURATION 毫秒，播完停在最后一帧
 */
public class AnimationView extends ImageView {

    private static final int FRAME_DURATION = 100;

    private ArrayList<Integer> mFrames = new ArrayList<Integer>();
    private int mCurrentFrame = 0;

    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            mCurrentFrame++;
            // There is no looping: with 5 frames, the last one appears at 400 ms and the next tick
            // only pushes the index past the end.
            if (mCurrentFrame < mFrames.size()) {
                setImageResource(mFrames.get(mCurrentFrame));
                postDelayed(this, FRAME_DURATION);
            }
        }
    };

    public AnimationView(Context context) {
        super(context);
    }

    public AnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 加入帧（drawable 资源 id）
     */
    public void addFrame(ArrayList<Integer> frames) {
        // Frames are appended, so calling this twice plays both lists in a row, duplicates
        // included.
        mFrames.addAll(frames);
    }

    /**
     * 从第一帧开始播放；没有帧时不做任何事
     */
    public void start() {
        // Cancels a pending tick first, so restarting midway never leaves two runnables advancing
        // the same index.
        removeCallbacks(mNextFrame);
        if (mFrames.isEmpty()) {
            return;
        }
        mCurrentFrame = 0;
        setImageResource(mFrames.get(0));
        postDelayed(mNextFrame, FRAME_DURATION);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mNextFrame);
        super.onDetachedFromWindow();
    }
}
