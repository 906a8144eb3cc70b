/*
 * Checks the device test that runs after logging in, through the shared login helpers of
 * AccountsTest. One test binds this test device to a second account, and the other binds the
 * account to a different device. Each test logs in on the login page, reads the refusal dialog,
 * confirms it, and checks that the login button can be pressed again.
 */
package com.dalrirel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.uapp.R;
import com.dalrirel.ui.fragment.AccountsTest;

import org.junit.Test;

/** The device check after logging in, for a phone or an account bound elsewhere (the free and the right binding: LoginTest, VerifyTest, BindTest). */
public class LoginHelperTest extends AccountsTest {

    @Test
    public void deviceOfAnotherAccountIsRefused() throws Exception {
        Accounts.Account a = account("abc123");
        Accounts.Account other = account("abc123");
        // The device is bound to the other account before the login page opens, so the login
        // itself meets a device that is already taken.
        accounts().activateDevice(deviceId(), other);
        loginPage();
        logIn(a.phone, "abc123");
        // The phone number is masked by keeping its first three characters and everything from
        // index 7 on: 13812345678 becomes 138****5678.
        String masked = other.phone.substring(0, 3) + "****" + other.phone.substring(7);
        assertEquals("当前设备（序号" + accounts().device(deviceId()).number + "）已经和手机号" + masked
                + "绑定，如需解绑，请联系400-000-0000。", dialog());
        confirm();
        // Once the dialog is confirmed, the login button must be enabled again so the user can
        // retry.
        assertTrue(view(R.id.login_button).isEnabled());
    }

    @Test
    public void accountOnAnotherDeviceIsRefused() throws Exception {
        Accounts.Account a = account("abc123");
        // The test device is released first, so the only conflict left is the account's own
        // binding to another device id.
        accounts().releaseDevice(deviceId());
        accounts().activateDevice("PHONE-OF-" + a.id, a);
        loginPage();
        logIn(a.phone, "abc123");
        assertEquals(mActivity.getString(R.string.bind_alert_phone_binded), dialog());
        confirm();
        assertTrue(view(R.id.login_button).isEnabled());
    }
}
