/*
 * Regex checks for what a user types as a login: a mobile number or an email address. A null input
 * gives false instead of throwing.
 */
package com.dalrirel.utils;

import java.util.regex.Pattern;

/**
 * Checks of what the user types as a login.
 */
public class DataVerify {

    // mainland mobile: 11 digits, 1 then 3-9
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public static boolean isMobileNO(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }

    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
