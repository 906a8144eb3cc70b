/*
 * Checks background beacon sensing. Once the account's fences are loaded and the phone is located
 * inside fence 1, the geofence side starts EstimoteBeaconSensorService with the fence's beacons as
 * a JSON array extra. The tests run the Estimote service and the prilarex BeaconSensorService on
 * that start intent, put one listed beacon in range through the matching SDK, and wait until a
 * beacon_in event for that beacon id reaches the server. Bluetooth is turned on before each test,
 * and the beacons are cleared after it.
 */
package com.dalrirel.location;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.Drive;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Sensing the beacons of the fence the phone is in, in the background: Estimote and prilarex. */
public class BeaconSensorServiceTest extends AppTest {

    @Before
    public void phone() throws Exception {
        Sensors.bluetooth();
    }

    @After
    public void away() {
        Sensors.noBeacons();
    }

    /** The account's phone in fence 1 with its fix cached: the Estimote service the geofence service starts. */
    private static Intent inFence(Accounts.Account a) throws Exception {
        Sensors.fences(a);
        // Locating the phone also caches the fix, and the Estimote test compares that fix with the
        // latitude of the posted event.
        Drive.locate(26.0728, 119.3160, Sensors.CITY);
        return Sensors.started(EstimoteBeaconSensorService.class);
    }

    @Test
    public void aConfiguredBeaconInRangePostsBeaconInWithTheCachedFix() throws Exception {
        Accounts.Account a = StubServer.get().accounts.add("13900000804", "abc123", "信标");
        Intent start = inFence(a);
        Sensors.run(EstimoteBeaconSensorService.class, start);
        // BEACON_PARAMS holds the JSON array of the fence's beacons, and the first entry's uuid,
        // major and minor are put in range.
        JSONObject b = new JSONArray(start.getStringExtra(EstimoteBeaconSensorService.BEACON_PARAMS)).getJSONObject(0);
        com.estimote.sdk.BeaconManager.setBeaconsInRange(Collections.singletonList(
                new com.estimote.sdk.Beacon(b.getString("uuid"), b.getInt("major"), b.getInt("minor"))));
        // The wait holds once the server has a beacon_in event whose beacon field is the entry's
        // id.
        Drive.until(Sensors.posted(a, "beacon_in", "beacon", b.getInt("id")));
        // The posted latitude must equal the cached fix to within 1e-9.
        assertEquals(GPSHelper.getLocation(RuntimeEnvironment.getApplication()).getLatitude(),
                Sensors.latitude(a, "beacon_in", "beacon", b.getInt("id")), 1e-9);
    }

    @Test
    public void thePrilarexServiceRunsTheSameFlow() throws Exception {
        Accounts.Account a = StubServer.get().accounts.add("13900000805", "abc123", "四月兄弟");
        // The Estimote start intent is copied and pointed at BeaconSensorService, so both services
        // get the same beacon extras.
        Intent start = new Intent(inFence(a)).setClass(RuntimeEnvironment.getApplication(), BeaconSensorService.class);
        Sensors.run(BeaconSensorService.class, start);
        // The second entry of the array is used here, put in range through the prilarex SDK with
        // the two extra values given to its Beacon.
        JSONObject b = new JSONArray(start.getStringExtra(BeaconSensorService.BEACON_PARAMS)).getJSONObject(1);
        com.prilarex.aprilbrothersdk.service.BeaconService.setBeaconsInRange(Collections.singletonList(
                new com.prilarex.aprilbrothersdk.Beacon(b.getString("uuid"), b.getInt("major"), b.getInt("minor"), -59, -60)));
        Drive.until(Sensors.posted(a, "beacon_in", "beacon", b.getInt("id")));
    }
}
