/*
 * Checks the user center tab for one seeded account and one account made per run. It covers the
 * level arc and amounts, the level icon, the month-end downgrade hint, the club card's QR code,
 * the rule pages and settings. It also checks that reopening the tab at once shows the server's
 * new answer rather than the loading state. Screens opened by taps are taken from Robolectric's
 * queue with Tabs.next, and Drive.start launches the ones whose content is checked.
 */
package com.dalrirel.uapp_mvp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.numberprogressbar.ArcProgress;
import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.Ledger;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.DownLevelActivity;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.LevelRuleActivity;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.SettingsActivity;
import com.dalrirel.view.BigImage;

import org.junit.Test;

import java.time.Duration;
import java.util.Calendar;

public class UserCenterActivityTest extends AppTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The user center tab: name, coins, level 3 of a 1500 spend (next level at 3000, 500 of the 2000 between
     * them), the downgrade hint of a coming level 2 from the 20th and its rule page, the club card code, the rules and settings.
     */
    @Test
    public void userCenter() throws Exception {
        StubServer server = StubServer.get();
        Accounts.Account a = server.accounts.byPhone("13800000001");
        final Activity u = Tabs.open(Tabs.holder(a.phone), R.id.tab_icon_user_center);
        final ArcProgress arc = (ArcProgress) u.findViewById(R.id.arc_progress);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                // Progress 25 is 500 of the 2000 between levels 3 and 4, as a percentage; the name
                // is waited for in the same poll.
                return arc.getProgress() == 25 && text(u, R.id.clubcard_name).equals("小U");
            }
        });
        assertEquals(String.valueOf(server.ledger.balance(a)), text(u, R.id.caction_right_coin_count));
        assertEquals("￥1500", text(u, R.id.vip_use_count));
        assertEquals("升级为Lv4还需", text(u, R.id.vip_level_id));
        // ￥1500 is the 3000 needed for Lv4 less the 1500 spent.
        assertEquals("￥1500", text(u, R.id.vip_next_count));
        assertEquals(R.drawable.level_3_3x, shadowOf(((ImageView) u.findViewById(R.id.my_privilege)).getDrawable()).getCreatedFromResId());
        // The hint depends on the day of the month in Ledger.ZONE. From the 20th on it must read
        // the downgrade text, and before that it must be hidden, so the test passes on any day.
        if (Calendar.getInstance(Ledger.ZONE).get(Calendar.DAY_OF_MONTH) >= 20) {
            assertEquals("您的等级将于下月1日降为Lv2，再消费 ￥400可保持当前等级", text(u, R.id.clubcard_hint));
        } else {
            assertEquals(View.GONE, u.findViewById(R.id.clubcard_hint).getVisibility());
        }

        // performClick runs the click listener even while the hint is hidden, so DownLevelActivity
        // is expected on any day.
        u.findViewById(R.id.clubcard_hint).performClick();
        Drive.start(Tabs.next(DownLevelActivity.class));

        u.findViewById(R.id.clubcard_code_id).performClick();
        final Activity code = Drive.start(Tabs.next(BigImage.class));
        final ImageView image = (ImageView) code.findViewById(R.id.image);
        // The code image must be visible before Tabs.qr reads its bitmap.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return image.getVisibility() == View.VISIBLE;
            }
        });
        // Only the checkout address, the account id and a hyphen are checked; the rest of the code
        // text is not.
        assertTrue(Tabs.qr(image).startsWith("https://www.example/pay/checkouts/" + a.id + "-"));

        u.findViewById(R.id.clubcard_level_rule).performClick();
        assertEquals("level", Tabs.next(LevelRuleActivity.class).getStringExtra("rule"));
        View levels = u.findViewById(R.id.level_all);
        // A raw down and up pair at (0,0) drives the view through its touch handling rather than
        // through performClick.
        levels.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        levels.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent all = Tabs.next(LevelRuleActivity.class);
        assertEquals("all_top", all.getStringExtra("rule"));
        assertEquals("3", all.getStringExtra("viplevel"));
        u.findViewById(R.id.caction_setting).performClick();
        Tabs.next(SettingsActivity.class);
    }

    /** Left and opened again at once: the user center shows its new answer, not the loading state set on leaving. */
    @Test
    public void reopenedAtOnceShowsItsAnswer() throws Exception {
        StubServer server = StubServer.get();
        // The phone is 137 followed by the last eight decimal digits of nanoTime, zero-padded; a
        // nanoTime of 50123456789 gives 13723456789.
        Accounts.Account a = server.accounts.add(String.format("137%08d", System.nanoTime() % 100000000L), "abc123", "小新");
        TabActivity holder = Tabs.holder(a.phone);
        Activity u = Tabs.open(holder, R.id.tab_icon_user_center);
        final View loading = u.findViewById(R.id.progressbar);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return loading.getVisibility() == View.GONE;
            }
        });
        // Coins are added while the tab still shows the old count, so only a fresh answer can show
        // 10.
        server.ledger.add(a, 10, "签到");
        Tabs.open(holder, R.id.tab_icon_home);
        Tabs.open(holder, R.id.tab_icon_user_center);
        // the answer arrives before 200 ms of app time have passed
        long end = System.currentTimeMillis() + 20000;
        // The loop waits in wall time. idle() runs only tasks already due and does not move the
        // app clock, so the answer must arrive with no app time passing. The 20 s bound ends a run
        // that hangs.
        while (!text(u, R.id.caction_right_coin_count).equals("10")) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Moving 300 ms ahead runs any work due within 200 ms of reopening; the loading bar must
        // still be gone afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, loading.getVisibility());
    }
}
