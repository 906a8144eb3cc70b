/*
 * Checks the city test that runs after logging in. Whether the city is not supported or the city
 * check gets no answer, the holder with its tabs still opens, and its extras say the check did not
 * pass. Each login goes through the shared AccountsTest helpers, on an account whose device is
 * already bound to this phone.
 */
package com.dalrirel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.HolderActivity;
import com.dalrirel.ui.fragment.AccountsTest;

import org.junit.Test;

/** The city check after logging in, in a city where U is not used (a supported city: LoginTest). */
public class SupCityVerifyHelperTest extends AccountsTest {

    @Test
    public void unsupportedCityStillOpensTheTabs() throws Exception {
        Accounts.Account a = account("abc123");
        accounts().activateDevice(deviceId(), a);
        // The phone is located with the city name given, and that name comes back in the p_city
        // extra.
        Drive.locate(24.479834, 118.089425, "厦门市");
        loginPage();
        logIn(a.phone, "abc123");
        Intent next = Drive.nextActivity(20000);
        assertEquals(HolderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("厦门市", next.getStringExtra("p_city"));
        // The default true makes the assertion fail if the extra is missing, so the test needs an
        // explicit false.
        assertFalse(next.getBooleanExtra("p_is_pass_city_verify", true));
    }

    /** The city check can't reach the server (its city list, then its home data): the tabs still open, the check not passed. */
    @Test
    public void cityCheckWithoutAnswerStillOpensTheTabs() throws Exception {
        // Each round makes one endpoint unreachable, first the city list and then the home data,
        // and each uses a fresh account and login. The patterns are regular expressions, so the
        // dots are escaped.
        for (String unreachable : new String[] {"/pay/cities\\.json", "/api/index\\.json"}) {
            Accounts.Account a = account("abc123");
            accounts().activateDevice(deviceId(), a);
            Drive.locate(LAT, LNG, "福州市");
            loginPage();
            // The failure is set after the login page opens and before the login, so only the city
            // check after the login meets it.
            StubServer.get().fail(unreachable);
            logIn(a.phone, "abc123");
            Intent next = Drive.nextActivity(20000);
            assertEquals(unreachable, HolderActivity.class.getName(), next.getComponent().getClassName());
            assertFalse(next.getBooleanExtra("p_is_pass_city_verify", true));
            // fail(null) lifts the failure, so the next round and later tests reach the server
            // again.
            StubServer.get().fail(null);
        }
    }
}
