/*
 * Checks the wallet timeline list when it is switched from the income tab to the expense tab.
 * Reused rows must be redrawn fully: an expense row with no task shows an empty task name, not the
 * earlier row's text.
 */
package com.dalrirel.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp_mvp.views.Tabs;

import org.junit.Test;

public class TimeLineAdapterTest extends AppTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The wallet's expense rows reuse the income rows; an exchange (no behaviour) shows no task name of the row before. */
    @Test
    public void recycledRowWithoutBehaviour() throws Exception {
        Activity w = Tabs.open(Tabs.holder("13800000001"), R.id.tab_icon_wallet);
        final ListView list = (ListView) w.findViewById(R.id.wallet_time_line_list);
        // Waits for the first row to show a coin count of 5, so the next assertion reads loaded
        // income data rather than an empty list.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return list.getChildCount() > 0 && text(list.getChildAt(0), R.id.timeline_coin_count).equals("5");
            }
        });
        assertEquals("到店签到", text(list.getChildAt(0), R.id.timeline_task_name));
        // Switching tabs refills the same ListView, so its existing row views are reused for the
        // expense entries.
        w.findViewById(R.id.wallet_tab_expend).performClick();
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return text(list.getChildAt(0), R.id.timeline_coin_count).equals("-50");
            }
        });
        // The task name must be blank here; an income task name left in the reused view fails the
        // test.
        assertEquals("", text(list.getChildAt(0), R.id.timeline_task_name));
        assertEquals("兑换聚春园50元代金券", text(list.getChildAt(0), R.id.timeline_store_name));
    }
}
