/*
 * Thin wrapper over android.util.Base64 with NO_WRAP, so even a long signature comes out with no
 * newline.
 */
package com.dalrirel.uapp_contexhub_lib;

/**
 * Base64 text of the request signature (standard alphabet, no line breaks, so it can go into a
 * form field as one value).
 */
public class Base64 {

    public static String encodeToString(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
