/*
 * Opens the app from the launcher as a signed-in account and waits until the home tab has rebuilt
 * its pager after its resume asks the server again, so tests start from settled lists. next and
 * pause give tests the next started activity of a class and enough app time between taps.
 */
package com.dalrirel.uapp_mvp.views;

import static org.robolectric.Shadows.shadowOf;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.R;


import java.time.Duration;

/** The home tab as the start path opens it, for a signed-in account in 福州市, outside its geofence. */
public final class HomeTab {

    /**
     * The FragmentPagerAdapter tag of the pager's first page.
     */
    private static final String PAGE_0 = "android:switcher:" + R.id.home_pager + ":0";

    private HomeTab() {
    }

    /** The launcher's start for the account, up to the holder of the tabs, once the home tab's first refresh is in. */
    public static TabActivity holder(String phone) throws Exception {
        TabActivity holder = Drive.tabs(phone, 26.0823, 119.2965);
        // the pages from the city check, rebuilt once the tab's resume has asked the server again
        final FragmentManager fm = ((HomeHolderActivity) holder.getLocalActivityManager().getCurrentActivity())
                .getSupportFragmentManager();
        final Fragment first = fm.findFragmentByTag(PAGE_0);
        // The condition holds once page 0 is a different fragment object from the one found right
        // after the start, meaning the pages were rebuilt. If there was no first page, it holds as
        // soon as any page 0 exists.
        Drive.within(new Drive.Condition() {
            @Override
            public boolean holds() {
                return fm.findFragmentByTag(PAGE_0) != first;
            }
        }, 3000);
        return holder;
    }

    /** The home tab of the start. */
    public static HomeHolderActivity open(String phone) throws Exception {
        return (HomeHolderActivity) holder(phone).getLocalActivityManager().getCurrentActivity();
    }

    /** The next activity of the class the app starts, past others it started before (the pre-home page). */
    public static Intent next(Class<?> c) throws Exception {
        Intent next;
        do {
            // Activities of other classes are dropped; a null result ends the loop and is returned
            // as is.
            next = Drive.nextActivity(20000);
        } while (next != null && !next.getComponent().getClassName().equals(c.getName()));
        return next;
    }

    /** Lets more app time pass than the app's fast double click guard (500 ms) between two taps. */
    public static void pause() {
        // idleFor moves the main looper's clock 600 ms ahead and runs whatever falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
