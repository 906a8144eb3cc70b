/*
 * Gson model holding only a level name, which is null when absent.
 */
package com.dalrirel.uapp_mvp.models;

/**
 * The level the user will hold next month at the current spend.
 */
public class ComingLevelBean {
    private String name;

    public String getName() {
        return name;
    }
}
