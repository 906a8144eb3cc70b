package com.dalrirel.location;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp.Drive;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The context hub's start on the home page and its geofences: the fix cached, fence alerts, the restart. */
public class GeofenceSensorTest extends AppTest {

    static final String CITY = "福州市";

    /** Starts the context hub for the account as the home page does; its geofence service, running. */
    static ServiceController<GeofenceSensor> fences(Accounts.Account a) throws Exception {
        BaseApplication.getDalrirel().init(CITY, "三坊七巷", a.id, "1.0");
        return Sensors.run(GeofenceSensor.class, Sensors.started(GeofenceSensor.class));
    }

    /** The server took an event of the account with this name whose data has this object with this id. */
    static Drive.Condition posted(final Accounts.Account a, final String name, final String key, final int id) {
        return new Drive.Condition() {
            @Override
            public boolean holds() throws Exception {
                for (String q : StubServer.get().events.events(a.id)) {
                    JSONObject e = new JSONObject(q).getJSONObject("event");
                    if (e.getString("name").equals(name) && e.getJSONObject("data").getJSONObject(key).getInt("id") == id) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @Test
    public void eachFenceAlertsWithItsOwnId() throws Exception {
        Accounts.Account a = StubServer.get().accounts.add("13900000802", "abc123", "两个围栏");
        fences(a);
        Drive.locate(26.0728, 119.3160, CITY);
        Drive.until(posted(a, "geofence_in", "fence", 1));
        Drive.locate(26.0880, 119.3030, CITY);
        Drive.until(posted(a, "geofence_in", "fence", 2));
    }

    @Test
    public void theRestartedServiceKeepsItsFences() throws Exception {
        Accounts.Account a = StubServer.get().accounts.add("13900000803", "abc123", "重启");
        fences(a).destroy();
        Sensors.run(GeofenceSensor.class, Sensors.started(GeofenceSensor.class));
        Drive.locate(26.0728, 119.3160, CITY);
        Drive.until(posted(a, "geofence_in", "fence", 1));
    }
}
