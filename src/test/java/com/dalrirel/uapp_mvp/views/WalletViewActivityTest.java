/*
 * Opens the wallet tab for a stub-server account and checks that every figure it shows (coins,
 * voucher count, monthly progress, expiry tip) equals what the StubServer's ledger and wallet
 * report for that account. It then checks that scrolling to the end adds a second page of income
 * rows, and that tapping the status holder starts RuleActivity with the expected target_url. A
 * second test calls StubServer fail before opening the tab and waits for the loading holder to be
 * gone. The views fill in as loads finish, so each check first polls the views with Drive.until.
 */
package com.dalrirel.uapp_mvp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.RuleActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class WalletViewActivityTest extends AppTest {

    /**
     * Casts the found view to TextView, so an id naming another kind of view throws
     * ClassCastException and a missing id throws NullPointerException; either one fails the test.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Income rows shown: a page of 10 first, then the next page when the list is scrolled to its end. */
    private static int incomes(Accounts.Account a, int pages) throws Exception {
        // Counts the ledger's positive transactions and caps the count at ten per page. For
        // example, 23 incomes give 10 for one page and 20 for two, while 7 incomes give 7 both
        // times, so the second wait then holds at once.
        int n = 0;
        List<?> transactions = StubServer.get().ledger.transactions(a);
        for (Object t : transactions) {
            // Each transaction's toString must be a JSON object with an int "value", or getInt
            // throws JSONException. A value of zero is not counted as income.
            n += new JSONObject(t.toString()).getInt("value") > 0 ? 1 : 0;
        }
        return Math.min(n, pages * 10);
    }

    /** The wallet tab: coins, the voucher count, the month's limit bar, the expiry tip, the income pages, the rules link. */
    @Test
    public void wallet() throws Exception {
        StubServer server = StubServer.get();
        final Accounts.Account a = server.accounts.byPhone("13800000001");
        final WalletViewActivity w = (WalletViewActivity) Tabs.open(Tabs.holder(a.phone), R.id.tab_icon_wallet);
        final ListView list = (ListView) w.findViewById(R.id.wallet_time_line_list);
        final View status = w.findViewById(R.id.timeline_ustatus_holder);
        // Polls the list count and the status holder together, so the assertions below run only
        // once the first page has loaded and the status area is visible.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() throws Exception {
                return list.getCount() == incomes(a, 1) && status.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(String.valueOf(server.ledger.balance(a)), text(w, R.id.caction_right_coin_count));
        assertEquals("共" + server.wallet.tickets(a).size() + "张", text(w, R.id.user_voucher_count));
        assertEquals(String.valueOf(server.wallet.current(a)), text(w, R.id.progress_current_value));
        assertEquals("/" + server.wallet.limit(), text(w, R.id.progress_limit_value));
        // The stub data must give this account coins that are about to expire, or the tip check
        // below is not reached.
        int expiring = server.wallet.expiring(a);
        assertTrue(expiring > 0);
        // Only the start of the tip is compared, up to the expiring amount; the rest of the
        // sentence is not checked.
        assertTrue(text(w, R.id.coin_outdate_tips).startsWith("您的账户中有" + expiring + "U元将会在"));

        // scrolled to the end (again, as a user does, while an earlier load still runs)
        final View scroll = w.findViewById(R.id.timeline_scrollview);
        // Each poll scrolls to the top and then to an offset far past the content, so the end is
        // reached again on every try. A scroll that arrives while an earlier load still runs is
        // therefore retried, instead of being lost.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() throws Exception {
                scroll.scrollTo(0, 0);
                scroll.scrollTo(0, 100000);
                return list.getCount() == incomes(a, 2);
            }
        });

        // The click must start RuleActivity; Tabs.next hands over the intent it started so that
        // its extra can be checked.
        status.performClick();
        Intent rule = Tabs.next(RuleActivity.class);
        assertEquals("http://touch.example/ulife/rule?from=uapp#rule4", rule.getStringExtra("target_url"));
    }

    /** Without a network the wallet tab still leaves its loading state. */
    @Test
    public void loadingEndsWithoutNetwork() throws Exception {
        TabActivity holder = Tabs.holder("13800000001");
        // fail is called on the server before the tab opens, so the tab's first load already meets
        // it.
        StubServer.get().fail("");
        final View loading = Tabs.open(holder, R.id.tab_icon_wallet).findViewById(R.id.wallet_timeline_progress_holder);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return loading.getVisibility() == View.GONE;
            }
        });
    }
}
