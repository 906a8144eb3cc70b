/*
 * Base class for the login-flow tests. It starts LoginHolderActivity into mActivity, finds views
 * only once they are shown, types into fields, taps views, and reads or answers Robolectric's
 * latest alert dialog. It also makes stub-server accounts whose phone numbers no earlier call has
 * used. Every page helper reads mActivity, so a test calls loginPage first. It then drives the
 * page with type and press and reads the outcome through dialog, view or staysOnTheLoginPage.
 */
package com.dalrirel.ui.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.LoginHolderActivity;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

/** The login pages as a user works them: the screen shown, typing, pressing, the dialogs. */
public abstract class AccountsTest extends AppTest {

    /** A place in 福州市, where U is used (a geofence of the home data). */
    protected static final double LAT = 26.072759, LNG = 119.315934;
    /**
     * Static, so the counter keeps rising across all tests in one JVM, and incrementAndGet gives
     * each call a new value even from several threads. The nanoTime seed makes the first number
     * vary from run to run.
     */
    private static final AtomicLong sPhones = new AtomicLong(System.nanoTime() % 100000000L);

    protected Activity mActivity;

    protected static Accounts accounts() {
        return StubServer.get().accounts;
    }

    /** A phone number no account has. */
    protected static String freshPhone() {
        // Keeps the counter's last eight digits, zero-padded after "135", so the result always has
        // 11 digits. For example, a counter of 1234 gives 13500001234. After 10^8 calls the
        // numbers wrap around and can repeat.
        return String.format("135%08d", sPhones.incrementAndGet() % 100000000L);
    }

    /** An account registered before, with a phone of its own. */
    protected static Accounts.Account account(String password) {
        // Every account gets a phone from freshPhone, so two tests never collide on the same
        // account.
        return accounts().add(freshPhone(), password, "测试用户");
    }

    protected static String deviceId() {
        return Dalrirel.getDeviceId(RuntimeEnvironment.getApplication());
    }

    /** The login page, as the app opens it. */
    protected void loginPage() throws Exception {
        // Stores the started activity in mActivity, which view, dialog and the other helpers read;
        // calling them before this throws NullPointerException.
        mActivity = Drive.start(new Intent(RuntimeEnvironment.getApplication(), LoginHolderActivity.class));
    }

    /** Waits for a view of the page shown. */
    protected View view(final int id) throws Exception {
        // Requires isShown rather than mere presence: a view of a page that is still in the layout
        // but hidden would otherwise count.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                View v = mActivity.findViewById(id);
                return v != null && v.isShown();
            }
        });
        // The view is looked up again after the wait, because the lookup inside the condition is
        // not kept.
        return mActivity.findViewById(id);
    }

    protected void type(int id, String text) throws Exception {
        ((TextView) view(id)).setText(text);
    }

    /** Taps a view, which must be enabled as a finger needs it. */
    protected void press(int id) throws Exception {
        View v = view(id);
        // Fails with the message "enabled" when the view is disabled. performClick would still run
        // the click listener of a disabled view, which a real tap cannot do.
        assertTrue("enabled", v.isEnabled());
        v.performClick();
    }

    /** The message of the dialog the app shows next. */
    protected String dialog() throws Exception {
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                // Only the most recently created alert dialog is checked. If that dialog is still
                // showing, this holds at once, so callers confirm each dialog before they wait for
                // the next one.
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing();
            }
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps a button of the dialog shown. */
    protected void answer(int which) {
        // Throws NullPointerException when no alert dialog has been created yet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    }

    protected void confirm() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Taps a view, then goes back at once: the server holds its answers until the user is back on
     * the login page (back as the framework's Activity.onBackPressed does it; Robolectric's only
     * finishes).
     */
    protected void pressThenBack(int id) throws Exception {
        // The lock on accounts() is held across the press, the back step and the one-second idle,
        // so all three happen before the lock is released.
        synchronized (accounts()) {
            press(id);
            // Removes the top fragment at once, which leaves the login page showing.
            mActivity.getFragmentManager().popBackStackImmediate();
            // Runs the main looper's tasks that fall due within one second of simulated time,
            // while the lock is still held.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** The page that holds the view never opens: the user stays on the login page. */
    protected void staysOnTheLoginPage(final int pageViewId) throws Exception {
        // Drive.within returning false means the page's view did not appear within the 2000 given.
        // Only then is the login button required to be shown.
        assertFalse(Drive.within(new Drive.Condition() {
            @Override
            public boolean holds() {
                return mActivity.findViewById(pageViewId) != null;
            }
        }, 2000));
        assertTrue(view(R.id.login_button).isShown());
    }

    /** Logs in on the login page. */
    protected void logIn(String login, String password) throws Exception {
        type(R.id.login_username, login);
        type(R.id.login_pwd, password);
        press(R.id.login_button);
    }
}
