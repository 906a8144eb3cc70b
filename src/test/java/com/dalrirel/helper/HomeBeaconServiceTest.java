/*
 * Robolectric tests for beacon check-in. signIn opens the home tabs at a fixed location and
 * registers a bound EstimoteHomeBeaconService as the one bindService returns. It then waits for
 * the home list, clicks the first store's sign-in button and returns the popup. Each test chooses
 * which beacons are in range and which stub server paths fail, then checks the popup, the launched
 * reward activity or the account's ledger. The HomeBeaconService tests bind that service directly
 * and wait for its scan-done callback.
 */
package com.dalrirel.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrirel.location.GPSHelper;
import com.dalrirel.location.Sensors;
import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.Stores;
import com.dalrirel.uapp.UgethintActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Checking in to a store by its beacon: from the home list's sign-in popup (Estimote), and the prilarex twin. */
public class HomeBeaconServiceTest extends AppTest {

    /**
     * One UUID is used by every simulated beacon here, for both beacon libraries.
     */
    private static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void phone() throws Exception {
        Sensors.bluetooth();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the popup helper keeps its popup in a static field, which outlives an earlier test
    }

    @After
    public void away() {
        // Clears the simulated beacons so one test's beacons do not reach the next.
        Sensors.noBeacons();
    }

