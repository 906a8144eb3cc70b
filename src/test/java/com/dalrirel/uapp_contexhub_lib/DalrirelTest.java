package com.dalrirel.uapp_contexhub_lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The context hub stopped on logout. */
public class DalrirelTest extends AppTest {

    @Test
    public void logoutStopsTheSensorServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Accounts.Account a = StubServer.get().accounts.add("13900000814", "abc123", "退出");
        Drive.signedIn(a.phone);
        Sensors.fences(a);
        Activity settings = Drive.start(new Intent(app, SettingsActivity.class));
        settings.findViewById(R.id.exit_text).performClick();
        List<String> stopped = new ArrayList<String>();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.containsAll(Arrays.asList(EstimoteBeaconSensorService.class.getName(), GeofenceSensor.class.getName())));
    }
}
