/*
 * Signs an account in, zeroes the app's cached coin count, sends the refresh broadcast and waits
 * until the count equals the stub server's ledger balance for that account.
 */
package com.dalrirel.uapp;

import static org.junit.Assert.assertTrue;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The coin count refreshed by the refresh broadcast, through the receiver the manifest registers. */
public class RefreshBroadcastTest extends AppTest {

    @Test
    public void theRefreshLoadsTheCoinBalance() throws Exception {
        Accounts.Account a = StubServer.get().accounts.byPhone("13800000001");
        Drive.signedIn(a.phone);
        // Starting from 0, with the balance asserted positive, the wait can only end once the
        // refresh has loaded the server's value.
        Dalrirel.setUserCoin(0);
        final int balance = StubServer.get().ledger.balance(a);
        assertTrue(balance > 0);
        RefreshBroadcast.sendRefresh(RuntimeEnvironment.getApplication());
        // The receiver works asynchronously, so the test polls rather than checking right after
        // sending.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return Dalrirel.getUserInfo().getCoin() == balance;
            }
        });
    }
}
