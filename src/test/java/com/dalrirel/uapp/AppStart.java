/*
 * Walks the app's start from the launcher intent through every activity it opens by itself. Each
 * screen is started, given one second of real time to settle, drawn to a numbered PNG and named on
 * standard output. The loop ends when no further activity starts within five seconds. NATIVE
 * graphics mode makes Robolectric draw real pixels, so the saved images show the screens.
 */
package com.dalrirel.uapp;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start: `mvn test -Dtest=AppStart`. Launches the manifest's launcher activity as a phone
 * does, follows each screen the app opens by itself, saves each as a PNG under target/screens/ and
 * prints the activity shown.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        Intent intent = Drive.launcher();
        // The uapp.screens system property overrides the output directory.
        File dir = new File(System.getProperty("uapp.screens", "target/screens"));
        int n = 0;
        Activity shown = null;
        while (intent != null) {
            shown = Drive.start(intent);
            // With a condition that never holds, within just runs the looper for a second of real
            // time so the screen can load before it is saved.
            Drive.within(new Drive.Condition() {
                @Override
                public boolean holds() {
                    return false;
                }
            }, 1000);
            String name = shown.getClass().getSimpleName();
            // The two-digit counter keeps the files in opening order, for example
            // 00-<ActivityName>.png, then 01-<ActivityName>.png.
            Drive.save(shown, new File(dir, String.format("%02d-%s.png", n++, name)));
            System.out.println("Screen: " + shown.getClass().getName());
            // Null when nothing starts within 5 s of real time, which ends the loop with the last
            // screen in shown.
            intent = Drive.nextActivity(5000);
        }
        System.out.println("Activity shown: " + shown.getClass().getName());
    }
}
