/*
 * Loads one Typeface from the app assets on the first getInstance call and applies it to text
 * views on request. The singleton is built from the application context, and every later caller
 * shares its typeface.
 */
package com.dalrirel.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The app's custom font, loaded once from assets.
 */
public class FontHelper {

    private static final String TAG = FontHelper.class.getSimpleName();
    private static final String FONT_PATH = "fonts/msjh.ttf";
    private static FontHelper sInstance;
    private Typeface mTypeface;

    private FontHelper(Context context) {
        try {
            // A missing or unreadable font file makes createFromAsset throw. Catching it leaves
            // mTypeface null.
            mTypeface = Typeface.createFromAsset(context.getAssets(), FONT_PATH);
        } catch (RuntimeException e) {
            // no font: the views keep the system font
            Log.e(TAG, "font not loaded: " + FONT_PATH);
        }
    }

    /**
     * Synchronized so that two threads asking at the same moment still build only one instance.
     */
    public static synchronized FontHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FontHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public void applyFont(TextView view, int typefaceStyle) {
        // With a null typeface, setTypeface still applies the style to the view's default family,
        // so bold and italic keep working.
        view.setTypeface(mTypeface, typefaceStyle);
    }
}
