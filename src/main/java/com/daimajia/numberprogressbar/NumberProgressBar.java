/*
 * Draws a horizontal progress bar as three pieces on one centre line: a reached bar, the
 * percentage text and an unreached bar. Sizes and colours are read once in the constructor and
 * pushed into the three paints. onMeasure makes the height fit the tallest piece, and onDraw lays
 * the pieces out from left to right using the current progress and max.
 */
package com.daimajia.numberprogressbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dalrirel.uapp.R;

/**
 * 横向进度条：已完成的线 + 百分比文字 + 未完成的线。
 * 默认样式可由主题的 numberProgressBarStyle 提供
 */
public class NumberProgressBar extends View {

    private int mMax;
    private int mProgress;
    private int mReachedColor;
    private int mUnreachedColor;
    private int mTextColor;
    private float mReachedBarHeight;
    private float mUnreachedBarHeight;
    private float mTextSize;
    private float mTextOffset;
    private boolean mTextVisible;

    private Paint mReachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mUnreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.NumberProgressBar, R.attr.numberProgressBarStyle, 0);
        mProgress = ta.getInt(R.styleable.NumberProgressBar_progress, 0);
        mMax = ta.getInt(R.styleable.NumberProgressBar_max, 100);
        mReachedColor = ta.getColor(R.styleable.NumberProgressBar_progress_reached_color, 0xFFC24C9F);
        mUnreachedColor = ta.getColor(R.styleable.NumberProgressBar_progress_unreached_color, 0xFFCCCCCC);
        // The default text colour is the reached colour that has already been resolved, so this
        // read must come after it.
        mTextColor = ta.getColor(R.styleable.NumberProgressBar_progress_text_color, mReachedColor);
        mReachedBarHeight = ta.getDimension(R.styleable.NumberProgressBar_progress_reached_bar_height, dp(1.5f));
        mUnreachedBarHeight = ta.getDimension(R.styleable.NumberProgressBar_progress_unreached_bar_height, dp(1f));
        mTextSize = ta.getDimension(R.styleable.NumberProgressBar_progress_text_size,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        mTextOffset = ta.getDimension(R.styleable.NumberProgressBar_progress_text_offset, dp(3f));
        // 枚举 visible = 0, invisible = 1
        mTextVisible = ta.getInt(R.styleable.NumberProgressBar_progress_text_visibility, 0) == 0;
        ta.recycle();

        // Colours and text size go into the paints only here; none of the setters changes them
        // later.
        mReachedPaint.setColor(mReachedColor);
        mUnreachedPaint.setColor(mUnreachedColor);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mTextSize);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Non-positive values are ignored, and the previous max stays in effect.
     */
    public void setMax(int max) {
        if (max > 0) {
            mMax = max;
            invalidate();
        }
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content height is the thicker of the two bars, or the text line height (descent
        // minus the negative ascent) when the text is shown. It is rounded up and the vertical
        // padding is added.
        float content = Math.max(Math.max(mReachedBarHeight, mUnreachedBarHeight),
                mTextVisible ? mTextPaint.descent() - mTextPaint.ascent() : 0);
        int height = (int) Math.ceil(content) + getPaddingTop() + getPaddingBottom();
        // Width takes the full size the parent offers, falling back to the suggested minimum only
        // when the spec is unspecified.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int progress = Math.max(0, Math.min(mProgress, mMax));
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        // An integer percentage of the clamped progress, truncated, so it stays between 0% and
        // 100%; for example, 1 of 3 gives "33%".
        String text = progress * 100 / mMax + "%";
        float textWidth = mTextVisible ? mTextPaint.measureText(text) : 0;
        // Reserves the text width plus an offset on each side, or nothing when the text is hidden,
        // so the bars then share the full width.
        float textSpace = mTextVisible ? textWidth + mTextOffset * 2 : 0;
        // Example: with 300px of content, 30px of text and an offset of 3, the bars share 264px.
        // At 50 of 100 the reached bar ends at left+132, the text starts at 135 and the unreached
        // bar starts at 168. At 100 the unreached start equals right, so that bar is skipped.
        float reachedEnd = left + (right - left - textSpace) * progress / mMax;

        if (reachedEnd > left) {
            canvas.drawRect(left, centerY - mReachedBarHeight / 2, reachedEnd,
                    centerY + mReachedBarHeight / 2, mReachedPaint);
        }
        float unreachedStart = reachedEnd;
        if (mTextVisible) {
            // At zero progress there is no reached bar, so the text starts at the left edge
            // without the leading offset.
            float textX = progress > 0 ? reachedEnd + mTextOffset : reachedEnd;
            // Subtracting half of ascent plus descent centres the glyphs on centerY rather than
            // placing the baseline there.
            canvas.drawText(text, textX, centerY - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
            unreachedStart = textX + textWidth + mTextOffset;
        }
        if (unreachedStart < right) {
            canvas.drawRect(unreachedStart, centerY - mUnreachedBarHeight / 2, right,
                    centerY + mUnreachedBarHeight / 2, mUnreachedPaint);
        }
    }
}
