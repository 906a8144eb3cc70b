/*
 * Draws a circular progress gauge whose arc is open at the bottom. The constructor reads the
 * styled attributes once. Each draw then rebuilds the arc box from the current size and padding,
 * paints the whole unfinished arc, paints the finished part over it, and adds the centred number
 * with its suffix and the optional text in the gap. The setters only store a value and call
 * invalidate, so a change shows on the next onDraw.
 */
package com.daimajia.numberprogressbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dalrirel.uapp.R;

/**
 * 圆弧进度：底部开口的圆弧，已完成部分与未完成部分颜色不同；
 * 中间是进度数字和后缀（arc_progress_visibility 为 false 时不画），开口处可画 arc_bottom_text
 */
public class ArcProgress extends View {

    /**
     * The raw value as set. onDraw clamps it for the arc but prints it unchanged, so 150 of 100
     * fills the arc and the label reads "150".
     */
    private int mProgress;
    private int mMax;
    private boolean mProgressVisible;
    /**
     * The length of the drawn arc in degrees. The bottom gap is 360 minus this, which is 72
     * degrees with the default of 288.
     */
    private float mArcAngle;
    private float mStrokeWidth;
    private int mFinishedColor;
    private int mUnfinishedColor;
    private float mTextSize;
    private int mTextColor;
    private String mSuffixText;
    private float mSuffixTextSize;
    private float mSuffixTextPadding;
    private String mBottomText;
    private float mBottomTextSize;

