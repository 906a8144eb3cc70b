/*
 * Checks store sharing from a details page through the two-item share sheet, and the reward screen
 * that follows. The helper share taps the share button, picks an item and returns the intent of
 * the screen it starts. next checks the class of one started screen, and opened collects several
 * screens that may arrive in any order. The @After method puts both apps back as installed and
 * answering OK, so a test that removes them or makes them fail does not affect the next test.
 */
package com.dalrirel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.DetailsActivity;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.ShareHackActivity;
import com.dalrirel.uapp.ShareResponseActivity;
import com.dalrirel.uapp.Stores;
import com.dalrirel.uapp.UgethintActivity;
import com.dalrirel.uapp.WXShareActivity;
import com.dalrirel.view.AlertActivity;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/** Sharing a store (聚春园, the one with a share task) through the WeChat and Weibo apps (stand-ins), and the reward for it. */
public class ShareTest extends AppTest {

    /** Both apps back on the phone, answering OK. */
    @After
    public void apps() {
        // These are the static switches of the SDK classes, so they stay set across tests unless
        // they are reset here.
        WXAPIFactory.setWXApp(true, BaseResp.ErrCode.ERR_OK);
        WeiboShareSDK.setWeiboApp(true, 0);
    }

    /** Shares the store on its details page through an item of the share sheet: the screen it starts. */
    private static Intent share(DetailsActivity details, int item) throws Exception {
        details.findViewById(R.id.caction_share).performClick();
        // The share sheet is a PopupWindow, so it is found as the application's latest popup
        // rather than through the activity's view tree.
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(sheet.isShowing());
        ListView apps = (ListView) sheet.getContentView().findViewById(R.id.popup_share_list);
        // There are exactly two share targets: item 0 is WeChat (checked by its share_type extra)
        // and item 1 is Weibo.
        assertEquals(2, apps.getAdapter().getCount());
        apps.performItemClick(null, item, item);
        // This returns null if no screen starts within 5 seconds, and callers then fail on the
        // null component.
        return Drive.nextActivity(5000);
    }

