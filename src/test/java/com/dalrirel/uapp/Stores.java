/*
 * Helpers for tests that visit stores as a signed-in phone. at finds or adds the account, starts
 * the app's tabs at a fixed spot and drains the screens that start opened. located runs the
 * geofence sensor until the app caches a location. details opens a store's details screen and
 * waits until its server answer is shown. at is meant to run first, since it signs in and starts
 * the home tab that the other two rely on.
 */
package com.dalrirel.uapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.dalrirel.location.GPSHelper;
import com.dalrirel.location.GeofenceSensor;
import com.dalrirel.location.Sensors;
import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;

/**
 * The stores of 福州市 as a signed-in phone reaches them: the app started from the launcher (its home
 * tab starts the context hub; use with RealTabs), then a store's details as the home list opens them.
 */
public final class Stores {

    private Stores() {
    }

    /** A fresh account (made on first use) signed in at the stores, the app started: its tabs. */
    public static Accounts.Account at(String phone) throws Exception {
        StubServer server = StubServer.get();
        Accounts.Account a = server.accounts.byPhone(phone);
        // An unknown phone gets a new account, so any phone number works on first use.
        if (a == null) {
            a = server.accounts.add(phone, "abc123", "逛店");
        }
        // outside the geofences, so no location reward comes between a test's own
        Drive.tabs(phone, 26.0823, 119.2965);
        Application app = RuntimeEnvironment.getApplication();
        // Drains the started-activity queue so a test's next nextActivity sees only what it opens
        // itself.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens the start opened
        }
        return a;
    }

    /** The location the context hub's geofence service caches from the phone's fix, as events need it. */
    public static void located() throws Exception {
        // Runs the geofence sensor the context hub started, so it takes the phone's fix and caches
        // it.
        Sensors.run(GeofenceSensor.class, Sensors.started(GeofenceSensor.class));
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return GPSHelper.getLocation(RuntimeEnvironment.getApplication()) != null;
            }
        });
    }

    /** The details of a store (1 to 3 in the home data), its answer shown. */
    public static DetailsActivity details(int storeId) throws Exception {
        // The same two extras the home list puts: the store id and that store's list image path.
        final DetailsActivity details = (DetailsActivity) Drive.start(
                new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                        .putExtra(DetailsActivity.P_STORE_ID, storeId)
                        .putExtra(DetailsActivity.P_TOP_IMAGE, "/home/stores/" + storeId + "/list.png"));
        // The bottom container shows only once the store's answer has been loaded.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return details.findViewById(R.id.details_bottom_container).getVisibility() == View.VISIBLE;
            }
        });
        return details;
    }
}
