/*
 * Checks the home holder activity: the tag tabs the city gives, the Bluetooth prompt, the daily
 * limit block, the login event and the coin count. It also checks the pass flag handed on to the
 * pre-home page, and how the pager sizes and rebuilds its pages. page finds a pager fragment by
 * its FragmentPagerAdapter tag and list reads that page's ListView, so list must only be given a
 * page already known to be non-null. comeBack checks the wallet tab's button and then the home's,
 * as a user switching tabs would.
 */
package com.dalrirel.uapp_mvp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.HolderActivity;
import com.dalrirel.uapp.PreHomeActivity;
import com.dalrirel.uapp.R;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeHolderActivityTest extends AppTest {

    private static String text(Activity root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The fragment of a page of the home pager. */
    private static Fragment page(HomeHolderActivity home, int position) {
        return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.home_pager + ":" + position);
    }

    private static ListView list(Fragment page) {
        // Throws NullPointerException if the page has no view yet; the conditions below test
        // page() for null first.
        return (ListView) page.getView().findViewById(R.id.home_list);
    }

    /** Leaves the home tab for the wallet and comes back, as a user does. */
    private static void comeBack(TabActivity holder) throws Exception {
        ((RadioButton) holder.findViewById(R.id.tab_icon_wallet)).setChecked(true);
        ((RadioButton) holder.findViewById(R.id.tab_icon_home)).setChecked(true);
    }

    /** The city's tabs, the Bluetooth tip, the merchant's limit, the login event, the coins. */
    @Test
    public void homeScreen() throws Exception {
        final StubServer server = StubServer.get();
        final Accounts.Account a = server.accounts.byPhone("13800000002");
        // Bluetooth LE is reported present but the adapter is off, the state in which the app's
        // Bluetooth question is expected.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        final HomeHolderActivity home = HomeTab.open(a.phone);

        LinearLayout tabs = (LinearLayout) home.findViewById(R.id.home_tabs);
        // The city gives three tags, shown left to right as 推荐, 美食 and 休闲.
        assertEquals(3, tabs.getChildCount());
        assertEquals("推荐", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("美食", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals("休闲", ((TextView) tabs.getChildAt(2)).getText().toString());
        assertEquals("允许U元宝使用手机蓝牙服务?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // All three parts must hold in the same poll, and the coin count must equal the ledger's
        // current balance.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                boolean login = false;
                for (String q : server.events.events(a.id)) {
                    // |= keeps the result true once any event is named login; the loop does not
                    // stop early.
                    login |= JsonParser.parseString(q).getAsJsonObject().getAsJsonObject("event").get("name").getAsString().equals("login");
                }
                return login && home.findViewById(R.id.limit_bottom_holder).getVisibility() == View.VISIBLE
                        && text(home, R.id.caction_right_coin_count).equals(String.valueOf(server.ledger.balance(a)));
            }
        });
        // paidToday(1) is read from the server after the wait, and the expected texts follow from
        // it. For example, with 120 used, daily_used shows 120 and the balance text reads
        // 今日还可发放380U元.
        int used = server.home.paidToday(1);
        assertEquals("500", text(home, R.id.daily_limit));
        assertEquals(String.valueOf(used), text(home, R.id.daily_used));
        assertEquals("今日还可发放" + (500 - used) + "U元", text(home, R.id.daily_balance_text));
        // home opens at its top, the tags in view
        assertEquals(0, home.findViewById(R.id.home_holder_scroll).getScrollY());
    }

    /** The pass flag HolderActivity gives the home tab reaches the pre-home page (its version check rests on it). */
    @Test
    public void passFlagReachesPreHome() throws Exception {
        HomeTab.holder("13800000002");
        // The first activity started after the holder must be the pre-home page itself; no other
        // start is skipped.
        Intent preHome = Drive.nextActivity(5000);
        assertEquals(PreHomeActivity.class.getName(), preHome.getComponent().getClassName());
        // The default of false makes a missing extra fail the check.
        assertTrue(preHome.getBooleanExtra(HolderActivity.P_IS_PASSED, false));
    }

    /** The shown tab gives the pager its list's height; coming back rebuilds the pages from the server. */
    @Test
    public void pagesGetTheirHeightAndComeAgain() throws Exception {
        TabActivity holder = HomeTab.holder("13800000002");
        // The holder's current local activity is the home tab, where the start path lands.
        final HomeHolderActivity home = (HomeHolderActivity) holder.getLocalActivityManager().getCurrentActivity();
        final View pager = home.findViewById(R.id.home_pager);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                // Page 1 neighbours the shown page 0; its two rows arriving must not change the
                // pager's height.
                return page(home, 1) != null && list(page(home, 1)).getCount() == 2;
            }
        });
        // the neighbour's rows arrived, yet the pager keeps the shown list's height
        assertEquals(list(page(home, 0)).getLayoutParams().height, pager.getLayoutParams().height);

        ((LinearLayout) home.findViewById(R.id.home_tabs)).getChildAt(2).performClick();
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                // After tab 2 is tapped, its single row loads and the pager's height must follow
                // page 2's list.
                return page(home, 2) != null && list(page(home, 2)).getCount() == 1
                        && pager.getLayoutParams().height == list(page(home, 2)).getLayoutParams().height;
            }
        });

        // The old page 0 is kept so that the rebuild is detected by object identity, not by
        // content.
        final Fragment before = page(home, 0);
        comeBack(holder);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                // Six rows mean the new page 0 has loaded the recommend list again.
                return page(home, 0) != null && page(home, 0) != before && list(page(home, 0)).getCount() == 6;
            }
        });
        assertNotSame(before, page(home, 0));
        // The rebuild must not add a second set of tag tabs.
        assertEquals(3, ((LinearLayout) home.findViewById(R.id.home_tabs)).getChildCount());
    }
}
