package com.dalrirel.uapp;

import static org.junit.Assert.assertTrue;

import com.dalrirel.location.Sensors;
import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The coin count refreshed by the refresh broadcast, through the receiver the manifest registers. */
@Config(shadows = {RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class,
        RealTabs.Children.class})
public class RefreshBroadcastTest extends AppTest {

    @Test
    public void theRefreshLoadsTheCoinBalance() throws Exception {
        Sensors.newProcess();
        Accounts.Account a = StubServer.get().accounts.byPhone("13800000001");
        Drive.signedIn(a.phone);
        Dalrirel.setUserCoin(0);
        final int balance = StubServer.get().ledger.balance(a);
        assertTrue(balance > 0);
        RefreshBroadcast.sendRefresh(RuntimeEnvironment.getApplication());
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return Dalrirel.getUserInfo().getCoin() == balance;
            }
        });
    }
}
