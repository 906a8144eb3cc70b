/*
 * Counts down on a resend button: startCounting disables the view and shows the remaining seconds
 * through a format string, then mTick decrements once a second. When the count reaches 0, mTick
 * restores the original text and enables the view again. The format, the start count and the idle
 * text come from the counting_button attributes, with fallbacks, and detaching cancels the
 * countdown.
 */
package com.dalrirel.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalrirel.uapp.R;

/**
 * 重新发送验证码的倒计时：startCounting 后按 text_format 显示剩余秒数并不可点击，
 * 数到 0 后恢复为 text 并可再次点击
 */
public class CountTextView extends TextView {

    private static final int DEFAULT_MAX_COUNT = 60;

    private String mTextFormat;
    private int mMaxCount;
    private CharSequence mText;
    private int mCount;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mCount--;
            // With the default of 60, the view shows 60 down to 1 and returns to its idle text
            // after 60 seconds; with a max_count of 0, it shows 0 for one second first.
            if (mCount > 0) {
                setText(String.format(mTextFormat, mCount));
                postDelayed(this, 1000);
            } else {
                setText(mText);
                setEnabled(true);
            }
        }
    };

    public CountTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.counting_button);
        mTextFormat = ta.getString(R.styleable.counting_button_text_format);
        mMaxCount = ta.getInt(R.styleable.counting_button_max_count, DEFAULT_MAX_COUNT);
        mText = ta.getText(R.styleable.counting_button_text);
        ta.recycle();
        if (mTextFormat == null) {
            mTextFormat = "%d秒后重新发送";
        }
        if (mText == null) {
            // Without a text attribute, the idle text is whatever the TextView got from its own
            // attributes.
            mText = getText();
        } else {
            setText(mText);
        }
    }

    /**
     * 开始（或重新开始）倒计时
     */
    public void startCounting() {
        // Restarting cancels the running tick, so clicking again never makes the count drop twice
        // per second.
        removeCallbacks(mTick);
        mCount = mMaxCount;
        setEnabled(false);
        setText(String.format(mTextFormat, mCount));
        postDelayed(mTick, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mTick);
        super.onDetachedFromWindow();
    }
}
