/*
 * Checks the context hub's geofence service end to end against the stub server. A signed-in
 * account is placed at coordinates, the service's start intent is caught and run by hand, and the
 * test waits until the server has taken a geofence_in event for the expected fence id. Each test
 * adds its own account, so the events it reads are only its own. On top of that path it checks the
 * cached fix, the beacon scan handed on, a second fence and a restarted service.
 */
package com.dalrirel.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.Drive;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The context hub's start on the home page and its geofences: the fix cached, fence alerts, the restart. */
public class GeofenceSensorTest extends AppTest {

    @Test
    public void theHomeStartsTheFencesAndEnteringOneCachesTheFixPostsTheEventAndSensesItsBeacons() throws Exception {
        // A new account per test keeps its server-side event list apart from the other tests'
        // lists.
        Accounts.Account a = StubServer.get().accounts.add("13900000801", "abc123", "围栏");
        Drive.tabs(a.phone, 26.0728, 119.3160);
        // Robolectric only records startService, so the intent the home screen sent is taken off
        // the queue and the service is created and started by hand; without this no fence would be
        // watched.
        Sensors.run(GeofenceSensor.class, Sensors.started(GeofenceSensor.class));
        // Waits, for at most 20 s of real time, until the server holds a geofence_in event whose
        // data carries a fence with id 1.
        Drive.until(Sensors.posted(a, "geofence_in", "fence", 1));
        // The entry also leaves the fix in GPSHelper's cache, with the city the geocoder answered
        // in Drive.locate.
        assertEquals(Sensors.CITY, GPSHelper.getLocation(RuntimeEnvironment.getApplication()).getCity());
        // Entering the fence starts the Estimote scanning service; its intent carries the user's
        // id and the fence's beacons as a JSON array string.
        Intent sensing = Sensors.started(EstimoteBeaconSensorService.class);
        assertEquals(a.id, sensing.getIntExtra(EstimoteBeaconSensorService.USER_ID, 0));
        JSONArray beacons = new JSONArray(sensing.getStringExtra(EstimoteBeaconSensorService.BEACON_PARAMS));
        assertTrue(beacons.length() > 0);
        for (int i = 0; i < beacons.length(); i++) {
            // Every beacon passed on belongs to fence 1 and none to another fence.
            assertEquals(1, beacons.getJSONObject(i).getInt("geofence_id"));
        }
    }

    @Test
    public void eachFenceAlertsWithItsOwnId() throws Exception {
        Accounts.Account a = StubServer.get().accounts.add("13900000802", "abc123", "两个围栏");
        // Starts the hub directly, without the launcher and tabs, and runs its geofence service.
        Sensors.fences(a);
        Drive.locate(26.0728, 119.3160, Sensors.CITY);
        Drive.until(Sensors.posted(a, "geofence_in", "fence", 1));
        // Lets the app's next fix fall due before the phone moves to the second fence's place.
        Drive.walk();
        Drive.locate(26.0880, 119.3030, Sensors.CITY);
        Drive.until(Sensors.posted(a, "geofence_in", "fence", 2));
        // The event carries the latitude where the phone was, here the second place's 26.0880, to
        // within 1e-9.
        assertEquals(26.0880, Sensors.latitude(a, "geofence_in", "fence", 2), 1e-9);
        // each crossing is handled once, however many fences there are
        Drive.within(new Drive.Condition() {
            @Override
            public boolean holds() {
                return false;
            }
        }, 1000);
        // Counts every geofence_in the server took for the account across both fences; one per
        // crossing gives 2.
        int in = 0;
        for (String q : StubServer.get().events.events(a.id)) {
            in += new JSONObject(q).getJSONObject("event").getString("name").equals("geofence_in") ? 1 : 0;
        }
        assertEquals(2, in);
    }

    @Test
    public void theRestartedServiceKeepsItsFences() throws Exception {
        Accounts.Account a = StubServer.get().accounts.add("13900000803", "abc123", "重启");
        // Destroys the first run of the service right after it starts; started() already took that
        // intent off the queue, so the next call waits for a new one.
        Sensors.fences(a).destroy();
        // The restarted service, given only its start intent, must still fire for fence 1 below.
        Sensors.run(GeofenceSensor.class, Sensors.started(GeofenceSensor.class));
        Drive.locate(26.0728, 119.3160, Sensors.CITY);
        Drive.until(Sensors.posted(a, "geofence_in", "fence", 1));
    }
}
