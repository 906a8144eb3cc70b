/*
 * Keeps the screen density and the default display in statics, so views can convert dp to pixels
 * without a Context. Until init runs, dip2px scales by 1 and getDisplay returns null.
 */
package com.dalrirel.utils;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

/**
 * Screen density and display; init must run before dip2px.
 */
public class DensityHelper {

    private static float sDensity = 1f;
    private static Display sDisplay;

    public static void init(Context context) {
        sDensity = context.getResources().getDisplayMetrics().density;
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        sDisplay = wm.getDefaultDisplay();
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 1.5 gives 15 px, and 3 dp at density 1.5 gives
     * 4.5, which rounds to 5.
     */
    public static int dip2px(float dp) {
        return Math.round(dp * sDensity);
    }

    public static Display getDisplay() {
        return sDisplay;
    }
}
