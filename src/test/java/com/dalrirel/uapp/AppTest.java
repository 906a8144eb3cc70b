package com.dalrirel.uapp;

import android.provider.Settings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** A test of the app on this host: the server stand-in up, and a device that has an ANDROID_ID as phones do. */
@RunWith(UappTestRunner.class)
public abstract class AppTest {

    @Before
    public void device() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2b8c0d91e34a77");
        Drive.unlocate();
    }
}
