/*
 * Wraps android.util.Log behind one static flag, off by default, shared by every caller. Output
 * appears only after setDebug(true). Callers still build their message strings while the flag is
 * off.
 */
package com.dalrirel.utils;

/**
 * android.util.Log behind a switch: nothing is printed while debug is off.
 */
public class Log {

    private static boolean sDebug = false;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public static void d(String tag, String msg) {
        if (sDebug) android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (sDebug) android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (sDebug) android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (sDebug) android.util.Log.e(tag, msg);
    }
}
