/*
 * Activity base that gives each subclass a log tag taken from getClass().
 */
package com.dalrirel.uapp;

import android.app.Activity;

/**
 * 普通页面的基类, 给子类提供以类名为值的日志 TAG.
 */
public class BaseActivity extends Activity {

    protected String TAG = getClass().getSimpleName();
}
