/*
 * Exercises UserActivity, the old wallet, through Robolectric's ActivityController against
 * StubServer accounts. It covers the income and expense TimeLineFragments inside its ViewPager,
 * the coin and voucher labels, the expiry tip, and paging of the income list. Expected values are
 * read from StubServer's ledger and wallet rather than written into the tests. Lifecycle calls
 * such as pause().resume() and pause().stop() model the user leaving and returning. The paging
 * tests switch StubServer failures on with fail("") and off with fail(null).
 */
package com.dalrirel.uapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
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

import java.time.Duration;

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
        // setup() runs create, start, postCreate, resume and visible, so the pages and their first
        // requests exist once it returns.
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
                // Ten rows is the first income page for this account; oldWalletBackTwiceInARow
                // shows the next page bringing it to 12.
                return income.getCount() == 10;
            }
        });
        // the coin count cached from an earlier answer shows until the server's answer replaces it
        final TextView coins = (TextView) u.findViewById(R.id.caction_right_coin_count);
        // Both expected texts come from the server's data for account a; three tickets, for
        // example, would give 共3张.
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
        // Only the start of the tip is compared, with the amount taken from wallet.expiring; the
        // date after 将会在 is not checked.
        assertTrue(tips.getText().toString().startsWith("您的账户中有" + server.wallet.expiring(a) + "U元将会在"));

        u.findViewById(R.id.user_tab_expend).performClick();
        // The tab click moves the pager at once, so the current item is already 1 before the
        // expense page has loaded.
        assertEquals(1, pager.getCurrentItem());
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return expense.getCount() > 0;
            }
        });
        // The first expense row is built fresh through getView with a null convertView, and its
        // coin count shows the spend as a negative amount, -50.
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
        // The first onLowMemory comes while the activity is resumed and the second while it is
        // stopped. After each, the tab switch and the scroll-driven header must still work.
        u.onLowMemory();
        u.findViewById(R.id.user_tab_expend).performClick();
        assertEquals(1, pager.getCurrentItem());

        c.pause().stop();
        u.onLowMemory();
        // restart() then resume() is the order Android uses when a stopped activity returns.
        // Income is waited on again because a resume reloads it, as oldWalletBackTwiceInARow shows
        // with isLoading.
        c.restart().resume();
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return income.getCount() == 10;
            }
        });
        ((ScrollView) u.findViewById(R.id.timeline_scrollview)).scrollTo(0, 50);
        // A 50 pixel scroll must give the header a visible colour; a ColorDrawable colour of 0 is
        // fully transparent.
        assertTrue(((ColorDrawable) u.findViewById(R.id.header_view).getBackground()).getColor() != 0);
    }

    /** The old wallet started by a signed-in user; its income page asks for page 1 as it shows. */
    private static ActivityController<UserActivity> oldWallet(String phone) {
        Drive.signedIn(phone);
        return Robolectric.buildActivity(UserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserActivity.class)).setup();
    }

    /**
     * Index 0 is the income page and 1 the expense page, as the tests use them.
     */
    private static TimeLineFragment page(UserActivity u, int index) {
        return (TimeLineFragment) ((FragmentPagerAdapter) ((ViewPager) u.findViewById(R.id.time_line_pager)).getAdapter()).getItem(index);
    }

    /** Waits until the page is not loading and shows the given number of transactions. */
    private static void shows(final TimeLineFragment page, final int count) throws Exception {
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                // Both parts are checked because a count reached while a request is still out
                // could change again when its answer lands.
                return !page.isLoading() && page.getListView().getCount() == count;
            }
        });
    }

    /** The user scrolls the wallet to its end, and the half second passes after which it asks for the next page. */
    private static void scrollToEnd(UserActivity u) {
        ScrollView scroll = (ScrollView) u.findViewById(R.id.timeline_scrollview);
        // Scrolling to the top first makes the second scrollTo a real change even if the view
        // already sat at the end, so scroll listeners see movement.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        // Idling 600 ms of main-looper time runs every delayed task due in that span, covering the
        // half-second delay with 100 ms to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Waits until the page's request has been answered or has failed. */
    private static void loaded(final TimeLineFragment page) throws Exception {
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return !page.isLoading();
            }
        });
    }

    @Test
    public void oldWalletBackTwiceInARow() throws Exception {
        ActivityController<UserActivity> c = oldWallet("13800000001");
        TimeLineFragment income = page(c.get(), 0);
        shows(income, 10);
        // the user leaves and comes back twice in a row; the second time page 1 is still on its way
        c.pause().resume();
        // The first return asks for page 1 again, so the fragment is loading at once. The second
        // return comes while that request is out, yet the count must settle at 10 and the next
        // page must still bring it to 12.
        assertTrue(income.isLoading());
        c.pause().resume();
        loaded(income);
        assertEquals(10, income.getListView().getCount());
        scrollToEnd(c.get());
        loaded(income);
        assertEquals(12, income.getListView().getCount());
    }

    @Test
    public void oldWalletPageLostToTheNetworkComesLater() throws Exception {
        ActivityController<UserActivity> c = oldWallet("13800000001");
        TimeLineFragment income = page(c.get(), 0);
        TimeLineFragment expense = page(c.get(), 1);
        shows(income, 10);
        // every request fails
        StubServer.get().fail("");
        scrollToEnd(c.get());
        loaded(income);
        // After the failed next-page request the load-more footer must be GONE. Clearing the
        // failure with fail(null) lets the same scroll fetch the page, giving 10 + 2 = 12 rows.
        assertEquals(View.GONE, income.getView().findViewById(R.id.timeline_loadmore).getVisibility());
        StubServer.get().fail(null);
        scrollToEnd(c.get());
        loaded(income);
        assertEquals(12, income.getListView().getCount());

        // failing again, the user comes back to the wallet: its pages fail and the loading mask goes
        StubServer.get().fail("");
        // Each fragment sends its own request on resume, so both are awaited before the failure is
        // cleared and the progress mask is checked.
        c.pause().resume();
        loaded(income);
        loaded(expense);
        StubServer.get().fail(null);
        assertEquals(View.GONE, c.get().findViewById(R.id.user_progress).getVisibility());
    }
}
