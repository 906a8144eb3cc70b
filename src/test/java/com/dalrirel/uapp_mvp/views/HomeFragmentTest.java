/*
 * Drives the home pager's store lists the way a user taps them and checks the rows, popups and
 * started screens against the StubServer's home data. list finds a page by the tag
 * FragmentPagerAdapter gives it and returns null until the page has a view, so callers poll it
 * inside Drive.until. popup waits until the latest shown PopupWindow carries a given text. reused
 * hands an existing row back to the adapter, so a test can check that rebinding undoes what the
 * row's previous store set. Tests that edit the server data keep the value data.set returns and
 * write it back in finally.
 */
package com.dalrirel.uapp_mvp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalrirel.stubserver.Home;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.DetailsActivity;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HomeFragmentTest extends AppTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list of a page of the home pager. */
    static ListView list(HomeHolderActivity home, int position) {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter puts on each
        // page, so a page is found by position without touching the adapter.
        Fragment page = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.home_pager + ":" + position);
        return page == null || page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.home_list);
    }

    /** The popup shown last, once its content has come. */
    private static View popup(final int id, final String text) throws Exception {
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                // The popup must still be showing and must hold a view with the id and text, so a
                // dismissed or older popup does not match.
                View shown = p == null || !p.isShowing() ? null : p.getContentView().findViewById(id);
                return shown != null && text.equals(((TextView) shown).getText().toString());
            }
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The recommend list and a tag's stores; a row's sign-in, the share row, a row opening the store. */
    @Test
    public void listsOpenStoresAndPopups() throws Exception {
        final HomeHolderActivity home = HomeTab.open("13800000002");
        ListView recommend = list(home, 0);
        assertEquals(6, recommend.getCount());
        View row = recommend.getChildAt(0);
        assertEquals("聚春园", text(row, R.id.home_list_item_name));
        assertEquals("百年老字号闽菜馆", text(row, R.id.home_list_item_description));
        assertEquals("5", text(row, R.id.home_list_item_signin_coin_count));
        assertEquals("20", text(row, R.id.home_list_item_buy_coin_count));

        row.findViewById(R.id.home_list_item_sign_in).performClick();
        popup(R.id.popup_title, "聚春园").findViewById(R.id.popup_close_button).performClick();
        // The pause lets the next tap fall outside the double click guard; without it that tap
        // would be dropped.
        HomeTab.pause();

        // Position 1 of the recommend list is the share row, which shows the invite popup.
        recommend.performItemClick(recommend.getChildAt(1), 1, 1);
        assertEquals("邀请好友下载APP，注册输入邀请码，立即赚5U。",
                text(popup(R.id.popup_share_code, "我的邀请码:40909"), R.id.popup_share_tips));
        // Dismissed so that the next popup lookup cannot find this one still showing.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        HomeTab.pause();

        recommend.performItemClick(row, 0, 0);
        Intent details = HomeTab.next(DetailsActivity.class);
        assertEquals(1, details.getIntExtra("store_id", 0));

        ((LinearLayout) home.findViewById(R.id.home_tabs)).getChildAt(1).performClick();
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                // A child count of 2, on top of the adapter count, means both rows are laid out,
                // so getChildAt(1) below returns a row.
                return list(home, 1) != null && list(home, 1).getCount() == 2 && list(home, 1).getChildCount() == 2;
            }
        });
        HomeTab.pause();
        ListView food = list(home, 1);
        assertEquals("永和鱼丸", text(food.getChildAt(1), R.id.home_list_item_name));
        // The row is clicked at position 1 with id 2, and store_id 2 must come back.
        food.performItemClick(food.getChildAt(1), 1, 2);
        assertEquals(2, HomeTab.next(DetailsActivity.class).getIntExtra("store_id", 0));
    }

    /** The home tab, its store list of the tag 美食 (stores 1 and 2) shown too. */
    private static HomeHolderActivity withFood(String phone) throws Exception {
        final HomeHolderActivity home = HomeTab.open(phone);
        ((LinearLayout) home.findViewById(R.id.home_tabs)).getChildAt(1).performClick();
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return list(home, 1) != null && list(home, 1).getChildCount() == 2;
            }
        });
        return home;
    }

    /** The row a list shows at a position, bound to the list's first store (聚春园) as the list does when it reuses it. */
    private static View reused(ListView list, int position) {
        // The row at the given position goes in as convertView, so whatever its old store set must
        // be undone by binding position 0.
        return list.getAdapter().getView(0, list.getChildAt(position), list);
    }

    /** A reused row shows its store's tag and buttons, which the row's store before (no tag, no sign-in reward) hid. */
    @Test
    public void reusedStoreRowShowsItsTagAndButtons() throws Exception {
        Home data = StubServer.get().home;
        // data.set returns the old value, which is kept for the finally block. Store 2 gets no tag
        // and a beacon_in task labelled 0 beside a trade task.
        String tags = data.set(2, "tags", "\"\"");
        String tasks = data.set(2, "tasks", "[{\"id\":201,\"type\":\"beacon_in\",\"label\":\"0\"},"
                + "{\"id\":202,\"type\":\"trade\",\"label\":\"10/50\"}]");
        try {
            HomeHolderActivity home = withFood("13800000002");
            // store 2 is the third row of the recommend list and the second of the tag's list
            for (View row : new View[]{reused(list(home, 0), 2), reused(list(home, 1), 1)}) {
                assertEquals(View.VISIBLE, row.findViewById(R.id.home_list_item_tips).getVisibility());
                // The bottom container is judged by its layout height: a positive height means the
                // row gave it room again.
                assertTrue(row.findViewById(R.id.home_list_item_bottom_container).getLayoutParams().height > 0);
            }
        } finally {
            data.set(2, "tags", tags);
            data.set(2, "tasks", tasks);
        }
    }

    /** A reused row of a store without a trade task keeps no count or sign-in tap of the row's store before. */
    @Test
    public void reusedRowOfAStoreWithoutTradeOpensNoOtherStore() throws Exception {
        Home data = StubServer.get().home;
        // Store 1 keeps a beacon_in task and a link_share task, but no trade task.
        String tasks = data.set(1, "tasks", "[{\"id\":101,\"type\":\"beacon_in\",\"label\":\"5\"},"
                + "{\"id\":103,\"type\":\"link_share\",\"label\":\"2\"}]");
        try {
            View row = reused(list(withFood("13800000002"), 1), 1);
            assertEquals("", text(row, R.id.home_list_item_buy_coin_count));
            // performClick returns false when the view has no click listener, so the sign-in
            // button must not keep the listener that store 2's binding set.
            assertFalse(row.findViewById(R.id.home_list_item_sign_in).performClick());
        } finally {
            data.set(1, "tasks", tasks);
        }
    }
}
