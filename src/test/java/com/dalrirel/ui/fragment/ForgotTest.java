/*
 * Tests the forgotten-password flow from the login page: asking for a reset code, resetting with
 * it and then logging in, refusing a wrong code, and the resend countdown. It also checks that
 * Enter pressed during the lookup or the reset starts nothing twice, and that going back during
 * the lookup keeps the login page. Most tests begin with codeSent, which returns only after the
 * reset page shows and the stub account holds a reset code. That code is read back from the
 * account and typed in.
 */
package com.dalrirel.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.FragmentManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.HolderActivity;
import com.dalrirel.uapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class ForgotTest extends AccountsTest {

    /** Asks for a reset code of the account's phone, from the login page. */
    private Accounts.Account codeSent() throws Exception {
        // Both waits are needed: the code field shows the page is open, and resetCode being
        // non-null shows the server has issued the code that the tests type.
        final Accounts.Account a = account("abc123");
        loginPage();
        press(R.id.login_forgot);
        type(R.id.forgot_input_phone, a.phone);
        press(R.id.forgot_input_next);
        view(R.id.forgot_code);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return a.resetCode != null;
            }
        });
        return a;
    }

    @Test
    public void resetsPasswordThenLogsIn() throws Exception {
        Accounts.Account a = codeSent();
        // The device is activated for the account and the position set inside the fence, so the
        // login after the reset goes straight to HolderActivity.
        accounts().activateDevice(deviceId(), a);
        Drive.locate(LAT, LNG, "福州市");
        type(R.id.forgot_code, a.resetCode);
        type(R.id.forgot_pwd, "xyz789");
        press(R.id.forgot_submit);
        logIn(a.phone, "xyz789");
        Intent next = Drive.nextActivity(20000);
        assertEquals(HolderActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        Accounts.Account a = codeSent();
        // Prefixing a digit makes the typed code differ from the issued one whatever its value.
        type(R.id.forgot_code, "9" + a.resetCode);
        type(R.id.forgot_pwd, "xyz789");
        press(R.id.forgot_submit);
        assertEquals("重置码错误", dialog());
        // The refused reset must leave the stored password unchanged.
        assertEquals("abc123", a.password);
    }

    @Test
    public void resendsAfterTheCountdown() throws Exception {
        final Accounts.Account a = codeSent();
        View resend = view(R.id.forgot_resend);
        assertFalse(resend.isEnabled());
        // Advances the main looper's clock by 61 seconds of simulated time, just past the
        // countdown. The resend button is disabled before this and enabled after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isEnabled());
        // Clearing the code lets the wait below see a code issued by the resend, rather than the
        // first one.
        a.resetCode = null;
        press(R.id.forgot_resend);
        assertFalse(resend.isEnabled());
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return a.resetCode != null;
            }
        });
    }

    @Test
    public void enterWhileLookingUpOpensOnePage() throws Exception {
        Accounts.Account a = account("abc123");
        loginPage();
        press(R.id.login_forgot);
        type(R.id.forgot_input_phone, a.phone);
        View field = view(R.id.forgot_input_phone);
        final FragmentManager pages = mActivity.getFragmentManager();
        // The back-stack depth before Next. The reset page must raise it by exactly one.
        final int before = pages.getBackStackEntryCount();
        press(R.id.forgot_input_next);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // the reset page opens once
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return pages.getBackStackEntryCount() > before;
            }
        });
        // No second page is pushed within 2000 after the first, although both Next and Enter asked
        // for one.
        assertFalse(Drive.within(new Drive.Condition() {
            @Override
            public boolean holds() {
                return pages.getBackStackEntryCount() > before + 1;
            }
        }, 2000));
    }

    @Test
    public void backWhileLookingUpStaysOnTheLoginPage() throws Exception {
        Accounts.Account a = account("abc123");
        loginPage();
        press(R.id.login_forgot);
        type(R.id.forgot_input_phone, a.phone);
        pressThenBack(R.id.forgot_input_next);
        staysOnTheLoginPage(R.id.forgot_code);
    }

    @Test
    public void enterWhileResettingResetsOnce() throws Exception {
        Accounts.Account a = codeSent();
        type(R.id.forgot_code, a.resetCode);
        type(R.id.forgot_pwd, "xyz789");
        View field = view(R.id.forgot_pwd);
        press(R.id.forgot_submit);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // back on the login page, with no failed second reset shown beside it
        view(R.id.login_button);
        assertEquals("xyz789", a.password);
        // No alert dialog shows at all within 2000, so the duplicate Enter neither reported a
        // failure nor ran a second reset.
        assertFalse(Drive.within(new Drive.Condition() {
            @Override
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }, 2000));
    }
}
