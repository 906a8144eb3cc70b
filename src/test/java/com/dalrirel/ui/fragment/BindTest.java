/*
 * Tests the bind page. It is reached by logging in with an e-mail account that has no phone, on a
 * device first released from any account. The tests check that binding a fresh phone leads on to
 * the activation page, that Enter pressed during the bind starts no second one, and that going
 * back mid-bind leaves the user on the login page. A last test checks that a device check failing
 * after the bind ends in the network-error dialog and back on the login page.
 */
package com.dalrirel.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class BindTest extends AccountsTest {

    /** Logs in with an account made by e-mail, with no phone yet, on a free device: the bind page. */
    private Accounts.Account bindPage() throws Exception {
        // Creates the account with a null phone. The e-mail is built from the account id, so each
        // run logs in with an address of its own.
        Accounts.Account a = accounts().add(null, "abc123", "李四");
        a.email = "u" + a.id + "@example.com";
        // Releases the device before the login page opens, so the login does not find it already
        // tied to another account.
        accounts().releaseDevice(deviceId());
        loginPage();
        logIn(a.email, "abc123");
        return a;
    }

    @Test
    public void bindsPhoneThenActivates() throws Exception {
        Accounts.Account a = bindPage();
        String phone = freshPhone();
        type(R.id.bind_phone, phone);
        press(R.id.bind_next);
        // By the time the dialog shows, the bind has been stored on the server, so the account's
        // phone can be compared right after it.
        assertEquals(mActivity.getString(R.string.bind_alert_available), dialog());
        assertEquals(phone, a.phone);
        assertTrue(((TextView) view(R.id.verify_tips)).getText().toString().endsWith(phone));
    }

    @Test
    public void enterWhileBindingStartsNothingMore() throws Exception {
        bindPage();
        type(R.id.bind_phone, freshPhone());
        View field = view(R.id.bind_phone);
        press(R.id.bind_next);
        // Enter arrives right after Next, while the bind request is still in flight. A single
        // dialog shown in total proves that no second bind ran and failed next to the first.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // the one bind goes on to the activation page; no second bind fails beside it
        assertEquals(mActivity.getString(R.string.bind_alert_available), dialog());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backWhileBindingStaysOnTheLoginPage() throws Exception {
        final Accounts.Account a = bindPage();
        final String phone = freshPhone();
        type(R.id.bind_phone, phone);
        pressThenBack(R.id.bind_next);
        // The server's answer arrives after the user went back, so the stored phone is polled for
        // before the page check.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return phone.equals(a.phone);
            }
        });
        staysOnTheLoginPage(R.id.verify_tips);
    }

    @Test
    public void failedDeviceCheckLeadsBackToTheLoginPage() throws Exception {
        bindPage();
        type(R.id.bind_phone, freshPhone());
        press(R.id.bind_next);
        // the app's main thread a task at a time, until Next shows the bind's success: the
        // activation page is on its way, and from now on the server fails its device check
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Looked up on mActivity at once rather than through view, because the success holder is
        // not shown yet.
        View success = mActivity.findViewById(R.id.loading_button_success_holder);
        // Runs main-looper tasks one at a time, with a 1 ms sleep so background work can post its
        // results. It stops when the success holder shows or after 20 seconds, without failing on
        // timeout; the dialog wait below then decides the outcome.
        for (long end = System.currentTimeMillis() + 20000; !success.isShown() && System.currentTimeMillis() < end; ) {
            main.runOneTask();
            Thread.sleep(1);
        }
        // The failure is set only now, so the bind itself succeeds and only the later device check
        // meets it.
        StubServer.get().fail("/core/devices/0\\.json");
        assertEquals(mActivity.getString(R.string.network_error), dialog());
        confirm();
        // Confirming the error dialog must lead back to the login page.
        assertTrue(view(R.id.login_button).isShown());
    }
}
