/*
 * Applies the app's font, through FontHelper, to text views whose layout sets custom_font. It
 * keeps the bold or italic style the view already has. Views created in code and the layout editor
 * preview keep the default font.
 */
package com.dalrirel.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalrirel.uapp.R;
import com.dalrirel.utils.FontHelper;

/**
 * 布局里设了 custom_font 的 TextView 使用应用的字体（由 FontHelper 提供），保留原有的粗体/斜体
 */
public class FontTextView extends TextView {

    public FontTextView(Context context) {
        super(context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);
        String font = ta.getString(R.styleable.FontTextView_custom_font);
        ta.recycle();
        // Only whether custom_font is present matters; its value is not passed on, and the layout
        // editor preview is skipped.
        if (font != null && !isInEditMode()) {
            Typeface typeface = getTypeface();
            // Passes the current style so that bold or italic set in XML survives the font change;
            // with no typeface set, normal is used.
            FontHelper.getInstance(context).applyFont(this, typeface == null ? Typeface.NORMAL : typeface.getStyle());
        }
    }
}
