/*
 * Checks how pushed messages reach the user once the app is launched. Setup waits for the launcher
 * to start MqttService, checks that the device registered its topic with the app's version name,
 * and runs that service under Robolectric. Each test then publishes JSON through the StubServer
 * and looks for the notification, alert or reward screen the app produces. message builds the wire
 * format with payloads nested as a JSON string, and appOnTop makes the app appear to be in the
 * foreground, which turns messages into in-app screens instead of notifications. All expectations
 * are polled with Drive.until or Drive.within, and the service is destroyed after each test.
 */
package com.dalrirel.uapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalrirel.helper.Router;
import com.dalrirel.location.EstimoteBeaconSensorService;
import com.dalrirel.location.Sensors;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.utils.AppInfo;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Push messages from the broker, from the app's start: registration, the push service, how each message shows. */
public class MqttServiceTest extends AppTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final StubServer mServer = StubServer.get();
    /**
     * Built in pushRunning and destroyed in stopPush; it stays null if setup fails before building
     * it, hence the check there.
     */
    private ServiceController<MqttService> mService;

    /** The app started from the launcher; the push service it starts once the device is registered runs. */
    @Before
    public void pushRunning() throws Exception {
        Drive.start(Drive.launcher());
        final Intent[] start = new Intent[1];
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                // getNextStartedService consumes started services one at a time, so services
                // started earlier are passed over while polling continues until MqttService
                // appears.
                Intent i = shadowOf(mApp).getNextStartedService();
                if (i != null && i.getComponent().getClassName().equals(MqttService.class.getName())) {
                    start[0] = i;
                }
                return start[0] != null;
            }
        });
        // The server records the version name against the topic under which the device registered.
        assertEquals(AppInfo.getVersionName(), mServer.messages.registered(AppConfig.getMQTTTopic(mApp)));
        // The service is created and given its start command with the captured intent, flags 0 and
        // start id 1, as if the system had started it.
        mService = Robolectric.buildService(MqttService.class, start[0]).create().startCommand(0, 1);
    }

    @After
    public void stopPush() {
        if (mService != null) {
            mService.destroy();
        }
    }

    /** Publishes to the device's topic once the app has subscribed to it. */
    private void push(final String payload) throws Exception {
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() throws Exception {
                // publish returns false until the app's client has subscribed to the topic, so the
                // message is retried rather than lost.
                return mServer.publish(AppConfig.getMQTTTopic(mApp), payload);
            }
        });
    }

    private static String message(int id, int categoryId, String category, String content, JSONObject payloads)
            throws JSONException {
        JSONObject m = new JSONObject();
        m.put("id", id);
        m.put("content", content);
        // A missing category is sent as JSON null instead of an absent key; otherwise it is an
        // object carrying only the name.
        m.put("category", category == null ? JSONObject.NULL : new JSONObject().put("name", category));
        m.put("category_id", categoryId);
        // payloads is sent as a string holding JSON, not as a nested object, e.g.
        // "{\"task_type\":\"beacon_out\"}".
        m.put("payloads", payloads.toString());
        return m.toString();
    }

    private static String task(int solvedTaskId, String name, int coins) throws JSONException {
        // Every task message reuses id 9103 and category 1, so only solved_task_id tells rewards
        // apart, which eachSolvedTaskShowsItsRewardOnce relies on.
        return message(9103, 1, null, name, new JSONObject().put("task_name", name)
                .put("pay_amount", coins).put("task_type", "beacon_in").put("solved_task_id", solvedTaskId));
    }

    /** The phone shows one of the app's screens. */
    private void appOnTop() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(mApp, InitActivity.class);
        // The shadow ActivityManager now reports a single task whose top activity is InitActivity.
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** The next screen of that class the app opens (others are passed over); null if none comes in time. */
    private Intent opened(final Class<? extends Activity> c, long millis) throws Exception {
        final Intent[] found = new Intent[1];
        Drive.within(new Drive.Condition() {
            @Override
            public boolean holds() {
                Intent i;
                // Every started activity is consumed, including those of other classes, so a later
                // call cannot see screens skipped here.
                while (found[0] == null && (i = shadowOf(mApp).getNextStartedActivity()) != null) {
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
                        found[0] = i;
                    }
                }
                return found[0] != null;
            }
        }, millis);
        // Still null if no matching screen arrived within millis; the reward loop below ends on
        // that null.
        return found[0];
    }

    private Notification notification(final int id, long millis) throws Exception {
        final NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Drive.within(new Drive.Condition() {
            @Override
            public boolean holds() {
                return shadowOf(nm).getNotification(id) != null;
            }
        }, millis);
        // Read again after the wait so that a timeout yields null, which
        // messagesSwitchedOffInSettingsAreNotShown expects.
        return shadowOf(nm).getNotification(id);
    }

    private void openLogged(final int messageId) throws Exception {
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                // The server logs an open under the message id together with the opening device's
                // id.
                return mServer.messages.openedBy(messageId).contains(Dalrirel.getDeviceId(mApp));
            }
        });
    }

    @Test
    public void simpleMessageInTheBackgroundIsNotifiedAndItsTapLogsTheOpen() throws Exception {
        push(message(9101, 0, "活动", "周末全场双倍U元", new JSONObject()));
        Notification n = notification(9101, 20000);
        assertNotNull(n);
        assertEquals("活动", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("周末全场双倍U元", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // a later message's notification leaves this one's tap as it was
        push(message(9105, 2, "卡券", "新卡券到账", new JSONObject()
                .put("target", new JSONObject().put("page", Router.COUPONS))));
        assertNotNull(notification(9105, 20000));

        // Sending the PendingIntent acts as the tap; it must still carry 9101 even though 9105's
        // notification was posted after it.
        n.contentIntent.send();
        Intent init = opened(InitActivity.class, 5000);
        assertEquals(9101, init.getIntExtra("p_message_id", -1));
        // Starting InitActivity with that extra is what reports the open to the server.
        Drive.start(init);
        openLogged(9101);
    }

    @Test
    public void redirectMessageOnTopShowsTheAlertWhoseShowOpensThePage() throws Exception {
        appOnTop();
        String url = "http://touch.example/ulife/help";
        push(message(9102, 2, "新店", "新店开业，进店有礼", new JSONObject()
                .put("target", new JSONObject().put("page", "webview").put("url", url))));
        // With the app on top, a redirect message opens NotificationAlert instead of posting a
        // notification.
        Intent alertIntent = opened(NotificationAlert.class, 20000);
        assertNotNull(alertIntent);
        // setup runs create, start and resume, so the alert's views are ready to inspect.
        ActivityController<NotificationAlert> c = Robolectric.buildActivity(NotificationAlert.class, alertIntent).setup();
        NotificationAlert alert = c.get();
        assertEquals("新店", alert.getTitle().toString());
        assertEquals("新店开业，进店有礼", ((TextView) alert.findViewById(R.id.alert_content)).getText().toString());
        // A redirect alert offers its show button and hides the OK button.
        assertEquals(View.GONE, alert.findViewById(R.id.alert_ok).getVisibility());

        alert.findViewById(R.id.alert_show).performClick();
        Intent page = opened(WebPageActivity.class, 2000);
        assertEquals(url, page.getStringExtra("url"));
        // Tapping show both opens the page and finishes the alert.
        assertTrue(alert.isFinishing());
        c.destroy();
        openLogged(9102);
    }

    @Test
    public void eachSolvedTaskShowsItsRewardOnce() throws Exception {
        appOnTop();
        // Taken from the clock so repeated runs send ids the app has not seen before, e.g.
        // 1700000123456 ms gives 123456 and, for the second task, 123457.
        int solved = (int) (System.currentTimeMillis() % 1000000);
        push(task(solved, "到店签到", 5));
        // The same solved task twice must still give a single reward screen.
        push(task(solved, "到店签到", 5));
        push(task(solved + 1, "消费奖励", 8));
        // one reward screen each (the app starts them in any order)
        Map<String, Intent> hints = new HashMap<String, Intent>();
        Intent i;
        // The first two waits allow 20 s each; once both screens have arrived, a 1 s wait checks
        // that no third comes. A repeated COUNT fails the put assertion.
        while ((i = opened(UgethintActivity.class, hints.size() < 2 ? 20000 : 1000)) != null) {
            assertNull(hints.put(i.getStringExtra(UgethintActivity.COUNT), i));
        }
        assertEquals(new HashSet<String>(Arrays.asList("5", "8")), hints.keySet());

        final UgethintActivity hint = (UgethintActivity) Drive.start(hints.get("5"));
        assertEquals("到店签到", ((TextView) hint.findViewById(R.id.u_get_title)).getText().toString());
        assertEquals("5", ((TextView) hint.findViewById(R.id.u_get_count)).getText().toString());
        // The hint screen closes by itself after showing the reward, so the wait ends when it
        // finishes.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return hint.isFinishing();
            }
        });
        // The solved-task sound must have played exactly once on this screen's sound pool.
        assertEquals(1, shadowOf(hint.soundPool).getResourcePlaybacks(R.raw.task_solved).size());
    }

    /** Both stores' beacons of a fence in range, the app in the background: each paid check-in is notified once. */
    @Test
    public void checkInsPaidInTheBackgroundAreNotified() throws Exception {
        // a task type the app ignores: nothing shows, and the topic is subscribed
        push(message(9106, 1, null, "", new JSONObject().put("task_type", "beacon_out")));
        // Bluetooth is on, fences are loaded for a freshly added account and the phone is placed
        // in the city, after which the beacon service the app starts is run with its intent.
        Sensors.bluetooth();
        Sensors.fences(mServer.accounts.add("13900000807", "abc123", "后台"));
        Drive.locate(26.0728, 119.3160, Sensors.CITY);
        Intent start = Sensors.started(EstimoteBeaconSensorService.class);
        Sensors.run(EstimoteBeaconSensorService.class, start);
        // The service intent lists the beacons to watch as a JSON array; every one is reported in
        // range, so both stores of the fence are entered.
        JSONArray beacons = new JSONArray(start.getStringExtra(EstimoteBeaconSensorService.BEACON_PARAMS));
        List<Beacon> inRange = new ArrayList<Beacon>();
        for (int i = 0; i < beacons.length(); i++) {
            JSONObject b = beacons.getJSONObject(i);
            inRange.add(new Beacon(b.getString("uuid"), b.getInt("major"), b.getInt("minor")));
        }
        BeaconManager.setBeaconsInRange(inRange);

        final NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<String> shown = new ArrayList<String>();
        Drive.within(new Drive.Condition() {
            @Override
            public boolean holds() {
                // shown is rebuilt on each poll so notifications counted in an earlier pass are
                // not counted twice.
                shown.clear();
                for (Notification n : shadowOf(nm).getAllNotifications()) {
                    String title = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
                    if (title.endsWith("到店签到")) {
                        shown.add(title + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                    }
                }
                // Polling stops at two check-in notifications; the exact list comparison
                // afterwards fails if a third one is shown.
                return shown.size() >= 2;
            }
        }, 20000);
        Sensors.noBeacons();
        // Sorted because the two notifications may arrive in either order.
        Collections.sort(shown);
        assertEquals(Arrays.asList("南后街茶馆到店签到 完成任务，获得2U元", "聚春园到店签到 完成任务，获得5U元"), shown);
    }

    @Test
    public void messagesSwitchedOffInSettingsAreNotShown() throws Exception {
        SettingsActivity settings = (SettingsActivity) Drive.start(new Intent(mApp, SettingsActivity.class));
        CheckBox on = (CheckBox) settings.findViewById(R.id.message_img);
        // Messages are on by default; the click asks for confirmation, and only the positive
        // button switches them off.
        assertTrue(on.isChecked());
        on.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(on.isChecked());

        push(message(9104, 0, "活动", "今日签到翻倍", new JSONObject()));
        // No notification for 9104 within 2 s shows that the message was dropped.
        assertNull(notification(9104, 2000));
    }
}
