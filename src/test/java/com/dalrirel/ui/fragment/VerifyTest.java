/*
 * Tests the activation page, reached by logging in with a fresh account on a device released from
 * any account. A correct code leads to HolderActivity and binds the device to the account, and a
 * wrong code asks again. A city outside the fence still leads to HolderActivity, but with a failed
 * city check. The last two tests check that Enter during the check starts no second check, and
 * that going back before the position arrives starts nothing. activationPage confirms the device
 * dialog and waits until the stub account holds an activation code, which the tests type.
 */
package com.dalrirel.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.HolderActivity;
import com.dalrirel.uapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class VerifyTest extends AccountsTest {

    /** Logs in on a phone no account is activated on, and goes on to the activation page. */
    private Accounts.Account activationPage() throws Exception {
        // The account is fresh and the device released, so the login leads to the device dialog
        // rather than straight to the tabs.
        final Accounts.Account a = account("abc123");
        accounts().releaseDevice(deviceId());
        loginPage();
        logIn(a.phone, "abc123");
        assertEquals(mActivity.getString(R.string.bind_alert_available), dialog());
        confirm();
        // The code is issued after the dialog is confirmed, so it is polled for before the tests
        // read it.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return a.activationCode != null;
            }
        });
        return a;
    }

    @Test
    public void activatesByCodeToTheTabs() throws Exception {
        Accounts.Account a = activationPage();
        // Sets the position inside the fence before submitting, since the city check follows a
        // successful activation.
        Drive.locate(LAT, LNG, "福州市");
        type(R.id.verify_code, a.activationCode);
        press(R.id.verify_submit);
        assertEquals("验证成功", dialog());
        confirm();
        Intent next = Drive.nextActivity(20000);
        assertEquals(HolderActivity.class.getName(), next.getComponent().getClassName());
        // The server now ties this device to the account.
        assertEquals(a, accounts().device(deviceId()).account);
    }

    @Test
    public void wrongCodeAsksAgain() throws Exception {
        Accounts.Account a = activationPage();
        // Prefixing a digit makes the typed code wrong whatever the issued one is.
        type(R.id.verify_code, "9" + a.activationCode);
        press(R.id.verify_submit);
        assertEquals("验证码输入错误\n请重新输入", dialog());
        confirm();
        // After the refusal, submit is enabled again so the user can retry.
        assertTrue(view(R.id.verify_submit).isEnabled());
    }

    @Test
    public void unsupportedCityGoesOnToItsNotice() throws Exception {
        Accounts.Account a = activationPage();
        // A position outside the fence around LAT/LNG.
        Drive.locate(39.9042, 116.4074, "北京市");
        type(R.id.verify_code, a.activationCode);
        press(R.id.verify_submit);
        assertEquals("验证成功", dialog());
        confirm();
        Intent next = Drive.nextActivity(20000);
        assertEquals(HolderActivity.class.getName(), next.getComponent().getClassName());
        // The default of true makes a missing extra fail the check, so only an explicit false
        // passes.
        assertFalse(next.getBooleanExtra("p_is_pass_city_verify", true));
    }

    @Test
    public void enterWhileCheckingStartsNoSecondCheck() throws Exception {
        Accounts.Account a = activationPage();
        type(R.id.verify_code, a.activationCode);
        View field = view(R.id.verify_code);
        // Dialogs already shown are counted. The success dialog adds one, and any dialog beyond
        // that would come from a second check.
        final int shown = ShadowDialog.getShownDialogs().size();
        press(R.id.verify_submit);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("验证成功", dialog());
        assertFalse(Drive.within(new Drive.Condition() {
            @Override
            public boolean holds() {
                return ShadowDialog.getShownDialogs().size() > shown + 1;
            }
        }, 2000));
    }

    @Test
    public void backWhileTheCityIsCheckedStaysOnTheLoginPage() throws Exception {
        Accounts.Account a = activationPage();
        type(R.id.verify_code, a.activationCode);
        press(R.id.verify_submit);
        assertEquals("验证成功", dialog());
        confirm();
        // the city check waits for the phone's position; the user goes back before it comes
        // (back as the framework's Activity.onBackPressed does it: Robolectric's only finishes)
        mActivity.getFragmentManager().popBackStackImmediate();
        Drive.locate(LAT, LNG, "福州市");
        assertNull(Drive.nextActivity(3000));
        assertTrue(view(R.id.login_button).isShown());
    }
}
