/*
 * Checks the location flow end to end. An account is added to StubServer, the tab holder opens at
 * fixed coordinates, and Robolectric's ActivityManager is made to report HolderActivity as the top
 * task. Clicking the wallet tab must then lead to a UgethintActivity launch carrying the fence's
 * reward and title. The ledger must show the same amount credited to the account.
 */
package com.dalrirel.uapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The location reported on a tab change, and the reward of the fence it lies in shown. */
public class UpdateLocationReceiverTest extends AppTest {

    @Test
    public void aTabChangeInsideAFenceReportsTheLocationAndShowsItsReward() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Accounts.Account a = StubServer.get().accounts.add("13900000812", "abc123", "逛商圈");
        TabActivity holder = Drive.tabs(a.phone, 26.0728, 119.3160);
        Stores.located();
        // the phone reports the app in front
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = new ComponentName(app, HolderActivity.class);
        // setTasks replaces what ActivityManager.getRunningTasks returns under Robolectric, so the
        // one task, topped by HolderActivity, is all the app can see.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(front));

        holder.findViewById(R.id.tab_icon_wallet).performClick();
        Intent shown;
        // Other screens may be started before the reward screen, so launches are skipped until one
        // names UgethintActivity; each wait takes up to 20000 in Drive.nextActivity.
        do {
            shown = Drive.nextActivity(20000);
        } while (!shown.getComponent().getClassName().equals(UgethintActivity.class.getName()));
        assertEquals("2", shown.getStringExtra(UgethintActivity.COUNT));
        assertEquals("逛三坊七巷", shown.getStringExtra(UgethintActivity.TITLE));
        assertEquals(2, StubServer.get().ledger.balance(a));
    }
}
