/*
 * Adds a parallax effect to a ScrollView: on every scroll change, the first parallax_views_num
 * children of the content group move down by part of the scroll distance. Each later view in that
 * range moves a further inner_parallax_factor times slower. The scroll offset is then passed on to
 * an optional listener.
 */
package com.dalrirel.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.dalrirel.uapp.R;

/**
 * 视差滚动：内容里最前面的 parallax_views_num 个子 View 以 1/parallax_factor 的速度滚动，
 * 之后每个再慢 inner_parallax_factor 倍
 */
public class ParallaxScrollView extends ScrollView {

    private static final float DEFAULT_PARALLAX_FACTOR = 1.9f;

    private float mParallaxFactor;
    private float mInnerParallaxFactor;
    private int mParallaxViewsNum;
    private OnScrollChangedListener mOnScrollListener;

    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ParallaxScroll);
        mParallaxFactor = ta.getFloat(R.styleable.ParallaxScroll_parallax_factor, DEFAULT_PARALLAX_FACTOR);
        mInnerParallaxFactor = ta.getFloat(R.styleable.ParallaxScroll_inner_parallax_factor, DEFAULT_PARALLAX_FACTOR);
        // By default only the first child of the content moves with parallax.
        mParallaxViewsNum = ta.getInt(R.styleable.ParallaxScroll_parallax_views_num, 1);
        ta.recycle();
    }

    public void setOnScrollListener(OnScrollChangedListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        applyParallax(t);
        if (mOnScrollListener != null) {
            // The listener is called after the parallax views have been moved for this offset.
            mOnScrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    private void applyParallax(int t) {
        // Parallax needs the usual single child of a ScrollView to be a ViewGroup; otherwise
        // scrolling is left unchanged.
        if (getChildCount() == 0 || !(getChildAt(0) instanceof ViewGroup)) {
            return;
        }
        ViewGroup content = (ViewGroup) getChildAt(0);
        // Capped at the real child count, so a large parallax_views_num is harmless.
        int count = Math.min(mParallaxViewsNum, content.getChildCount());
        float factor = mParallaxFactor;
        for (int i = 0; i < count; i++) {
            View view = content.getChildAt(i);
            // 向下平移 t - t/factor，看起来只滚动了 t/factor
            view.setTranslationY(t - t / factor);
            factor *= mInnerParallaxFactor;
        }
    }
}
