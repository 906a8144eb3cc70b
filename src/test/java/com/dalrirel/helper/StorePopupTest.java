/*
 * Checks the consume and sign-in popups that the buttons of a store's details page open, and the
 * older PopupWindowHelper popups. Before each test the phone reports Bluetooth LE, and after each
 * test no beacons are in range. tap waits 600 ms before every click so the app does not drop it as
 * a quick repeat. popup waits for the coin count to appear, and scanOffered waits for the loading
 * view to give way to the scan tips. The beacon test builds the beacon service itself and
 * registers its binder, so the popup's bindService reaches that instance.
 */
package com.dalrirel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.CodeScanActivity;
import com.dalrirel.uapp.DetailsActivity;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.HolderActivity;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.Stores;
import com.dalrirel.uapp.UgethintActivity;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** A store's sign-in and consume popups: the sums, the beacon check-in and its Bluetooth question, the scan button. */
public class StorePopupTest extends AppTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** A phone with Bluetooth LE. The app's last tap time is from an earlier test's clock, which starts afresh. */
    @Before
    public void ble() {
        // A per-test system feature, which the popup checks before it starts the beacon check-in.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void noBeacons() {
        // BeaconManager's range is static, so it is emptied here to keep one test's beacon out of
        // the next test.
        BeaconManager.setBeaconsInRange(Collections.<Beacon>emptyList());
    }

    /** Taps a view, a while after the last tap (quick repeats are dropped). */
    private static void tap(View v) throws Exception {
        // The condition never holds, so within always runs its full 600 ms before the click.
        Drive.within(new Drive.Condition() {
            @Override
            public boolean holds() {
                return false;
            }
        }, 600);
        v.performClick();
    }

    /** Opens the popup by a button of the details page: the popup once it shows the coin count. */
    private static PopupWindow popup(DetailsActivity details, int button, final String coins) throws Exception {
        tap(details.findViewById(button));
        // The popup is taken as the application's latest PopupWindow right after the tap, so it is
        // the one this tap opened.
        final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                TextView count = (TextView) popup.getContentView().findViewById(R.id.popup_coin_count);
                // The count view may be missing or still empty while the popup loads its data, so
                // the wait holds only once the text equals the expected coins.
                return count != null && count.getText().toString().equals(coins);
            }
        });
        return popup;
    }

    private static String text(PopupWindow popup, int id) {
        return ((TextView) popup.getContentView().findViewById(id)).getText().toString();
    }

    /** Waits for the sign-in loading to give way to the scan button. */
    private static void scanOffered(final PopupWindow popup) throws Exception {
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                // Both views are checked: the scan tips showing while the loading holder is still
                // visible would not count yet.
                return popup.getContentView().findViewById(R.id.popup_barcode_tips).getVisibility() == View.VISIBLE
                        && popup.getContentView().findViewById(R.id.popup_sign_loading_holder).getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void popupsShowTheSumsAskForBluetoothOnceAndOfferTheScan() throws Exception {
        Stores.at("13900001041");
        // With Bluetooth off, opening the sign-in popup asks the user to turn it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DetailsActivity details = Stores.details(2);

        PopupWindow consume = popup(details, R.id.details_consume_holder, "10");
        assertEquals("永和鱼丸", text(consume, R.id.popup_title));
        assertEquals("消费后可获得", text(consume, R.id.popup_tips));
        assertEquals("￥50", text(consume, R.id.popup_coin_count_per));
        assertEquals("您已经累计消费0元，获得0U元", text(consume, R.id.popup_consume_tips));
        tap(consume.getContentView().findViewById(R.id.popup_close_button));
        assertFalse(consume.isShowing());

        PopupWindow sign = popup(details, R.id.details_sign_in_holder, "3");
        assertEquals("签到后可获得", text(sign, R.id.popup_tips));
        // The question is an AlertDialog shown over the sign-in popup.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("允许U元宝使用手机蓝牙服务?", shadowOf(ask).getMessage().toString());
        // Declining leaves Bluetooth off, so the popup falls back to offering the code scan.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        scanOffered(sign);
        tap(sign.getContentView().findViewById(R.id.popup_barcode_tips));
        // The scan tap opens CodeScanActivity within one second and closes the popup.
        assertEquals(CodeScanActivity.class.getName(), Drive.nextActivity(1000).getComponent().getClassName());
        assertFalse(sign.isShowing());

        // asked once only
        PopupWindow again = popup(details, R.id.details_sign_in_holder, "3");
        scanOffered(again);
        // The latest dialog is still the same object, so the second sign-in popup asked nothing.
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        // A tap on popup_param_head also closes the popup.
        tap(again.getContentView().findViewById(R.id.popup_param_head));
        assertFalse(again.isShowing());
    }

    @Test
    public void beaconCheckInPaysTheSignInAndThePopupShowsIt() throws Exception {
        Accounts.Account a = Stores.at("13900001042");
        Stores.located();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DetailsActivity details = Stores.details(2);
        // the system's part: the store's beacon service for the popup to bind, given the binding's intent
        final EstimoteHomeBeaconService service = Robolectric.buildService(EstimoteHomeBeaconService.class).create().get();
        // The mapping is keyed by component, so every bindService call to
        // EstimoteHomeBeaconService gets this instance's binder.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, EstimoteHomeBeaconService.class),
                (IBinder) ReflectionHelpers.getField(service, "mBeaconBinder"));
        // store 2's beacon (data/events-beacons.json) is in range
        BeaconManager.setBeaconsInRange(Collections.singletonList(new Beacon("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 1, 2)));

        final PopupWindow sign = popup(details, R.id.details_sign_in_holder, "3");
        // The popup puts its callback into mOnBeaconScanDone once it has bound. Waiting for this
        // means the scan started by onBind below has someone to report to.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return ReflectionHelpers.getField(service, "mOnBeaconScanDone") != null;
            }
        });
        // onBind is called directly with the store and user ids that the binding intent carries.
        // The reward screen, with count 3, comes from that check-in.
        service.onBind(new Intent(mApp, EstimoteHomeBeaconService.class).putExtra("store_id", "2").putExtra("user_id", a.id));
        Intent reward = Drive.nextActivity(20000);
        assertEquals(UgethintActivity.class.getName(), reward.getComponent().getClassName());
        assertEquals("3", reward.getStringExtra("count"));
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                // The popup text changes to the signed-in wording once the check-in is paid, and
                // the coin count stays 3.
                return text(sign, R.id.popup_tips).equals("签到成功 已获得");
            }
        });
        assertEquals("3", text(sign, R.id.popup_coin_count));
        tap(sign.getContentView().findViewById(R.id.popup_close_button));
        assertFalse(sign.isShowing());
    }

    @Test
    public void olderPopupWindowShowsEachKindAndItsButtonsWork() throws Exception {
        Stores.at("13900001043");
        DetailsActivity details = Stores.details(1);
        View parent = details.findViewById(R.id.details_wrapper);
        // The index into this array is the type passed to showExchange, so the order of layouts
        // must match the helper's types 0 to 3.
        int[] layouts = {R.layout.popupwindow_sign_in, R.layout.popupwindow_sign_no, R.layout.popupwindow_remain,
                R.layout.popupwindow_consume};
        for (int type = 0; type < layouts.length; type++) {
            // showExchange shows the popup over details_wrapper, with the store name as its title.
            PopupWindowHelper.showExchange(details, parent, type, "聚春园");
            PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            assertEquals("聚春园", text(popup, R.id.popup_title));
            // Type 1 leads to the code scan and type 3 to the holder screen. The other types only
            // close, and every branch must leave the popup closed.
            if (type == 1) {
                tap(popup.getContentView().findViewById(R.id.popup_barcode_tips));
                assertEquals(CodeScanActivity.class.getName(), Drive.nextActivity(1000).getComponent().getClassName());
            } else if (type == 3) {
                tap(popup.getContentView().findViewById(R.id.popup_consume_barcode_tips));
                Intent center = Drive.nextActivity(2000);
                assertEquals(HolderActivity.class.getName(), center.getComponent().getClassName());
                // The consume button opens HolderActivity on tab 3, and -1 is used only if the
                // extra is missing.
                assertEquals(3, center.getIntExtra("which_page_tab", -1));
            } else {
                tap(popup.getContentView().findViewById(R.id.popup_close_button));
            }
            assertFalse("type " + type, popup.isShowing());
        }
    }
}
