package com.dalrirel.uapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Drives the app under Robolectric as a user does: runs its main looper until what is awaited shows. */
public final class Drive {

    public interface Condition {
        boolean holds() throws Exception;
    }

    private Drive() {
    }

    /** Runs the main looper, 50 ms of app time a step, until the condition holds; fails after 20 s. */
    public static void until(Condition c) throws Exception {
        if (!within(c, 20000)) {
            throw new AssertionError("timed out");
        }
    }

    /** As until, but gives up quietly after the given real time; tells whether the condition held. */
    public static boolean within(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (c.holds()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
    }

    /** The next activity the app starts, waited for; null if none comes within the given real time. */
    public static Intent nextActivity(long millis) throws Exception {
        final Intent[] next = new Intent[1];
        within(new Condition() {
            @Override
            public boolean holds() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        }, millis);
        return next[0];
    }

    /** Starts the activity an intent names, through create, start, resume and its first layout. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Saves what the activity shows as a PNG. */
    public static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
