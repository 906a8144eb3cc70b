/*
 * Base of the app's tests. Before each test it undoes what Robolectric carries over between tests
 * in the same process, and after each test it stops the request queues. The app's Volley queues
 * live in static fields, so the old queue is stopped and the field is cleared before the model
 * sets up a new one. Subclasses get the UappTestRunner, a device id, no location and the stub
 * server.
 */
package com.dalrirel.uapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.dalrirel.helper.PopupHelper;
import com.dalrirel.model.ContextHubModel;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.utils.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * A test of the app on this host: the server stand-in up, a device that has an ANDROID_ID as phones
 * do, and a fresh run of the app: what lives as long as its process starts afresh.
 */
@RunWith(UappTestRunner.class)
public abstract class AppTest {

    @Before
    public void newRun() {
        Application app = RuntimeEnvironment.getApplication();
        // The value is the same in every test, so any device id read from it is stable.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b8c0d91e34a77");
        // Clears any fix a previous test left, so the GPS gives none until a test calls
        // Drive.locate.
        Drive.unlocate();
        StubServer.get().fail(null);
        // Robolectric keeps the app's statics from test to test; a new process would not
        shadowOf(app).clearStartedServices();
        // The previous run's queue is cancelled and stopped before the field is set to null, so
        // its pending answers cannot land in this test; ContextHubModel.init then runs with the
        // field empty.
        stop(ReflectionHelpers.<RequestQueue>getStaticField(ContextHubModel.class, "queue"));
        ReflectionHelpers.setStaticField(ContextHubModel.class, "queue", null);
        ContextHubModel.init(app);
        stop(ReflectionHelpers.<RequestQueue>getStaticField(UtilVolley.class, "sQueue"));
        ReflectionHelpers.setStaticField(UtilVolley.class, "sQueue", null);
        // Built after sQueue was emptied, as at a process start.
        new UtilVolley(app);
        // Sets the click timestamp back to 0, the value a new process would start with.
        ReflectionHelpers.setStaticField(Util.class, "sLastClickTime", 0L);
        // Drops any popup a previous test left in PopupHelper.
        ReflectionHelpers.setStaticField(PopupHelper.class, "popup", null);
        ReflectionHelpers.setStaticField(PopupHelper.class, "popupWin", null);
    }

    /** The run ends: no answer of its requests reaches the next test's app. */
    @After
    public void endRun() {
        stop(ReflectionHelpers.<RequestQueue>getStaticField(ContextHubModel.class, "queue"));
        stop(ReflectionHelpers.<RequestQueue>getStaticField(UtilVolley.class, "sQueue"));
    }

    /**
     * Cancels every request with a filter that accepts all of them, then stops the queue's
     * dispatcher threads. A null queue, as before the first test built one, is skipped.
     */
    private static void stop(RequestQueue queue) {
        if (queue != null) {
            queue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            queue.stop();
        }
    }
}
