/*
 * One-method contract that TaskDetector implements to show a task message at most once.
 */
package com.dalrirel.decorator;

import android.content.Context;

public interface IOnce {
    public void showOnce(Context context, boolean bShowCompleted);
}
