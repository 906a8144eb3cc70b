/*
 * Opens the club card activity for a signed-in account and checks what it shows: the texts from
 * its extras and title, and a QR code fetched from the stub server that changes after a minute.
 * The wait before the checks covers the asynchronous fetch. The countdown bar having progress
 * shows the renewal timer is running.
 */
package com.dalrirel.uapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrirel.uapp_mvp.views.Tabs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class ClubCardActivityTest extends AppTest {

    /**
     * Reads the text of a TextView in the activity; throws ClassCastException if the id names
     * another kind of view.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The club card, started with a member's name and level: the member's code from the stand-in as a QR code, renewed each minute. */
    @Test
    public void clubCard() throws Exception {
        // The card's code is fetched with the account's saved session.
        Drive.signedIn("13800000001");
        final Activity c = Drive.start(new Intent(RuntimeEnvironment.getApplication(), ClubCardActivity.class)
                .putExtra("username", "小U").putExtra("uservip", "Lv3"));
        final ImageView code = (ImageView) c.findViewById(R.id.club_code_img);
        final ProgressBar countdown = (ProgressBar) c.findViewById(R.id.progress_bar);
        // Runs the looper until the code image is drawn and the countdown has begun.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return code.getDrawable() != null && countdown.getProgress() > 0;
            }
        });
        assertEquals("U元钱包", text(c, R.id.tv_top_title));
        assertEquals("小U", text(c, R.id.club_code_member));
        assertEquals("Lv3", text(c, R.id.club_member_vip_text));
        // The QR code's text is read back from the image.
        final String first = Tabs.qr(code);
        assertTrue(first.startsWith("https://www.example/pay/checkouts/40908-"));
        // a minute later the card shows a new code
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() throws Exception {
                return !Tabs.qr(code).equals(first);
            }
        });
        // The back button ends the activity.
        c.findViewById(R.id.back_btn).performClick();
        assertTrue(c.isFinishing());
    }
}
