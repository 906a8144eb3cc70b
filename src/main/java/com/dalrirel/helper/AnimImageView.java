/*
 * An ImageView that an animator can move along a path. Each animated PathPoint value is applied as
 * a translation of the view.
 */
package com.dalrirel.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 可沿路径移动的图片: 属性动画通过 setPathPoint 把图片平移到路径上的点.
 */
public class AnimImageView extends ImageView {

    public AnimImageView(Context context) {
        super(context);
    }

    public AnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * ObjectAnimator 的 "pathPoint" 属性.
     */
    public void setPathPoint(PathPoint point) {
        // Translation is relative to where layout placed the view, so path coordinates are offsets
        // from that spot. The control points and operation of the point are ignored here.
        setTranslationX(point.mX);
        setTranslationY(point.mY);
    }
}
