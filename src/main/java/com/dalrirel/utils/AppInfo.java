/*
 * Keeps the installed version name in a static field: init reads it from the PackageManager, and
 * getVersionName returns it. Calls made before init, or after init fails to find the package,
 * return null.
 */
package com.dalrirel.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Version of the installed app, read once at start.
 */
public class AppInfo {

    private static final String TAG = AppInfo.class.getSimpleName();
    private static String sVersionName;

    public static void init(Context context, String packageName) {
        try {
            sVersionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only logged, and the version name is left unset.
            Log.e(TAG, "package not found: " + packageName);
        }
    }

    public static String getVersionName() {
        return sVersionName;
    }
}
