/*
 * Starts a LocationHelper, then moves the simulated position twice while the account's fences are
 * watched. The fences must report an entry after each move, and the second report must carry the
 * second position. The helper's listener must receive exactly one fix, carrying the city given to
 * the first locate.
 */
package com.dalrirel.helper;

import static org.junit.Assert.assertEquals;

import com.amap.api.location.AMapLocation;
import com.dalrirel.location.Sensors;
import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.Drive;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The one-shot location of the city check, taken while the geofence service watches its fences. */
public class LocationHelperTest extends AppTest {

    @Test
    public void oneFixWithItsCityAndTheFencesStillWatched() throws Exception {
        Accounts.Account a = StubServer.get().accounts.add("13900000813", "abc123", "定位");
        Sensors.fences(a);
        final List<AMapLocation> fixes = new ArrayList<AMapLocation>();
        new LocationHelper(RuntimeEnvironment.getApplication(), new LocationHelper.OnLocationListener() {
            @Override
            public void onLocationSuccess(AMapLocation location) {
                fixes.add(location);
            }
        }).startLocation();
        Drive.locate(26.0880, 119.3030, Sensors.CITY);
        Drive.until(Sensors.posted(a, "geofence_in", "fence", 2));
        Drive.walk();
        Drive.locate(26.0728, 119.3160, Sensors.CITY);
        Drive.until(Sensors.posted(a, "geofence_in", "fence", 1));
        // The 1e-9 tolerance requires the posted latitude to be the second position exactly as
        // given.
        assertEquals(26.0728, Sensors.latitude(a, "geofence_in", "fence", 1), 1e-9);
        // Only one fix reaches the listener, although the position changed again afterwards.
        assertEquals(1, fixes.size());
        assertEquals(Sensors.CITY, fixes.get(0).getCity());
    }
}
