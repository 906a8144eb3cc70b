/*
 * Shared test driver: it steps Robolectric's main looper in 50 ms slices until a condition holds,
 * and on the way delivers the phone's GPS fix once per second of app time. locate sets that fix
 * and the geocoder's answer, and unlocate clears it. start, nextActivity and launcher move the app
 * from screen to screen. signedIn writes the preferences and server state of a phone that signed
 * in before. Waits are bounded in real time, not app time, so a slow machine gets fewer looper
 * steps before a timeout.
 */
package com.dalrirel.uapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.amap.api.location.LocationManagerProxy;
import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

/** Drives the app under Robolectric as a user does: runs its main looper until what is awaited shows. */
public final class Drive {

    /**
     * A check polled after every looper step; if it throws, the wait ends with that exception.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Where the phone is: its GPS gives this fix once a second of app time; null when it has none. */
    private static Location sFix;

    private Drive() {
    }

    /** Puts the phone at a place in a city: its GPS fixes and the geocoder's answer. */
    public static void locate(double latitude, double longitude, String city) {
        Context app = RuntimeEnvironment.getApplication();
        Address address = new Address(Locale.CHINA);
        address.setLocality(city);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        // The shadow geocoder answers every lookup with this one address, whose locality is the
        // city.
        shadowOf(LocationManagerProxy.getGeocoder(app)).setFromLocation(Collections.singletonList(address));
        // Kept as the template fix; every delivery is a copy of it.
        sFix = new Location(LocationManager.GPS_PROVIDER);
        sFix.setLatitude(latitude);
        sFix.setLongitude(longitude);
        sFix.setAccuracy(10);
        // Delivers the first fix at once rather than waiting for the next full second of stepping.
        fix();
    }

    /** Five minutes pass, as on a walk to the next place: the app takes a new fix only every five minutes. */
    public static void walk() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    }

    /** The phone has no position. */
    static void unlocate() {
        // With sFix null, within stops delivering fixes.
        sFix = null;
    }

    private static void fix() {
        // The copy gets the current wall-clock time and elapsed-realtime stamp, so each delivery
        // looks fresh while sFix stays unchanged.
        Location l = new Location(sFix);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow LocationManager hands the location to the listeners registered with it.
        shadowOf(lm).simulateLocation(l);
    }

    /** Runs the main looper, 50 ms of app time a step, until the condition holds; fails after 20 s. */
    public static void until(Condition c) throws Exception {
        // The 20 s are real time; how much app time they cover depends on how fast the steps run.
        if (!within(c, 20000)) {
            throw new AssertionError("timed out");
        }
    }

    /** As until, but gives up quietly after the given real time; tells whether the condition held. */
    public static boolean within(Condition c, long millis) throws Exception {
        // The deadline is checked only after the condition, so the condition is polled at least
        // once, even with millis 0.
        long end = System.currentTimeMillis() + millis;
        for (int step = 1; ; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // 20 steps of 50 ms make 1 s of app time, so a fix arrives once per app second: at
            // steps 20, 40, 60 and so on.
            if (sFix != null && step % 20 == 0) {
                fix();
            }
            if (c.holds()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The 5 ms sleep gives threads outside the looper, such as Volley's network threads,
            // real time to answer. It also caps a 1000 ms wait at about 200 steps, that is 10 s of
            // app time.
            Thread.sleep(5);
        }
    }

    /** The next activity the app starts, waited for; null if none comes within the given real time. */
    public static Intent nextActivity(long millis) throws Exception {
        final Intent[] next = new Intent[1];
        within(new Condition() {
            @Override
            public boolean holds() {
                // Each call removes one activity intent from the recorded queue, so the returned
                // intent is consumed and no later call will see it.
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        }, millis);
        // Stays null when the time runs out, since the result of within is ignored.
        return next[0];
    }

    /** Starts the activity an intent names, through create, start, resume and its first layout. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        // The class is loaded from the intent's component, so the intent must name one explicitly.
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /**
     * A later run of the app on a phone whose account signed in before: the guide was seen, the
     * device is activated for the account and the session cookie is saved, as the app saves them.
     */
    public static Accounts.Account signedIn(String phone) {
        Context app = RuntimeEnvironment.getApplication();
        StubServer server = StubServer.get();
        Accounts.Account a = server.accounts.byPhone(phone);
        // Registers this device for the account on the server.
        server.accounts.activateDevice(Dalrirel.getDeviceId(app), a);
        // Marks the guide as already seen.
        app.getSharedPreferences("need_show_guide", 0).edit().putBoolean("need_show_guide", false).commit();
        // Stores the session cookie as name=value, with the user id, in the multi-process
        // preferences named by S_DALRIREL_SESSION.
        app.getSharedPreferences(BaseApplication.S_DALRIREL_SESSION, Context.MODE_MULTI_PROCESS).edit()
                .putString("_dalrirel_session", Accounts.SESSION + "=" + server.accounts.session(a))
                .putInt("user_id", a.id).commit();
        // Loads the stored session into the app, as its start does.
        BaseApplication.loadLoginStatus();
        return a;
    }

    /** The app started from the launcher by a signed-in phone at a place in 福州市, up to the holder of its tabs. */
    public static TabActivity tabs(String phone, double latitude, double longitude) throws Exception {
        signedIn(phone);
        locate(latitude, longitude, "福州市");
        // The launcher activity is started, and the activity it opens next within 20 s is taken as
        // the tab holder; any other activity fails the cast.
        start(launcher());
        return (TabActivity) start(nextActivity(20000));
    }

    /** The launcher intent of the app, as the phone's home screen sends it. */
    public static Intent launcher() {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's launcher activity.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Saves what the activity shows as a PNG. */
    public static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // An activity not yet laid out has size 0, so a 480×800 canvas is used instead.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // Creates the screens directory, or whichever parent directory the file names.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality of 100 has no effect.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
