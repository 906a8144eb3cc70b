package com.dalrirel.uapp_mvp.models;

/**
 * The level above the current one: its name and the spend needed to reach it.
 */
public class NextLevelBean extends LevelBean {
}
