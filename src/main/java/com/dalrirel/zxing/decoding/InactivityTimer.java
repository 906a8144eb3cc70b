/*
 * Finishes the given activity after five minutes without a call to onActivity. Each onActivity
 * cancels the pending task and schedules a new one on a single daemon thread. When the task fires,
 * finish is posted to the UI thread. shutdown cancels the task and stops the executor, after which
 * onActivity schedules nothing.
 */
package com.dalrirel.zxing.decoding;

import android.app.Activity;

import com.dalrirel.utils.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 扫码页长时间没有扫到东西就关掉，省电。创建时开始计时，每次 onActivity 重新计时。
 */
public final class InactivityTimer {

    private static final String TAG = InactivityTimer.class.getSimpleName();
    /**
     * 5 * 60 = 300 seconds.
     */
    private static final long INACTIVITY_DELAY_SECONDS = 5 * 60;

    private final Activity mActivity;
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "uapp-inactivity");
                    // Daemon, so the timer thread never keeps the process alive on its own.
                    thread.setDaemon(true);
                    return thread;
                }
            });
    private ScheduledFuture<?> mFuture;

    public InactivityTimer(Activity activity) {
        mActivity = activity;
        onActivity();
    }

    /**
     * Synchronized with shutdown so that a reschedule cannot slip in between cancel and
     * shutdownNow.
     */
    public synchronized void onActivity() {
        cancel();
        // Once the executor is shut down, schedule would throw RejectedExecutionException, so this
        // returns instead.
        if (mExecutor.isShutdown()) {
            return;
        }
        mFuture = mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, " 长时间未扫码，关闭扫码页");
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.finish();
                    }
                });
            }
        }, INACTIVITY_DELAY_SECONDS, TimeUnit.SECONDS);
    }

    public synchronized void shutdown() {
        cancel();
        mExecutor.shutdownNow();
    }

    private void cancel() {
        if (mFuture != null) {
            // Passing true interrupts the task if it is already running.
            mFuture.cancel(true);
            mFuture = null;
        }
    }
}
