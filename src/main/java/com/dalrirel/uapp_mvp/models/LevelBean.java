/*
 * Gson model of a level. NextLevelBean inherits both fields, so renaming one changes how both
 * answers parse.
 */
package com.dalrirel.uapp_mvp.models;

/**
 * The user's current level: its name ("0".."5") and the spend threshold of that level.
 */
public class LevelBean {
    private String name;
    private int limitation;

    public int getLimitation() {
        return limitation;
    }

    public String getName() {
        return name;
    }
}
