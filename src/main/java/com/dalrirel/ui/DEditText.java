/*
 * Extends EditText with hint, length and not-empty options read from d_edittext attributes. The
 * constructor registers the view as its own focus listener, so leaving the field while it is
 * empty, or holds only spaces, puts an error mark on it, and only when verifyNotNull is set.
 */
package com.dalrirel.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.dalrirel.uapp.R;

/**
 * 输入框：d_hint 提示，maxLength 最大长度；verifyNotNull 时失去焦点且为空会提示 alertNotNull
 */
public class DEditText extends EditText implements View.OnFocusChangeListener {

    private boolean mVerifyNotNull;
    private CharSequence mAlertNotNull;

    public DEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.d_edittext);
        CharSequence hint = ta.getText(R.styleable.d_edittext_d_hint);
        if (hint != null) {
            setHint(hint);
        }
        int maxLength = ta.getInt(R.styleable.d_edittext_maxLength, 0);
        // A maxLength of 0 or less, including when the attribute is missing, adds no filter.
        if (maxLength > 0) {
            // This replaces any input filters the view already has.
            setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        mVerifyNotNull = ta.getBoolean(R.styleable.d_edittext_verifyNotNull, false);
        mAlertNotNull = ta.getText(R.styleable.d_edittext_alertNotNull);
        ta.recycle();
        if (mAlertNotNull == null) {
            mAlertNotNull = "不能为空";
        }
        // If a caller sets another focus listener, this check stops running unless that listener
        // calls onFocusChange here.
        setOnFocusChangeListener(this);
    }

    /**
     * 默认的焦点监听；调用方换成自己的监听时可以转调这里
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Because of trim, input of only spaces counts as empty.
        if (!hasFocus && mVerifyNotNull && getText().toString().trim().length() == 0) {
            setError(mAlertNotNull);
        }
    }
}
