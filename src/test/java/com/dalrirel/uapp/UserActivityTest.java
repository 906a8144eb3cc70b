package com.dalrirel.uapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.ui.fragment.TimeLineFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class UserActivityTest extends AppTest {

    /**
     * The old wallet, started: coins, the voucher count, the income page, then the expense page. The expiry
     * tip shows once the user comes back to it (on the first resume the answers may come before the pages exist).
     */
    @Test
    public void oldWallet() throws Exception {
        StubServer server = StubServer.get();
        Accounts.Account a = server.accounts.byPhone("13800000001");
        Drive.signedIn(a.phone);
        ActivityController<UserActivity> c = Robolectric.buildActivity(UserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserActivity.class)).setup();
        UserActivity u = c.get();
        ViewPager pager = (ViewPager) u.findViewById(R.id.time_line_pager);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        final ListView income = ((TimeLineFragment) pages.getItem(0)).getListView();
        final ListView expense = ((TimeLineFragment) pages.getItem(1)).getListView();
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return income.getCount() == 10;
            }
        });
        // the coin count cached from an earlier answer shows until the server's answer replaces it
        final TextView coins = (TextView) u.findViewById(R.id.caction_right_coin_count);
        final String balance = String.valueOf(server.ledger.balance(a));
        final TextView vouchers = (TextView) u.findViewById(R.id.user_voucher_small_label);
        final String count = "共" + server.wallet.tickets(a).size() + "张";
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return coins.getText().toString().equals(balance) && vouchers.getText().toString().equals(count);
            }
        });
        c.pause().resume();
        final TextView tips = (TextView) income.getRootView().findViewById(R.id.coin_outdate_tips);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return tips.getText().length() > 0;
            }
        });
        assertTrue(tips.getText().toString().startsWith("您的账户中有" + server.wallet.expiring(a) + "U元将会在"));

        u.findViewById(R.id.user_tab_expend).performClick();
        assertEquals(1, pager.getCurrentItem());
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return expense.getCount() > 0;
            }
        });
        assertEquals("-50", ((TextView) expense.getAdapter().getView(0, null, expense).findViewById(R.id.timeline_coin_count)).getText().toString());
    }

    /**
     * The system runs low on memory while the old wallet shows, then while it is stopped: the tabs still
     * switch, and back on the screen a scroll still fades the title bar in.
     */
    @Test
    public void lowMemory() throws Exception {
        Drive.signedIn("13800000001");
        ActivityController<UserActivity> c = Robolectric.buildActivity(UserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserActivity.class)).setup();
        UserActivity u = c.get();
        ViewPager pager = (ViewPager) u.findViewById(R.id.time_line_pager);
        final ListView income = ((TimeLineFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0)).getListView();
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return income.getCount() == 10;
            }
        });
        u.onLowMemory();
        u.findViewById(R.id.user_tab_expend).performClick();
        assertEquals(1, pager.getCurrentItem());

        c.pause().stop();
        u.onLowMemory();
        c.restart().resume();
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return income.getCount() == 10;
            }
        });
        ((ScrollView) u.findViewById(R.id.timeline_scrollview)).scrollTo(0, 50);
        assertTrue(((ColorDrawable) u.findViewById(R.id.header_view).getBackground()).getColor() != 0);
    }
}
