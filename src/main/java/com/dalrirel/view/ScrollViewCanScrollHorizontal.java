/*
 * A vertical ScrollView that lets horizontal drags through to its children. It records where a
 * touch went down, and on each move it declines to intercept when the drag so far is more
 * horizontal than vertical.
 */
package com.dalrirel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 竖向 ScrollView，横向滑动不拦截，交给里面的 ViewPager
 */
public class ScrollViewCanScrollHorizontal extends ScrollView {

    private float mDownX;
    private float mDownY;

    public ScrollViewCanScrollHorizontal(Context context) {
        super(context);
    }

    public ScrollViewCanScrollHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down position is the reference for every later move of the same gesture.
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // 横向位移大于纵向位移时不拦截
                if (Math.abs(ev.getX() - mDownX) > Math.abs(ev.getY() - mDownY)) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
