/*
 * Shows a check-state label as an icon plus text, inflated from R.layout.c_radiobutton, and takes
 * its icons, text and text color from XML attributes. setCheck swaps between the checked and
 * unchecked drawables and mirrors the state into setSelected so selectors can style it. It only
 * changes when setCheck is called, since clicks themselves toggle nothing; TabWrapper makes the
 * calls for a group.
 */
package com.dalrirel.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrirel.uapp.R;

/**
 * 左图标右文字的单选标签，选中与未选中显示不同的图标；
 * 一组标签只选中一个由 TabWrapper 或调用方负责
 */
public class CRadioButton extends LinearLayout {

    private ImageView mIconView;
    private TextView mTextView;
    private Drawable mCheckedImg;
    private Drawable mUncheckedImg;
    private boolean mChecked = false;

    /**
     * The only constructor takes an AttributeSet, so the view is meant to be built from XML.
     */
    public CRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Clickable so that click listeners, such as the one TabWrapper sets, receive taps on the
        // whole row.
        setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.c_radiobutton, this);
        mIconView = (ImageView) findViewById(R.id.radio_left_icon);
        mTextView = (TextView) findViewById(R.id.radio_text);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CRadioButton);
        mCheckedImg = ta.getDrawable(R.styleable.CRadioButton_checked_img);
        mUncheckedImg = ta.getDrawable(R.styleable.CRadioButton_unchecked_img);
        mTextView.setText(ta.getText(R.styleable.CRadioButton_radio_text));
        ColorStateList textColor = ta.getColorStateList(R.styleable.CRadioButton_textColor);
        // Without a textColor attribute, the color from the inflated layout stays.
        if (textColor != null) {
            mTextView.setTextColor(textColor);
        }
        ta.recycle();
        // Every button starts unchecked, showing the unchecked icon.
        setCheck(false);
    }

    public void setCheck(boolean checked) {
        mChecked = checked;
        Drawable icon = checked ? mCheckedImg : mUncheckedImg;
        mIconView.setImageDrawable(icon);
        // A state with no drawable hides the icon completely, so the text can stay centered.
        mIconView.setVisibility(icon == null ? GONE : VISIBLE);
        // 文字颜色和背景可用 state_selected 区分选中状态
        setSelected(checked);
    }

    public boolean isChecked() {
        return mChecked;
    }
}
