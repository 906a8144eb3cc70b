/*
 * Refuses all touch input, so pages can change only through setCurrentItem.
 */
package com.dalrirel.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 不响应手势的 ViewPager，只能用 setCurrentItem 切换页面
 */
public class UnTouchViewPager extends ViewPager {

    public UnTouchViewPager(Context context) {
        super(context);
    }

    public UnTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false from both methods means the pager never takes or handles a drag, while
        // its children still get their touches.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
