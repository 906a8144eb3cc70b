/*
 * Drives the account-edit screen, reached from the settings screen's update row, against
 * StubServer. A name change must reach both the server's account record and the app's cached user
 * info. A password change must be refused with a dialog until the right old password is given.
 * Both tests reach the screen through editPage and wait for it to close through finished.
 */
package com.dalrirel.uapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.ui.fragment.AccountsTest;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UpdateInfoActivityTest extends AccountsTest {

    /** The edit page, opened from the settings of a signed-in account. */
    private Accounts.Account editPage() throws Exception {
        Accounts.Account a = Drive.signedIn(account("abc123").phone);
        mActivity = Drive.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        press(R.id.setting_update);
        // The edit screen is started from the intent the settings row fired, waiting up to 5000 in
        // Drive.nextActivity. mActivity is reassigned so type, press and finished act on the new
        // screen rather than on settings.
        mActivity = Drive.start(Drive.nextActivity(5000));
        return a;
    }

    private void finished() throws Exception {
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                // A save counts as done when the screen finishes itself; a refused save leaves it
                // open.
                return mActivity.isFinishing();
            }
        });
    }

    @Test
    public void changesName() throws Exception {
        Accounts.Account a = editPage();
        type(R.id.register_username, "王五");
        press(R.id.register_next);
        finished();
        assertEquals("王五", a.name);
        assertEquals("王五", Dalrirel.getUserInfo().getUserName());
    }

    @Test
    public void changesPasswordWithTheOldOne() throws Exception {
        Accounts.Account a = editPage();
        type(R.id.register_username, "王五");
        type(R.id.register_pwd, "abc999");
        type(R.id.register_pwd_ok, "xyz789");
        press(R.id.register_next);
        // The first attempt gives abc999 as the old password, and the screen refuses it with this
        // dialog. After confirm() closes the dialog, only the old-password field is retyped, so
        // the new password xyz789 is still in its field for the retry.
        assertEquals("旧密码输入错误", dialog());
        confirm();
        type(R.id.register_pwd, "abc123");
        press(R.id.register_next);
        finished();
        assertEquals("xyz789", a.password);
    }
}