    /**
     * The sign-in popup of the first store (聚春园) of the home list, for the account's phone with its
     * fix cached; the check-in service bound as the system binds it for that store.
     */
    private View signIn(Accounts.Account a) throws Exception {
        TabActivity holder = Drive.tabs(a.phone, 26.0823, 119.2965);
        Stores.located();
        // The binding intent carries store "1" and the account's id, matching the first store of
        // the home list.
        Intent bind = new Intent(mApp, EstimoteHomeBeaconService.class).putExtra("store_id", "1").putExtra("user_id", a.id);
        // Robolectric returns this binder for any bindService call to that component, so the popup
        // talks to a service created here.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, EstimoteHomeBeaconService.class),
                Robolectric.buildService(EstimoteHomeBeaconService.class, bind).create().get().onBind(bind));
        // The home page fragment is looked up by the tag FragmentPagerAdapter gives page 0 of
        // home_pager.
        final Fragment page = ((android.support.v4.app.FragmentActivity) holder.getLocalActivityManager().getCurrentActivity())
                .getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.home_pager + ":0");
        // The list fills asynchronously, so the click waits for a first row.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return page.getView() != null && ((ListView) page.getView().findViewById(R.id.home_list)).getChildCount() > 0;
            }
        });
        ((ListView) page.getView().findViewById(R.id.home_list)).getChildAt(0).findViewById(R.id.home_list_item_sign_in).performClick();
        return shadowOf(mApp).getLatestPopupWindow().getContentView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theStoresBeaconSeenChecksInAndShowsTheReward() throws Exception {
        Accounts.Account a = StubServer.get().accounts.add("13900000807", "abc123", "签到");
        com.estimote.sdk.BeaconManager.setBeaconsInRange(Collections.singletonList(new com.estimote.sdk.Beacon(UUID, 1, 1)));
        final View popup = signIn(a);
        Intent shown;
        // Skips any other activities started on the way until the reward activity appears; each
        // nextActivity call is given a limit of 20000.
        do {
            shown = Drive.nextActivity(20000);
        } while (!shown.getComponent().getClassName().equals(UgethintActivity.class.getName()));
        assertEquals("5", shown.getStringExtra(UgethintActivity.COUNT));
        assertEquals("聚春园到店签到", shown.getStringExtra(UgethintActivity.TITLE));
        // The popup text updates after the reward activity starts, so it is polled rather than
        // read once.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return popup.findViewById(R.id.popup_tips) != null && text(popup, R.id.popup_tips).equals("签到成功 已获得");
            }
        });
        assertEquals("5", text(popup, R.id.popup_coin_count));
    }

    /** The popup's check-in ends without a reward: its loading gone, the counter's code offered. */
    private static void endsWithoutAReward(final View popup, Accounts.Account a) throws Exception {
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                View loading = popup.findViewById(R.id.popup_sign_loading_holder);
                return loading != null && loading.getVisibility() == View.GONE;
            }
        });
        assertEquals(View.VISIBLE, popup.findViewById(R.id.popup_barcode_tips).getVisibility());
        // A zero balance shows that no reward was booked on the stub server.
        assertEquals(0, StubServer.get().ledger.balance(a));
    }

    @Test
    public void noBeaconSeenEndsTheLoadingWithoutAReward() throws Exception {
        Accounts.Account a = StubServer.get().accounts.add("13900000808", "abc123", "没找到");
        // No beacon is put in range here, so the scan finds nothing.
        endsWithoutAReward(signIn(a), a);
    }

    @Test
    public void aFailedCheckInEndsTheLoading() throws Exception {
        Accounts.Account a = StubServer.get().accounts.add("13900001812", "abc123", "签到失败");
        com.estimote.sdk.BeaconManager.setBeaconsInRange(Collections.singletonList(new com.estimote.sdk.Beacon(UUID, 1, 1)));
        // With the events endpoint failing, the beacon is seen but the check-in request does not
        // succeed.
        StubServer.get().fail("/events\\.json");
        endsWithoutAReward(signIn(a), a);
    }

    /**
     * A one-element array lets the anonymous callback set a flag that the polled condition reads.
     */
    private static Drive.Condition ended(final boolean[] done) {
        return new Drive.Condition() {
            @Override
            public boolean holds() {
                return done[0];
            }
        };
    }

    /** Binds the prilarex twin for the store as the system binds it; the condition holds once it ends its scan. */
    private static Drive.Condition scan(String storeId) {
        final boolean[] done = new boolean[1];
        ((HomeBeaconService.BeaconBinder) Robolectric.buildService(HomeBeaconService.class).create().get()
                .onBind(new Intent().putExtra(HomeBeaconService.P_STORE_ID, storeId)))
                .setCallback(new HomeBeaconService.IOnBeaconScanDone() {
                    @Override
                    public void onScanDone(JSONObject json) {
                        done[0] = true;
                    }
                });
        return ended(done);
    }

    @Test
    public void theCheckInServicesEndTheirScanWhenTheyCannotCheckIn() throws Exception {
        com.prilarex.aprilbrothersdk.service.BeaconService.setBeaconsInRange(Collections.singletonList(
                new com.prilarex.aprilbrothersdk.Beacon(UUID, 1, 3, -59, -60)));
        // no fix yet
        Drive.until(scan("3"));
        // a store without beacons
        Drive.until(scan("99"));
        // the beacon list fails, for either service
        StubServer.get().fail("/beacons\\.json");
        Drive.until(scan("3"));
        // The failing beacon list is also checked against the other service, bound for store "1".
        final boolean[] done = new boolean[1];
        ((EstimoteHomeBeaconService.BeaconBinder) Robolectric.buildService(EstimoteHomeBeaconService.class).create().get()
                .onBind(new Intent().putExtra(EstimoteHomeBeaconService.P_STORE_ID, "1")))
                .setCallback(new EstimoteHomeBeaconService.IOnBeaconScanDone() {
                    @Override
                    public void onScanDone(JSONObject json) {
                        done[0] = true;
                    }
                });
        Drive.until(ended(done));
        // the event fails
        Sensors.fences(StubServer.get().accounts.add("13900001814", "abc123", "四月兄弟失败"));
        // Now the fix exists and the beacon is in range, so only the failing events request can
        // end the scan.
        Drive.locate(26.0823, 119.2965, Sensors.CITY);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return GPSHelper.getLocation(RuntimeEnvironment.getApplication()) != null;
            }
        });
        StubServer.get().fail("/events\\.json");
        Drive.until(scan("3"));
    }

    @Test
    public void aStickyRestartWithoutIntentRuns() {
        // A null intent is what a sticky service receives on restart; the test passes if neither
        // service throws.
        Robolectric.buildService(HomeBeaconService.class).create().get().onStartCommand(null, 0, 1);
        Robolectric.buildService(EstimoteHomeBeaconService.class).create().get().onStartCommand(null, 0, 1);
    }

    @Test
    public void thePrilarexTwinChecksInWhenBound() throws Exception {
        Accounts.Account a = StubServer.get().accounts.add("13900000809", "abc123", "四月兄弟");
        Sensors.fences(a);
        Drive.locate(26.0823, 119.2965, Sensors.CITY);
        // Waits until the fix is stored; without a fix the scan ends with no check-in, as the
        // previous test shows.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return GPSHelper.getLocation(mApp) != null;
            }
        });
        // Bound before the beacon is put in range, so the callback is in place before any scan
        // result arrives.
        HomeBeaconService.BeaconBinder binder = (HomeBeaconService.BeaconBinder) Robolectric.buildService(HomeBeaconService.class)
                .create().get().onBind(new Intent().putExtra(HomeBeaconService.P_STORE_ID, "3"));
        final JSONObject[] done = new JSONObject[1];
        binder.setCallback(new HomeBeaconService.IOnBeaconScanDone() {
            @Override
            public void onScanDone(JSONObject json) {
                done[0] = json;
            }
        });
        com.prilarex.aprilbrothersdk.service.BeaconService.setBeaconsInRange(Collections.singletonList(
                new com.prilarex.aprilbrothersdk.Beacon(UUID, 1, 3, -59, -60)));
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return done[0] != null;
            }
        });
        // The first payload of the check-in reply names the task for store "3".
        assertEquals("南后街茶馆到店签到", done[0].getJSONArray("payloads").getJSONObject(0).getString("task_name"));
    }
}
