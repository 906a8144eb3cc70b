/*
 * Tests VideoActivity in two ways. It is launched from the home list so the task reward flows
 * through StubServer, and it is started directly to check that its progress timer stops after
 * destroy. watch starts the screen, checks the VideoView got the expected path, and fires the
 * completion listener by hand, since nothing plays under Robolectric.
 */
package com.dalrirel.uapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.VideoView;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp_mvp.views.HomeHolderActivity;
import com.dalrirel.uapp_mvp.views.HomeTab;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class VideoActivityTest extends AppTest {

    /** Plays the video of an intent to its end. */
    private static Activity watch(Intent intent) throws Exception {
        Activity video = Drive.start(intent);
        VideoView player = (VideoView) video.findViewById(R.id.video_player);
        assertEquals("http://ulife.example/videos/1.mp4", shadowOf(player).getVideoPath());
        // The completion listener is called directly with null for the MediaPlayer, so it stands
        // for the video reaching its end.
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        return video;
    }

    /** The home list's video, watched to its end, pays its reward once; a second time the server's message shows. */
    @Test
    public void watchedVideoPaysOnce() throws Exception {
        StubServer server = StubServer.get();
        Accounts.Account a = server.accounts.add("13900000605", "abc123", "看视频");
        HomeHolderActivity home = HomeTab.open(a.phone);
        // android:switcher:<pager id>:<position> is the tag FragmentPagerAdapter gives its pages,
        // so this finds the fragment at position 0 of the home pager.
        ListView recommend = (ListView) home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.home_pager + ":0").getView().findViewById(R.id.home_list);
        // Position 3 of the recommend list is the video task checked next as id 601. The row's
        // child view is passed so the item click listener receives it.
        recommend.performItemClick(recommend.getChildAt(3), 3, 3);
        Intent intent = HomeTab.next(VideoActivity.class);
        assertEquals("601", intent.getStringExtra("p_task_id"));

        final Activity first = watch(intent);
        // Watching to the end must credit 3 in the ledger, open UgethintActivity with count 3 and
        // finish the video screen.
        Intent reward = HomeTab.next(UgethintActivity.class);
        assertEquals("3", reward.getStringExtra("count"));
        assertTrue(first.isFinishing());
        assertEquals(3, server.ledger.balance(a));

        // The same intent is watched again. The server refuses a second reward, the app shows the
        // server's message in a dialog, and the balance stays at 3.
        watch(intent);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertEquals("任务已经完成过了", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(3, server.ledger.balance(a));
    }

    /** The user leaves a video with back: once the screen is destroyed its progress ticks stop. */
    @Test
    public void leftVideoStopsTicking() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra(VideoActivity.PARAMS_VIDEO_PATH, "http://ulife.example/videos/1.mp4");
        ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoActivity video = c.get();
        // Two seconds of looper time let the progress ticks run, so videoProgress must have moved
        // past 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(video.videoProgress > 0);
        video.onBackPressed();
        c.pause().stop().destroy();
        // One second is idled after destroy so a tick already queued can land. The value read next
        // must then hold through five more seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int progress = video.videoProgress;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(progress, video.videoProgress);
    }
}
