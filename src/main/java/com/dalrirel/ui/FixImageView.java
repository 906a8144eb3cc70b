/*
 * Measures an image to the full width it is offered and a height that keeps the drawable's aspect
 * ratio. Without a drawable of known size, it measures like a plain ImageView.
 */
package com.dalrirel.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * 宽度撑满，高度按图片比例计算的 ImageView
 */
public class FixImageView extends ImageView {

    public FixImageView(Context context) {
        super(context);
    }

    public FixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        // Some drawables, such as plain colors, report -1 for their size, and dividing by it would
        // give a wrong or negative height.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored: a 600 by 400 drawable at a width of 1080 measures 720 high.
        int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
        setMeasuredDimension(width, height);
    }
}
