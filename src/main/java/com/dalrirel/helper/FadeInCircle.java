/*
 * A compound view that inflates the fade_in_circle layout into itself and exposes its image and
 * title. resetImage hides the image by setting its alpha to 0, and fadeInImage animates that alpha
 * back to 1 over 500 ms, so callers reset before fading to get a visible effect.
 */
package com.dalrirel.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrirel.uapp.R;
import com.nineoldandroids.animation.ObjectAnimator;

public class FadeInCircle extends RelativeLayout {


    private final String TAG = "FadeInCircle";

    ImageView mImage;
    TextView mTitle;

    public FadeInCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.fade_in_circle, this);
        initViews();
    }


    public FadeInCircle(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater.from(context).inflate(R.layout.fade_in_circle, this);
        initViews();
    }

    public FadeInCircle(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.fade_in_circle, this);
        initViews();
    }

    /**
     * Looks up children of the inflated layout. If an id is missing, its field stays null and each
     * method below skips its work.
     */
    private void initViews() {
        mImage = (ImageView) findViewById(R.id.fade_in_image);
        mTitle = (TextView) findViewById(R.id.fade_in_title);
    }

    public void fadeInImage(int delay) {
        if (mImage == null) {
            Log.d(TAG, " mImage is null");
            return;
        }
        requestLayout();
        // Given a single value, the animator starts from the image's current alpha, so an image
        // already at alpha 1 shows no change.
        ObjectAnimator anim = ObjectAnimator.ofFloat(mImage, "alpha", 1f);
        anim.setDuration(500);
        anim.start();
    }

    public void resetImage() {
        if (mImage != null) {
            mImage.setAlpha(0f);
        }
    }

    public void setImage(int resId) {
        if (mImage != null) {
            mImage.setImageResource(resId);
        }
    }

    public void setTitle(String title) {
        if (mTitle != null) {
            mTitle.setText(title);
        }
    }
}
