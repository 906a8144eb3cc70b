/*
 * Plays the parts of the phone's system that Robolectric leaves out for the context hub's
 * services, and reads back what the stub server took. started pulls a service's start intent off
 * the recorded queue and run creates and starts that service by hand, so tests call them in that
 * order; fences chains both after initialising the hub. event, latitude and posted all read the
 * account's event strings from the server. posted wraps event as a Drive condition so a test can
 * wait on it.
 */
package com.dalrirel.location;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp.Drive;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

/**
 * What the phone's system does for the context hub's services under Robolectric, which only records
 * startService: runs the services the app starts, binds the beacon SDK's scanner, has BLE; and what
 * the server took from the phone.
 */
public final class Sensors {

    /**
     * The city the tests put the phone in, given both to the geocoder and to the hub's init, so
     * that cached fixes can be compared with it.
     */
    public static final String CITY = "福州市";

    private Sensors() {
    }

    /** A phone with Bluetooth LE, whose prilarex scanning service binds as the system would bind it. */
    public static void bluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        // A hasSystemFeature check for BLE reads this flag; without it the phone looks as if it
        // had no LE radio.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Class<com.prilarex.aprilbrothersdk.service.BeaconService> scanner = com.prilarex.aprilbrothersdk.service.BeaconService.class;
        // bindService on this component then gets the binder of a real BeaconService instance
        // built and created here, so the SDK's connection receives a working scanner.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, scanner),
                Robolectric.buildService(scanner).create().get().onBind(null));
    }

    /** No beacon in range of either SDK. */
    public static void noBeacons() {
        // Sets an empty list in both SDKs, so any scan finds nothing.
        com.estimote.sdk.BeaconManager.setBeaconsInRange(Collections.<com.estimote.sdk.Beacon>emptyList());
        com.prilarex.aprilbrothersdk.service.BeaconService.setBeaconsInRange(
                Collections.<com.prilarex.aprilbrothersdk.Beacon>emptyList());
    }

    /** The next intent that starts a service of the class, waited for. */
    public static Intent started(final Class<? extends Service> c) throws Exception {
        // A one-element array lets the anonymous condition hand its find back out.
        final Intent[] found = new Intent[1];
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                Intent i;
                // Each getNextStartedService call removes an intent from the queue. Intents of
                // other services met before the match are dropped, while those after it stay
                // queued for later calls.
                while (found[0] == null
                        && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                    if (i.getComponent().getClassName().equals(c.getName())) {
                        found[0] = i;
                    }
                }
                // Once an intent is found the loop stops draining, and later polls return true at
                // once.
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * Runs the service the intent names as the system runs a started one: create, then at once the
     * start command (Robolectric's controller would run the looper in between).
     */
    public static <T extends Service> ServiceController<T> run(Class<T> c, Intent intent) {
        // buildService only wraps the service; create is not called through the controller.
        ServiceController<T> controller = Robolectric.buildService(c, intent);
        controller.get().onCreate();
        // Flags 0 and start id 1, as for a service's first start; the controller is returned so a
        // test can destroy the service later.
        controller.get().onStartCommand(intent, 0, 1);
        return controller;
    }

    /** Starts the context hub for the account as the home page does; its geofence service, running. */
    public static ServiceController<GeofenceSensor> fences(Accounts.Account a) throws Exception {
        // Initialises the hub with the test city, a place name, the account's id and a version
        // string; the hub's geofence start intent is then waited for and run.
        BaseApplication.getDalrirel().init(CITY, "三坊七巷", a.id, "1.0");
        return run(GeofenceSensor.class, started(GeofenceSensor.class));
    }

    /** The account's event of this name whose data holds this object with this id, as the server took it; or null. */
    public static JSONObject event(Accounts.Account a, String name, String key, int id) throws Exception {
        // Events are scanned in the order the server lists them, and the first match wins.
        for (String q : StubServer.get().events.events(a.id)) {
            JSONObject e = new JSONObject(q).getJSONObject("event");
            // An event of the wanted name whose data lacks the key makes getJSONObject throw a
            // JSONException, which fails the lookup rather than skipping that event.
            if (e.getString("name").equals(name) && e.getJSONObject("data").getJSONObject(key).getInt("id") == id) {
                return e;
            }
        }
        // null means the server has not taken the event yet, which posted turns into false.
        return null;
    }

    /** The latitude the phone was at, as that event carried it (its context's geo_context). */
    public static double latitude(Accounts.Account a, String name, String key, int id) throws Exception {
        // Dereferences the event without a check, so call this only once posted has held; a
        // missing event ends in a NullPointerException.
        return event(a, name, key, id).getJSONObject("context").getJSONObject("geo_context").getDouble("latitude");
    }

    /**
     * A condition for Drive.until that holds once the server has taken the matching event; it
     * reads the server anew on every poll.
     */
    public static Drive.Condition posted(final Accounts.Account a, final String name, final String key, final int id) {
        return new Drive.Condition() {
            @Override
            public boolean holds() throws Exception {
                return event(a, name, key, id) != null;
            }
        };
    }
}
