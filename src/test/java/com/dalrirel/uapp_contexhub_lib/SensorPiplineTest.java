/*
 * Checks two steps of the event path. The home screen of a new account must post a login event
 * that the server stores, and the event result broadcast must be handled on the main looper
 * without throwing. took wraps a scan of the server's stored events in a Drive.Condition, which
 * Drive.until polls.
 */
package com.dalrirel.uapp_contexhub_lib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.EventResultReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Events signed with the app's key: the home's login event taken; the event result broadcast. */
public class SensorPiplineTest extends AppTest {

    /** The server took an event of this name from the account. */
    private static Drive.Condition took(final Accounts.Account a, final String name) {
        return new Drive.Condition() {
            @Override
            public boolean holds() throws Exception {
                // Each stored entry is JSON text. An entry without an event object makes
                // getJSONObject throw, and holds() passes that exception out.
                for (String q : StubServer.get().events.events(a.id)) {
                    if (new JSONObject(q).getJSONObject("event").getString("name").equals(name)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @Test
    public void theHomePostsTheDailyLoginEventSigned() throws Exception {
        Accounts.Account a = StubServer.get().accounts.add("13900000810", "abc123", "登录事件");
        Drive.tabs(a.phone, 26.0823, 119.2965);
        Drive.until(took(a, "login"));
    }

    @Test
    public void theEventResultBroadcastIsReceived() {
        EventResultReceiver.sendEventResult(RuntimeEnvironment.getApplication());
        // Idling the main looper runs the receiver's queued work; the test passes as long as
        // nothing throws.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
