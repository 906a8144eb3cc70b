/*
 * Tests the login page on its own. A valid login on an activated device placed in the served city
 * starts HolderActivity with the city and a passed city check. The login button stays disabled
 * until both fields hold text. A malformed login and a wrong password each get their own dialog.
 */
package com.dalrirel.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.HolderActivity;
import com.dalrirel.uapp.R;

import org.junit.Test;

public class LoginTest extends AccountsTest {

    @Test
    public void logsInToTheTabs() throws Exception {
        Accounts.Account a = account("abc123");
        // Activating the device for this account and placing it inside the fence lets the login
        // skip the bind and activation pages.
        accounts().activateDevice(deviceId(), a);
        Drive.locate(LAT, LNG, "福州市");
        loginPage();
        logIn(a.phone, "abc123");
        Intent next = Drive.nextActivity(20000);
        assertEquals(HolderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("福州市", next.getStringExtra("p_city"));
        // The default of false makes a missing extra fail the check.
        assertTrue(next.getBooleanExtra("p_is_pass_city_verify", false));
    }

    @Test
    public void buttonWaitsForBothFields() throws Exception {
        loginPage();
        type(R.id.login_username, "");
        type(R.id.login_pwd, "abc123");
        assertFalse(view(R.id.login_button).isEnabled());
        type(R.id.login_username, "13800000001");
        assertTrue(view(R.id.login_button).isEnabled());
    }

    @Test
    public void refusesBadLoginAndWrongPassword() throws Exception {
        loginPage();
        // Seven digits are neither a mobile number nor an e-mail address, so the format message
        // comes up.
        logIn("1380000", "abc123");
        assertEquals("请输入正确的手机号码或者邮箱", dialog());
        confirm();
        logIn("13800000001", "abc999");
        assertEquals("账号或密码错误，请重新输入", dialog());
        // After the wrong-password dialog the button is enabled again, so the user can try once
        // more.
        assertTrue(view(R.id.login_button).isEnabled());
    }
}
