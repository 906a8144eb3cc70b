package com.dalrirel.uapp_mvp.views;

import android.content.Intent;

import com.dalrirel.uapp.Drive;

/** The home tab as the start path opens it, for a signed-in account at 三坊七巷 in 福州市. */
public final class HomeTab {

    private HomeTab() {
    }

    /** The launcher's start for the account; the home tab. */
    public static HomeHolderActivity open(String phone) throws Exception {
        Drive.signedIn(phone);
        Drive.locate(26.072759, 119.315934, "福州市");
        Drive.start(Drive.launcher());
        Intent holder = Drive.nextActivity(20000);
        // FIXME until the tabs start their children under Robolectric: the tab's intent as HolderActivity builds it
        Intent i = new Intent(holder).setClass(org.robolectric.RuntimeEnvironment.getApplication(), HomeHolderActivity.class);
        i.putExtra("ispass", holder.getBooleanExtra("p_is_pass_city_verify", false));
        return (HomeHolderActivity) Drive.start(i);
    }
}
