/*
 * Tests the settings screen's push switch and logout. Push state is read back from shared
 * preferences, and dialog buttons are tapped through the latest shadowed AlertDialog, waiting
 * until it closes. The logout test signs in through the real login screen, reads the saved session
 * cookie and asks the stub server whose session it is, both before and after logout. The failure
 * test makes the server fail requests, first all of them and then only the device post, and checks
 * that each case leaves the screen usable or still opens login.
 */
package com.dalrirel.uapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.CheckBox;

import com.dalrirel.location.GPSHelper;
import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The settings screen: the push switch and its confirm dialog, and logging out. (Its page rows: WebPagesTest.) */
public class SettingsTest extends AppTest {

    /**
     * The switch's saved value; true when nothing was saved yet, so a fresh install counts as on.
     */
    private static boolean pushOn() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(SettingsActivity.MESSAGE_STATE,
                Context.MODE_MULTI_PROCESS).getBoolean(SettingsActivity.MESSAGE_IS_ON, true);
    }

    /** Taps a button of the dialog shown and lets it close. */
    private static void tap(int button) throws Exception {
        // The dialog is taken before the tap, since the wait needs the same instance to see it
        // close.
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return !dialog.isShowing();
            }
        });
    }

    @Test
    public void pushSwitchAsksBeforeTurningOffAndCancelKeepsItOn() throws Exception {
        Activity settings = Drive.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        CheckBox push = (CheckBox) settings.findViewById(R.id.message_img);
        assertTrue(push.isChecked());

        // Turning the switch off asks first; the dialog's text is the warning about missing coin
        // and event pushes.
        push.performClick();
        assertEquals("关闭通知后，将无法收到U元获得通知和超值活动信息推送，确认关闭吗？",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Cancel must leave both the box and the saved preference on.
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(push.isChecked());
        assertTrue(pushOn());

        push.performClick();
        // Confirming unchecks the box and saves off.
        tap(AlertDialog.BUTTON_POSITIVE);
        assertFalse(push.isChecked());
        assertFalse(pushOn());
        // the screen opens with the saved choice
        Activity again = Drive.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        assertFalse(((CheckBox) again.findViewById(R.id.message_img)).isChecked());
    }

    /** Whom the stand-in takes a session cookie for: the account id, or null. */
    private static Object currentUser(String cookie) throws Exception {
        // The stub server's session endpoint answers with current_user, the account id for a known
        // cookie or JSON null otherwise.
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.example/core/sessions.json").openConnection();
        c.setRequestProperty("Cookie", cookie);
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).get("current_user");
    }

    @Test
    public void logoutEndsTheSessionClosesTheTabsAndGoesBackToLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new account, so no earlier test's login state interferes; its device is registered to
        // it at the stub server.
        Accounts.Account a = StubServer.get().accounts.add("13900001021", "abc123", "退出");
        StubServer.get().accounts.activateDevice(Dalrirel.getDeviceId(app), a);
        Drive.locate(26.072759, 119.315934, "福州市");
        Activity login = Drive.start(new Intent(app, LoginHolderActivity.class));
        ((TextView) login.findViewById(R.id.login_username)).setText(a.phone);
        ((TextView) login.findViewById(R.id.login_pwd)).setText("abc123");
        login.findViewById(R.id.login_button).performClick();
        // Login opens the tab holder within 20 seconds; it is started so logout has a real holder
        // to finish.
        TabActivity holder = (TabActivity) Drive.start(Drive.nextActivity(20000));
        // Drains the queue of started activities so the next nextActivity sees the one logout
        // opens, not the home tab's screens.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens the start opened
        }
        String session = app.getSharedPreferences(BaseApplication.S_DALRIREL_SESSION, Context.MODE_MULTI_PROCESS)
                .getString("_dalrirel_session", "");
        // Before logout the saved cookie names the new account at the server.
        assertEquals(a.id, currentUser(session));

        // the user center's setting button
        Activity settings = Drive.start(new Intent(holder, SettingsActivity.class));
        settings.findViewById(R.id.exit_text).performClick();
        // The tap hides the exit text and shows the loading view while the request runs.
        assertEquals(View.GONE, settings.findViewById(R.id.exit_text).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.exit_text_loading).getVisibility());
        assertEquals(LoginHolderActivity.class.getName(), Drive.nextActivity(20000).getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // Logout finishes the settings screen and the tab holder, clears the login flag and the
        // cached location, and ends the session at the server.
        assertTrue(holder.isFinishing());
        assertFalse(BaseApplication.isLogin());
        assertNull(GPSHelper.getLocation(app));
        assertEquals(JSONObject.NULL, currentUser(session));
    }

    /**
     * Logging out without a network: the error shows and exit can be tapped again. Then the session ends but
     * the device's post fails: the login screen opens all the same.
     */
    @Test
    public void failedLogoutCanBeTriedAgain() throws Exception {
        Drive.signedIn("13800000001");
        // The server is set to fail requests, so the logout request gets an error.
        StubServer.get().fail("");
        Activity settings = Drive.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        settings.findViewById(R.id.exit_text).performClick();
        // The error dialog comes only after the request fails, so the test waits for it.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertEquals("网络异常", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The exit text comes back and the loading view hides, so the user can tap exit again.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.exit_text).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.exit_text_loading).getVisibility());

        // Now only requests matching the devices path fail (its dot escaped as a regular
        // expression), so the session ends but the device post fails.
        StubServer.get().fail("/notification_manager/devices\\.json");
        settings.findViewById(R.id.exit_text).performClick();
        // The login screen opens even though the device post failed.
        assertEquals(LoginHolderActivity.class.getName(), Drive.nextActivity(20000).getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
