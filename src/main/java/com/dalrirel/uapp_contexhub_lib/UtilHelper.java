/*
 * Gives the current wall-clock time as a string formatted by Util.minsecToDate.
 */
package com.dalrirel.uapp_contexhub_lib;

import com.dalrirel.utils.Util;

public class UtilHelper {
    public static String getNow() {
        return Util.minsecToDate(System.currentTimeMillis());
    }

}
