/*
 * Base class that gives each presenter a log tag equal to its runtime class name.
 */
package com.dalrirel.uapp_mvp.presenters;

public class BasePresenter {
    protected final String TAG = getClass().getName();
}
