/*
 * Read-only Gson model of this month's gained coins and the monthly cap. Both read as 0 when
 * absent.
 */
package com.dalrirel.uapp_mvp.models;

/**
 * U info of a user: coins gained this month by non-consumption actions and their monthly limit,
 * e.g. {"current":10,"limit":100}.
 */
public class UInfo {
    private int limit;
    private int current;

    public int getLimit() {
        return limit;
    }

    public int getCurrent() {
        return current;
    }
}
