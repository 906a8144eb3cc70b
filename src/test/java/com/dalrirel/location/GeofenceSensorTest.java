package com.dalrirel.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.RealTabs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The context hub's start on the home page and its geofences: the fix cached, fence alerts, the restart. */
@Config(shadows = {RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class,
        RealTabs.Children.class})
public class GeofenceSensorTest extends AppTest {

    static final String CITY = "福州市";

    @Before
    public void phone() throws Exception {
        Sensors.newProcess();
    }

    /** Starts the context hub for the account as the home page does; its geofence service, running. */
    static ServiceController<GeofenceSensor> fences(Accounts.Account a) throws Exception {
        BaseApplication.getDalrirel().init(CITY, "三坊七巷", a.id, "1.0");
        return Sensors.run(GeofenceSensor.class, Sensors.started(GeofenceSensor.class));
    }

    /** The account's event of this name whose data holds this object with this id, as the server took it; or null. */
    static JSONObject event(Accounts.Account a, String name, String key, int id) throws Exception {
        for (String q : StubServer.get().events.events(a.id)) {
            JSONObject e = new JSONObject(q).getJSONObject("event");
            if (e.getString("name").equals(name) && e.getJSONObject("data").getJSONObject(key).getInt("id") == id) {
                return e;
            }
        }
        return null;
    }

    static Drive.Condition posted(final Accounts.Account a, final String name, final String key, final int id) {
        return new Drive.Condition() {
            @Override
            public boolean holds() throws Exception {
                return event(a, name, key, id) != null;
            }
        };
    }

    @Test
    public void theHomeStartsTheFencesAndEnteringOneCachesTheFixPostsTheEventAndSensesItsBeacons() throws Exception {
        Accounts.Account a = StubServer.get().accounts.add("13900000801", "abc123", "围栏");
        Drive.signedIn(a.phone);
        Drive.locate(26.0728, 119.3160, CITY);
        Drive.start(Drive.launcher());
        Drive.start(Drive.nextActivity(20000));
        Sensors.run(GeofenceSensor.class, Sensors.started(GeofenceSensor.class));
        Drive.until(posted(a, "geofence_in", "fence", 1));
        assertEquals(CITY, GPSHelper.getLocation(RuntimeEnvironment.getApplication()).getCity());
        Intent sensing = Sensors.started(EstimoteBeaconSensorService.class);
        assertEquals(a.id, sensing.getIntExtra(EstimoteBeaconSensorService.USER_ID, 0));
        JSONArray beacons = new JSONArray(sensing.getStringExtra(EstimoteBeaconSensorService.BEACON_PARAMS));
        assertTrue(beacons.length() > 0);
        for (int i = 0; i < beacons.length(); i++) {
            assertEquals(1, beacons.getJSONObject(i).getInt("geofence_id"));
        }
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
