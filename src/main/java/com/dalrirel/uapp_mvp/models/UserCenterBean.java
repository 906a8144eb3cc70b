/*
 * Holds the "pay_user" data the user center shows, filled by Gson from JSON. The balance, the sums
 * and the three level objects have getters only, so the object does not change after parsing, and
 * a field missing from the JSON keeps its Java default.
 */
package com.dalrirel.uapp_mvp.models;

import com.google.gson.annotations.SerializedName;

/**
 * The "pay_user" object as the user center reads it: balance, spend this month and next month,
 * and the current, coming and next levels.
 */
public class UserCenterBean {
    // The server may send a number or a string; Gson reads either into a String.
    private String balance;
    /**
     * When the JSON omits these keys, Gson leaves them at 0 rather than failing.
     */
    private int sum;
    private int coming_sum;
    private LevelBean level;
    /**
     * The Java field name differs from the JSON key, so this annotation is what maps
     * "coming_level" onto it; every other field is matched by its exact name.
     */
    @SerializedName("coming_level")
    private ComingLevelBean comint_level;
    private NextLevelBean next_level;

    public String getBalance() {
        return balance;
    }

    public int getSum() {
        return sum;
    }

    public int getComing_sum() {
        return coming_sum;
    }

    public LevelBean getLevel() {
        return level;
    }

    public ComingLevelBean getComint_level() {
        return comint_level;
    }

    public NextLevelBean getNext_level() {
        return next_level;
    }
}
