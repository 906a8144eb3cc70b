/*
 * Tests VoucherActivity against StubServer's wallet data. It covers the unused and used tabs, a
 * ticket's QR code, the overlays for used and expired tickets, the usage-notes popup, the empty
 * state, row reuse with pictures, and a failed notes fetch. Rows are built through the adapter's
 * getView rather than read off the screen, so positions not on screen can be checked. text,
 * overlay and picture each read one view of such a row.
 */
package com.dalrirel.uapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp_mvp.views.Tabs;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

public class VoucherActivityTest extends AppTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The drawable over a used, expired or inactive ticket's QR code. */
    private static int overlay(View row) {
        // getCreatedFromResId gives the resource id the drawable was inflated from, so overlays
        // are compared as R.drawable ids, not as pixels.
        return shadowOf(((ImageView) row.findViewById(R.id.item_erweima_isused_img)).getDrawable()).getCreatedFromResId();
    }

    /** A row of a list as it shows it. */
    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a new row on each call, leaving the rows on
        // screen untouched.
        return list.getAdapter().getView(position, null, list);
    }

    /** My vouchers from the wallet tab: unused and used tabs, a ticket's QR code, the inactive and expired states, the usage notes. */
    @Test
    public void vouchers() throws Exception {
        Activity wallet = Tabs.open(Tabs.holder("13800000001"), R.id.tab_icon_wallet);
        final TextView count = (TextView) wallet.findViewById(R.id.user_voucher_count);
        // The wallet's voucher count starts with 共 only once its data has arrived, and the voucher
        // entry is clicked only after that.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return count.getText().toString().startsWith("共");
            }
        });
        wallet.findViewById(R.id.user_voucher_img).performClick();
        Intent intent = Tabs.next(VoucherActivity.class);
        // The wallet tells the voucher screen where it came from through from_activity, and that
        // value becomes the screen's left title.
        assertEquals("U元钱包", intent.getStringExtra("from_activity"));
        final Activity v = Drive.start(intent);
        assertEquals("U元钱包", ((TextView) v.findViewById(R.id.caction_left_title)).getText().toString());
        final ListView list = (ListView) v.findViewById(R.id.voucher_list);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return list.getCount() == 2;
            }
        });
        // Both tab labels show 2: two unused tickets on this tab and two used ones waiting on the
        // other.
        assertEquals("2", ((TextView) v.findViewById(R.id.voucher_tab_unuse_count)).getText().toString());
        assertEquals("2", ((TextView) v.findViewById(R.id.voucher_tab_use_count)).getText().toString());
        // the newest ticket (聚春园, active) shows its QR code; the next one waits for a spend to activate it
        List<?> tickets = StubServer.get().wallet.tickets(StubServer.get().accounts.byPhone("13800000001"));
        // Row 0 is expected to show tickets.get(0). The entry is turned into a string and parsed
        // again, so any type whose string form is JSON works.
        JSONObject ticket = new JSONObject(String.valueOf(tickets.get(0)));
        View row = row(list, 0);
        assertEquals("聚春园50元代金券", text(row, R.id.item_voucher_name_text));
        // The row's QR image is checked through Tabs.qr against the ticket's url field.
        assertEquals(ticket.getString("url"), Tabs.qr((ImageView) row.findViewById(R.id.item_erweima_img)));
        // The second ticket is not active yet, so its row shows the activation warning with its
        // spend threshold instead of a usable code.
        assertEquals("单笔消费￥100激活", text(row(list, 1), R.id.item_active_warn));

        v.findViewById(R.id.voucher_right_tab).performClick();
        // The used tab loads asynchronously into the same ListView, so the wait keys on the first
        // row's name changing.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return text(row(list, 0), R.id.item_voucher_name_text).equals("南后街茶馆茶饮券");
            }
        });
        assertTrue(text(row(list, 0), R.id.item_date_text).startsWith("使用日期"));
        // Row 0 is the used ticket and row 1 the expired one; they differ only in the drawable
        // laid over the QR code.
        assertEquals(R.drawable.img_erweima_isused, overlay(row(list, 0)));
        assertEquals(R.drawable.img_erweima_istimeout, overlay(row(list, 1)));

        v.findViewById(R.id.voucher_popwindow_holder).performClick();
        // The shadow Application records the last PopupWindow shown, which is the notes popup the
        // click just opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView notes = (ListView) popup.getContentView().findViewById(R.id.poplist);
        // Row 0 of the notes list is the heading. Row 1 is the stores row, whose container must
        // hold exactly one child view.
        assertEquals("使用说明", text(notes.getAdapter().getView(0, null, notes), R.id.pop_text));
        View stores = notes.getAdapter().getView(1, null, notes);
        assertEquals(1, ((LinearLayout) stores.findViewById(R.id.pop_liner)).getChildCount());
    }

    /** No tickets: the empty view, whose "go to exchange" opens the exchange tab. */
    @Test
    public void noVouchers() throws Exception {
        // This account has no tickets, so the list's empty view must show and the list part must
        // be GONE.
        Drive.signedIn("13800000002");
        final Activity v = Drive.start(new Intent(RuntimeEnvironment.getApplication(), VoucherActivity.class));
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return v.findViewById(R.id.voucher_is_null).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, v.findViewById(R.id.voucher_isnot_null).getVisibility());
        v.findViewById(R.id.voucher_goto_exchange).performClick();
        Tabs.next(HolderActivity.class);
        // The empty view's button starts HolderActivity and leaves the exchange tab as the target
        // page that InitActivity reports.
        assertEquals(HolderActivity.P_TAB_EXCHANGE, InitActivity.getStartTargetPage());
    }

    /** The colour in the middle of a row's picture (each picture of the stand-in has one); 0 for none. */
    private static int picture(View row) {
        Drawable d = ((ImageView) row.findViewById(R.id.item_body_bg)).getDrawable();
        // A missing drawable or bitmap gives 0, the value the waits treat as no picture yet. The
        // cast expects the loader to set a BitmapDrawable.
        Bitmap b = d == null ? null : ((BitmapDrawable) d).getBitmap();
        // Reading the centre pixel needs real bitmap pixels, which is why the test that uses this
        // runs in GraphicsMode NATIVE.
        return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** A row scrolled on to the next ticket and back keeps its ticket's picture when the next one's comes in. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reusedRowKeepsItsTicketsPicture() throws Exception {
        Drive.signedIn("13800000001");
        final Activity v = Drive.start(new Intent(RuntimeEnvironment.getApplication(), VoucherActivity.class));
        final ListView list = (ListView) v.findViewById(R.id.voucher_list);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                // The wait ends once the first row exists and its picture has arrived.
                return list.getChildCount() > 0 && picture(list.getChildAt(0)) != 0;
            }
        });
        // the screen shows the first ticket only: the second's picture is asked for by the row
        View row = list.getChildAt(0);
        int first = picture(row);
        // The on-screen row is handed back as convertView, first for position 1 and then for
        // position 0, as a ListView does when a row scrolls off and back. The picture asked for
        // position 1 is still out when the row returns to 0.
        list.getAdapter().getView(1, row, list);
        list.getAdapter().getView(0, row, list);
        // A separate new row for position 1 is waited on as the sign that the second picture has
        // come in; only then is the reused row checked.
        final View second = list.getAdapter().getView(1, null, list);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return picture(second) != 0;
            }
        });
        // The reused row must still show the first ticket's colour, not the second picture that
        // arrived after the row had moved back.
        assertEquals(first, picture(row));
    }

    /** The usage notes can't be fetched: their button opens the popup, empty, and the screen stays. */
    @Test
    public void usageNotesThatFailedToLoad() throws Exception {
        Drive.signedIn("13800000001");
        // Only the notes request fails; the list still loads both tickets, as the wait below
        // shows.
        StubServer.get().fail("/data/common/files/464/get");
        final Activity v = Drive.start(new Intent(RuntimeEnvironment.getApplication(), VoucherActivity.class));
        final ListView list = (ListView) v.findViewById(R.id.voucher_list);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return list.getCount() == 2;
            }
        });
        v.findViewById(R.id.voucher_popwindow_holder).performClick();
        // The popup still opens and shows even though its content could not be fetched.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }
}