    /** The class of the next screen the app opens, waited for. */
    private static Intent next(Class<?> c) throws Exception {
        // A missing screen shows up as a null intent, which fails here with a NullPointerException
        // rather than a message.
        Intent i = Drive.nextActivity(20000);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The next screens the app opens, waited for until one of each class came, in any order: by class name. */
    private static Map<String, Intent> opened(Class<?>... classes) throws Exception {
        // Screens are keyed by class name, so a second screen of the same class overwrites the
        // first one.
        Map<String, Intent> seen = new HashMap<String, Intent>();
        for (Class<?> c : classes) {
            // Every started screen is recorded, including those of classes asked for later, so a
            // class that came early is not waited for again. A timeout gives null, and the
            // assertion then names the class waited for and the classes already seen.
            while (!seen.containsKey(c.getName())) {
                Intent i = Drive.nextActivity(20000);
                assertNotNull(c.getName() + " after " + seen.keySet(), i);
                seen.put(i.getComponent().getClassName(), i);
            }
        }
        return seen;
    }

    @Test
    public void weChatShareOfAStorePaysItsShareTask() throws Exception {
        // Each test uses its own phone number, so share counts and rewards on the server don't
        // carry over between tests.
        Stores.at("13900001031");
        Intent wx = share(Stores.details(1), 0);
        assertEquals(WXShareActivity.class.getName(), wx.getComponent().getClassName());
        assertEquals("微信", wx.getStringExtra("share_type"));
        // Starting the share screen is what sends the request to WeChat, and the app's
        // WXEntryActivity is the next screen to come back.
        Drive.start(wx);
        // WeChat answers the app's entry activity
        Drive.start(next(com.dalrirel.uapp.wxapi.WXEntryActivity.class));
        Intent reward = next(UgethintActivity.class);
        // The reward screen reports 2 U as a string extra, and its title names the shared store.
        assertEquals("2", reward.getStringExtra("count"));
        assertTrue(reward.getStringExtra("title").contains("聚春园"));
    }

    @Test
    public void shareOfAnAccountAtItsMonthlyLimitSaysSo() throws Exception {
        StubServer server = StubServer.get();
        Accounts.Account a = Stores.at("13900001035");
        // The ledger is filled up to the wallet's limit before sharing, so the share reward cannot
        // be paid and the alert with the limit message appears instead.
        server.ledger.add(a, server.wallet.limit(), "邀请好友");
        Drive.start(share(Stores.details(1), 0));
        Drive.start(next(com.dalrirel.uapp.wxapi.WXEntryActivity.class));
        assertEquals("您获得的U元已达上限", next(AlertActivity.class).getStringExtra(AlertActivity.P_MESSAGE));
    }

    @Test
    public void weiboShareOfAStorePaysOnceThenSaysShared() throws Exception {
        Stores.at("13900001032");
        DetailsActivity details = Stores.details(1);
        // The same screen shares twice. Only round 0 pays a reward, and round 1 leads to the alert
        // message that the share went through.
        for (int round = 0; round < 2; round++) {
            Intent weibo = share(details, 1);
            assertEquals(ShareResponseActivity.class.getName(), weibo.getComponent().getClassName());
            // The share screen is built by hand, rather than with Drive.start, so the test can
            // recreate it and deliver Weibo's answer to it as a new intent.
            ActivityController<ShareResponseActivity> c = Robolectric.buildActivity(ShareResponseActivity.class, weibo).setup();
            // Weibo answers the screen that sent the share (single task)
            Intent answer = Drive.nextActivity(20000);
            assertEquals("com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY", answer.getAction());
            if (round == 0) {
                // a screen recreated while Weibo is up waits for the answer: it sends nothing again
                c.recreate();
                assertNull(Drive.nextActivity(1000));
            }
            // Weibo's answer comes in through onNewIntent, and the screen must finish after
            // handling it.
            c.newIntent(answer);
            assertTrue(c.get().isFinishing());
            // the screen that follows the share, and what the event's answer shows
            if (round == 0) {
                // ShareHackActivity and the reward screen can start in either order, which is why
                // opened is used instead of next.
                assertEquals("2", opened(ShareHackActivity.class, UgethintActivity.class)
                        .get(UgethintActivity.class.getName()).getStringExtra("count"));
            } else {
                assertEquals("分享成功", opened(ShareHackActivity.class, AlertActivity.class)
                        .get(AlertActivity.class.getName()).getStringExtra(AlertActivity.P_MESSAGE));
            }
        }
    }

    @Test
    public void appsNotInstalledShowTheirDownloadTips() throws Exception {
        Stores.at("13900001033");
        DetailsActivity details = Stores.details(1);
        // Both apps are marked as not installed. The @After method restores them even if this test
        // fails.
        WXAPIFactory.setWXApp(false, BaseResp.ErrCode.ERR_OK);
        WeiboShareSDK.setWeiboApp(false, 0);

        final Activity wx = Drive.start(share(details, 0));
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(wx.getString(R.string.share_wechat_download_tip), shadowOf(tip).getMessage().toString());
        // Confirming the WeChat download tip must end the share screen, so the test polls until it
        // is finishing.
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return wx.isFinishing();
            }
        });

        Activity weibo = Drive.start(share(details, 1));
        tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(weibo.getString(R.string.share_weibo_download_tip), shadowOf(tip).getMessage().toString());
        // The Weibo tip is only shown, and it starts no screen of its own within one second.
        assertNull(Drive.nextActivity(1000));
    }

    @Test
    public void shareWithNoTaskIdSendsNoEvent() throws Exception {
        Accounts.Account a = Stores.at("13900001034");
        DetailsActivity details = Stores.details(1);
        int events = StubServer.get().events.events(a.id).size();
        // A null task id and an empty one are both sent through the share-complete callback
        // directly, without any app.
        PopupHelper.triggerShareComplete(details, "http://touch.example/ulife/uapp_download", "1", null);
        PopupHelper.triggerShareComplete(details, "http://touch.example/ulife/uapp_download", "1", "");
        assertNull(Drive.nextActivity(2000));
        // The server's event count for the account is the same as before, so neither call reached
        // the server.
        assertEquals(events, StubServer.get().events.events(a.id).size());
    }

    /** The store's image can't be downloaded for a Weibo share: nothing goes to Weibo and the share screen closes. */
    @Test
    public void weiboShareWhoseImageFailsCloses() throws Exception {
        Stores.at("13900001036");
        Intent weibo = share(Stores.details(1), 1);
        // fail takes a regular expression, so the image path is quoted to match literally. The
        // Weibo share's image download then fails on the server.
        StubServer.get().fail(Pattern.quote(URI.create(weibo.getStringExtra("image_path")).getPath()));
        final Activity screen = Drive.start(weibo);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return screen.isFinishing();
            }
        });
        // After the screen closes, no request goes to Weibo: nothing starts within one second.
        assertNull(Drive.nextActivity(1000));
    }
}
