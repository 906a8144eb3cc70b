/*
 * Process-wide mutable static holders for a user phone and a user id.
 */
package com.dalrirel.uapp;

public class MasterUser {
    public static String USER_PHONE = "15000000000";
    public static String USER_ID = "";
}
