/*
 * Runs the context hub's Robolectric checks against the app and the StubServer. The logout test
 * starts the geofence and beacon services, taps the settings exit, reads which services the app
 * stopped, then destroys both and checks that neither is started again. The other two tests blank
 * a source the hub reads and check the fallback result: the cached uuid plus ANDROID_ID for the
 * device id, or the package meta-data for the app id. Static state a test changes is put back in
 * finally, so later tests see it unchanged.
 */
package com.dalrirel.uapp_contexhub_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.dalrirel.location.EstimoteBeaconSensorService;
import com.dalrirel.location.GeofenceSensor;
import com.dalrirel.location.Sensors;
import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.SettingsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The context hub: stopped on logout, the device id, the app id. */
public class DalrirelTest extends AppTest {

    @Test
    public void logoutStopsTheSensorServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Accounts.Account a = StubServer.get().accounts.add("13900000814", "abc123", "退出");
        Drive.signedIn(a.phone);
        // Both services are kept as ServiceControllers so the test can later drive their destroy,
        // as the system would after a stop.
        ServiceController<GeofenceSensor> fences = Sensors.fences(a);
        ServiceController<EstimoteBeaconSensorService> beacons = Sensors.run(EstimoteBeaconSensorService.class,
                new Intent(app, EstimoteBeaconSensorService.class).putExtra(EstimoteBeaconSensorService.BEACON_PARAMS, "[]"));
        Activity settings = Drive.start(new Intent(app, SettingsActivity.class));
        // Tapping the exit text is the logout path under test.
        settings.findViewById(R.id.exit_text).performClick();
        List<String> stopped = new ArrayList<String>();
        // getNextStoppedService pops one recorded stop per call and returns null once the queue is
        // empty, which ends the loop. containsAll then allows other stopped services and any
        // order.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.containsAll(Arrays.asList(EstimoteBeaconSensorService.class.getName(), GeofenceSensor.class.getName())));
        // the system destroys the stopped services: they stay stopped
        shadowOf(app).clearStartedServices();
        fences.destroy();
        beacons.destroy();
        List<String> started = new ArrayList<String>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        assertFalse(started.contains(GeofenceSensor.class.getName()));
        assertFalse(started.contains(EstimoteBeaconSensorService.class.getName()));
    }

    @Test
    public void aDeviceWithoutAndroidIdStillGetsAnId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String id = ReflectionHelpers.getStaticField(Dalrirel.class, "uuid");
        // With the cached value cleared, getDeviceId cannot hand back an id made earlier and has
        // to build one while ANDROID_ID is null.
        ReflectionHelpers.setStaticField(Dalrirel.class, "uuid", null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        try {
            // Only the length is checked, so any 36-character id passes.
            assertEquals(36, Dalrirel.getDeviceId(app).length());
        } finally {
            // Restored in finally, so a failed assertion does not leave later tests without the
            // cached id.
            ReflectionHelpers.setStaticField(Dalrirel.class, "uuid", id);
        }
    }

    @Test
    public void anAppWithoutMetaDataIsToldToAddItsAppId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        // Missing meta-data must give an empty string, not null or an exception.
        assertEquals("", Dalrirel.getApplicationId(app));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("app id"));
    }
}
