/*
 * A ScrollView in which descendants tagged with a string containing "sticky" stay pinned at the
 * top once scrolled past. After each layout the tagged views are collected. After each layout or
 * scroll, updateStuckView picks the view pinned now and how far the next one pushes it up.
 * dispatchDraw paints that view again at the top of the visible area, and dispatchTouchEvent
 * shifts touches on the painted copy onto the real view so it still responds. Scroll changes are
 * also forwarded to an optional listener and to an end-of-content listener.
 */
package com.emilsjolander.components.StickyScrollViewItems;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.dalrirel.uapp.R;

import java.util.ArrayList;

/**
 * 子 View 吸顶的 ScrollView：tag 含 "sticky" 的子 View 滚到顶部后停在顶部，
 * 下一个吸顶 View 到来时把它顶上去。吸顶的 View 另画一份在顶部（下方可画 stuckShadowDrawable），
 * 内容变化后需要 invalidate() 本 View 重画。
 * 另外提供滚动监听和滚动到底部的监听。
 */
public class StickyScrollView extends ScrollView {

    public static final String STICKY_TAG = "sticky";

    /**
     * Rebuilt on every layout, in depth-first child order.
     */
    private ArrayList<View> mStickyViews = new ArrayList<View>();
    private View mStuckView;
    /** 吸顶 View 被下一个吸顶 View 顶上去的距离（<= 0） */
    private int mStuckOffset;
    private int mShadowHeight;
    private Drawable mShadowDrawable;
    /**
     * Decided on ACTION_DOWN and kept for the whole gesture, so move and up events follow where
     * the down landed.
     */
    private boolean mRedirectTouch;
    private float mTouchOffsetY;
    private OnScrollChangedListener mOnScrollListener;
    private IOnScrollToEnd mOnScrollToEnd;

    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    public interface IOnScrollToEnd {
        void onScrollToEnd();
    }

    public StickyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.StickyScrollView);
        mShadowHeight = ta.getDimensionPixelSize(R.styleable.StickyScrollView_stuckShadowHeight, 0);
        mShadowDrawable = ta.getDrawable(R.styleable.StickyScrollView_stuckShadowDrawable);
        ta.recycle();
    }

    /**
     * listener 可以为 null
     */
    public void setOnScrollListener(OnScrollChangedListener listener) {
        mOnScrollListener = listener;
    }

    public void setOnScrollToEndListener(IOnScrollToEnd listener) {
        mOnScrollToEnd = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Cleared on each layout so that removed or re-tagged views are not kept.
        mStickyViews.clear();
        if (getChildCount() > 0) {
            findStickyViews(getChildAt(0));
        }
        updateStuckView();
    }

    private void findStickyViews(View view) {
        Object tag = view.getTag();
        // Once a view is sticky its children are not searched, so sticky views nested inside it
        // are never collected.
        if (tag instanceof String && ((String) tag).contains(STICKY_TAG)) {
            mStickyViews.add(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                findStickyViews(group.getChildAt(i));
            }
        }
    }

    /** View 在滚动内容里的上边位置 */
    private int getTopInContent(View view) {
        int top = view.getTop();
        ViewParent parent = view.getParent();
        // Sums getTop up the parent chain until this ScrollView, including the scroll child's own
        // top; for example, a view 10 px inside a group at 200 gives 210.
        while (parent != this && parent instanceof View) {
            top += ((View) parent).getTop();
            parent = parent.getParent();
        }
        return top;
    }

    private int getLeftInContent(View view) {
        int left = view.getLeft();
        ViewParent parent = view.getParent();
        while (parent != this && parent instanceof View) {
            left += ((View) parent).getLeft();
            parent = parent.getParent();
        }
        return left;
    }

    private void updateStuckView() {
        View stuck = null;
        View next = null;
        int stuckTop = 0;
        int nextTop = 0;
        for (View view : mStickyViews) {
            if (view.getVisibility() != VISIBLE) {
                continue;
            }
            // Position relative to the visible top; zero or less means the view has been scrolled
            // to or past the top.
            int top = getTopInContent(view) - getScrollY();
            if (top <= 0) {
                // Among views at or above the top, the lowest one (largest top) wins, which is the
                // one passed most recently.
                if (stuck == null || top > stuckTop) {
                    stuck = view;
                    stuckTop = top;
                }
            } else if (next == null || top < nextTop) {
                next = view;
                nextTop = top;
            }
        }
        mStuckView = stuck;
        mStuckOffset = 0;
        if (stuck != null && next != null) {
            // Example: a stuck height of 48 with the next view 30 px from the top gives -18,
            // drawing the copy 18 px higher; when the next view is 48 px or more away the offset
            // stays 0.
            mStuckOffset = Math.min(0, nextTop - stuck.getHeight());
        }
        // Redraws every time, since the pinned copy exists only in dispatchDraw.
        invalidate();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateStuckView();
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollChanged(l, t, oldl, oldt);
        }
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        // Fires when the bottom of the visible area, t + height, reaches the child's bottom plus
        // the bottom padding; it fires on every scroll step while that holds.
        if (mOnScrollToEnd != null && child != null && t + getHeight() >= child.getBottom() + getPaddingBottom()) {
            mOnScrollToEnd.onScrollToEnd();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mStuckView == null) {
            return;
        }
        int width = mStuckView.getWidth();
        int height = mStuckView.getHeight();
        canvas.save();
        // getScrollY places the copy at the visible top in content coordinates; the negative
        // offset lifts it as the next sticky view approaches.
        canvas.translate(getLeftInContent(mStuckView), getScrollY() + mStuckOffset);
        // The first clip includes the strip under the view so that the shadow can be drawn there.
        canvas.clipRect(0, 0, width, height + mShadowHeight);
        if (mShadowDrawable != null && mShadowHeight > 0) {
            mShadowDrawable.setBounds(0, height, width, height + mShadowHeight);
            mShadowDrawable.draw(canvas);
        }
        // The narrower clip keeps the view's own drawing out of the shadow strip.
        canvas.clipRect(0, 0, width, height);
        mStuckView.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mRedirectTouch = false;
            if (mStuckView != null) {
                int left = getLeftInContent(mStuckView) - getScrollX();
                // Hit-tests in this view's coordinates against the visible part of the painted
                // copy; its height shrinks by the push-up offset.
                mRedirectTouch = ev.getY() >= 0 && ev.getY() <= mStuckView.getHeight() + mStuckOffset
                        && ev.getX() >= left && ev.getX() <= left + mStuckView.getWidth();
                // 顶部画出的位置到 View 真实位置的距离，整个手势内不变
                mTouchOffsetY = getTopInContent(mStuckView) - getScrollY() - mStuckOffset;
            }
        }
        if (mRedirectTouch) {
            // The shift moves the touch onto the real view. Example: real view 300 px above the
            // visible top, offset 0: a tap at y 10 is delivered at -290, which lands 10 px into
            // the real view.
            ev.offsetLocation(0, mTouchOffsetY);
        }
        boolean handled = super.dispatchTouchEvent(ev);
        if (mRedirectTouch) {
            // Undoes the shift, because the caller still holds this same event object.
            ev.offsetLocation(0, -mTouchOffsetY);
        }
        int action = ev.getAction();
        // The gesture ends here; the next down decides the redirect afresh.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mRedirectTouch = false;
        }
        return handled;
    }
}