    private Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mArcRect = new RectF();

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ArcProgress);
        mProgress = ta.getInt(R.styleable.ArcProgress_arc_progress, 0);
        mProgressVisible = ta.getBoolean(R.styleable.ArcProgress_arc_progress_visibility, true);
        mArcAngle = ta.getFloat(R.styleable.ArcProgress_arc_angle, 288f);
        mStrokeWidth = ta.getDimension(R.styleable.ArcProgress_arc_stroke_width, dp(4f));
        mMax = ta.getInt(R.styleable.ArcProgress_arc_max, 100);
        mUnfinishedColor = ta.getColor(R.styleable.ArcProgress_arc_unfinished_color, 0x66FFFFFF);
        mFinishedColor = ta.getColor(R.styleable.ArcProgress_arc_finished_color, Color.WHITE);
        mTextSize = ta.getDimension(R.styleable.ArcProgress_arc_text_size, sp(40f));
        mTextColor = ta.getColor(R.styleable.ArcProgress_arc_text_color, Color.WHITE);
        mSuffixText = ta.getString(R.styleable.ArcProgress_arc_suffix_text);
        mSuffixTextSize = ta.getDimension(R.styleable.ArcProgress_arc_suffix_text_size, sp(15f));
        mSuffixTextPadding = ta.getDimension(R.styleable.ArcProgress_arc_suffix_text_padding, dp(4f));
        mBottomText = ta.getString(R.styleable.ArcProgress_arc_bottom_text);
        mBottomTextSize = ta.getDimension(R.styleable.ArcProgress_arc_bottom_text_size, sp(10f));
        ta.recycle();
        if (mSuffixText == null) {
            mSuffixText = "%";
        }
        // Keeps the divisor in onDraw positive, because a zero or negative max from XML would
        // otherwise divide the sweep by zero or flip its sign.
        if (mMax <= 0) {
            mMax = 100;
        }
        // Stroke style makes drawArc draw only the outline, at the width set in onDraw. Round caps
        // give both arc ends, and the end of the finished part, rounded tips.
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    public void setFinishedStrokeColor(int color) {
        mFinishedColor = color;
        invalidate();
    }

    public void setUnfinishedStrokeColor(int color) {
        mUnfinishedColor = color;
        invalidate();
    }

    /**
     * 保存原值，超出 max 时按满圆弧画
     */
    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Non-positive values are ignored, which keeps the rule that mMax is above zero.
     */
    public void setMax(int max) {
        if (max > 0) {
            mMax = max;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a 100dp square; resolveSize keeps an exact size from the parent and caps the
        // square at an AT_MOST limit.
        int size = (int) dp(100f);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The stroke is centred on the path, so shrinking by one stroke width keeps its outer half
        // inside the content box. In a 100dp box with a 4dp stroke the radius is 48dp and the
        // outer edge reaches 50dp.
        float diameter = Math.min(contentWidth, contentHeight) - mStrokeWidth;
        float cx = getPaddingLeft() + contentWidth / 2f;
        float cy = getPaddingTop() + contentHeight / 2f;
        mArcRect.set(cx - diameter / 2, cy - diameter / 2, cx + diameter / 2, cy + diameter / 2);

        // 开口朝下，圆弧从左下起顺时针
        float startAngle = 270 - mArcAngle / 2f;
        // Negative progress draws no finished part, and progress above max draws the full arc.
        int progress = Math.max(0, Math.min(mProgress, mMax));
        // Canvas angles grow clockwise from three o'clock, so with 288 degrees the arc starts at
        // 126, which is lower left, and ends at 414, which is 54, lower right. Progress 50 of 100
        // gives a 144-degree sweep that ends at 270, straight up.
        float finishedSweep = mArcAngle * progress / mMax;
        mArcPaint.setStrokeWidth(mStrokeWidth);
        mArcPaint.setColor(mUnfinishedColor);
        // The unfinished colour is laid along the whole arc first, and the finished part is drawn
        // over it. This order decides which colour shows where the two overlap.
        canvas.drawArc(mArcRect, startAngle, mArcAngle, false, mArcPaint);
        if (finishedSweep > 0) {
            mArcPaint.setColor(mFinishedColor);
            canvas.drawArc(mArcRect, startAngle, finishedSweep, false, mArcPaint);
        }

        if (mProgressVisible) {
            String text = String.valueOf(mProgress);
            mTextPaint.setColor(mTextColor);
            mTextPaint.setTextSize(mTextSize);
            float textWidth = mTextPaint.measureText(text);
            // Ascent is negative, so half this sum is the distance from the baseline to the glyph
            // centre. With ascent -37 and descent 10 the baseline lands 13.5 below cy, which puts
            // the text centre on cy.
            float textHeight = mTextPaint.descent() + mTextPaint.ascent();
            float baseline = cy - textHeight / 2;
            mTextPaint.setTextSize(mSuffixTextSize);
            // The suffix is measured at its own size, and the number size is set again before the
            // number is drawn. The padding counts only when the suffix has characters.
            float suffixWidth = mSuffixText.length() > 0 ? mTextPaint.measureText(mSuffixText) + mSuffixTextPadding : 0;
            // Centres the number and the suffix together as one block around cx.
            float textX = cx - (textWidth + suffixWidth) / 2;
            mTextPaint.setTextSize(mTextSize);
            canvas.drawText(text, textX, baseline, mTextPaint);
            if (suffixWidth > 0) {
                mTextPaint.setTextSize(mSuffixTextSize);
                // The suffix shares the number's baseline, so the smaller text sits on the same
                // line after the padding gap.
                canvas.drawText(mSuffixText, textX + textWidth + mSuffixTextPadding, baseline, mTextPaint);
            }
        }

        if (mBottomText != null) {
            mTextPaint.setColor(mTextColor);
            mTextPaint.setTextSize(mBottomTextSize);
            // 开口处的高度：圆弧两端点所在的位置
            double halfGap = Math.toRadians((360 - mArcAngle) / 2f);
            float gapY = cy + (float) (diameter / 2 * Math.cos(halfGap));
            float bottomY = mArcRect.bottom;
            // Centres the bottom text vertically between the arc ends and the bottom of the arc
            // box, using the same ascent/descent correction as the number.
            float baseline = (gapY + bottomY) / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            canvas.drawText(mBottomText, cx - mTextPaint.measureText(mBottomText) / 2, baseline, mTextPaint);
        }
    }
}
