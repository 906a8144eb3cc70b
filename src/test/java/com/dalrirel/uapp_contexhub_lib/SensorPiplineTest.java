package com.dalrirel.uapp_contexhub_lib;

import com.dalrirel.location.Sensors;
import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.Drive;

import org.json.JSONObject;
import org.junit.Test;

/** Events signed with the app's key: the home's login event taken. */
public class SensorPiplineTest extends AppTest {

    /** The server took an event of this name from the account. */
    private static Drive.Condition took(final Accounts.Account a, final String name) {
        return new Drive.Condition() {
            @Override
            public boolean holds() throws Exception {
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
        Drive.signedIn(a.phone);
        Drive.locate(26.0823, 119.2965, Sensors.CITY);
        Drive.start(Drive.launcher());
        Drive.start(Drive.nextActivity(20000));
        Drive.until(took(a, "login"));
    }
}
