/*
 * Checks the mall tab against the StubServer: the ledger's coin totals, the voucher banner, three
 * price floors, and the extras a product tile passes to the exchange screen. It also checks the
 * carousel after deals end, a grid cell reused for a product, and that the tab leaves its loading
 * state when requests fail. mall switches to the tab and waits for the scroll view to become
 * visible, the sign that the page has left its loading state. Tests that end deals restore them in
 * finally.
 */
package com.dalrirel.uapp_mvp.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.ExchangeDetailsActivity;
import com.dalrirel.uapp.R;

import org.junit.Test;

public class UStoreActivityTest extends AppTest {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The mall tab of an account, once its page shows. */
    static Activity mall(TabActivity holder) throws Exception {
        // R.id.tab_icon_exchange is the mall tab's button.
        final Activity m = Tabs.open(holder, R.id.tab_icon_exchange);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return m.findViewById(R.id.u_store_scrollview).getVisibility() == View.VISIBLE;
            }
        });
        return m;
    }

    /** The mall tab: coins, gained and spent, the voucher banner, three floors of products with the first's "more" tile. */
    @Test
    public void mall() throws Exception {
        StubServer server = StubServer.get();
        Accounts.Account a = server.accounts.byPhone("13800000001");
        Activity m = mall(Tabs.holder(a.phone));
        // The decor view lets the View-based text helper search the whole window.
        View page = m.getWindow().getDecorView();
        assertEquals(String.valueOf(server.ledger.balance(a)), text(page, R.id.caction_right_coin_count));
        // The second argument picks the gained total (1) or the spent one (-1), matching the two
        // counters.
        assertEquals(String.valueOf(server.ledger.sum(a, 1, null, null)), text(page, R.id.u_store_get_count));
        assertEquals(String.valueOf(server.ledger.sum(a, -1, null, null)), text(page, R.id.u_store_lose_count));
        assertEquals(View.VISIBLE, m.findViewById(R.id.u_store_voucher_layout).getVisibility());
        assertEquals("100U专场", text(page, R.id.u_store_100Product_text));
        assertEquals("200U专场", text(page, R.id.u_store_200Product_text));
        assertEquals("300U专场", text(page, R.id.u_store_300Product_text));

        GridView floor = (GridView) m.findViewById(R.id.u_store_100u_product_gridview);
        assertEquals(6, floor.getAdapter().getCount());
        // getView with a null convertView builds a fresh cell, so this works whether or not the
        // grid has laid out its children.
        View product = floor.getAdapter().getView(0, null, floor);
        assertEquals("聚春园", text(product, R.id.product_brand));
        assertEquals("100", text(product, R.id.product_price));
        assertEquals("【限量】", text(product, R.id.product_prefix));
        // Position 5, the sixth and last cell, is the more tile with its own count view.
        assertEquals("7", text(floor.getAdapter().getView(5, null, floor), R.id.product_more_count));
        assertEquals(1, ((GridView) m.findViewById(R.id.u_store_300u_product_gridview)).getAdapter().getCount());

        product.findViewById(R.id.product_item).performClick();
        Intent i = Tabs.next(ExchangeDetailsActivity.class);
        // A single product opens with change_value one_good and its id 101, both as strings.
        assertEquals("one_good", i.getStringExtra("change_value"));
        assertEquals("101", i.getStringExtra("id"));
    }

    /** After the city's deals end, a tap on the carousel opens the page of the image tapped. */
    @Test
    public void carouselAfterDealsEnd() throws Exception {
        StubServer server = StubServer.get();
        TabActivity holder = Tabs.holder("13800000001");
        final Activity m = mall(holder);
        server.wallet.end(1, true);
        server.wallet.end(3, true);
        try {
            // Leaving for the wallet and coming back makes the mall load again with the deals
            // ended.
            Tabs.open(holder, R.id.tab_icon_wallet);
            Tabs.open(holder, R.id.tab_icon_exchange);
            final ViewPager pager = (ViewPager) m.findViewById(R.id.MutifuntionViewPager);
            // A one-slot array is used because the anonymous condition can only capture a final
            // variable, yet it must hand the image out.
            final View[] shown = new View[1];
            Drive.until(new Drive.Condition() {
                @Override
                public boolean holds() {
                    for (int i = 0; i < pager.getChildCount(); i++) {
                        ImageView image = (ImageView) pager.getChildAt(i);
                        // An image counts only when it was built from _exchange_guaguale while the
                        // voucher banner is gone, which shows the ended deals have loaded; the
                        // last match wins.
                        if (shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable._exchange_guaguale
                                && m.findViewById(R.id.u_store_voucher_layout).getVisibility() == View.GONE) {
                            shown[0] = image;
                        }
                    }
                    return shown[0] != null;
                }
            });
            shown[0].performClick();
            assertEquals("guaguale", Tabs.next(ExchangeDetailsActivity.class).getStringExtra("change_value"));
        } finally {
            server.wallet.end(1, false);
            server.wallet.end(3, false);
        }
    }

    /** A product scrolled onto the view the "more" tile had shows the product. */
    @Test
    public void productTakesTheMoreTilesView() throws Exception {
        Activity m = mall(Tabs.holder("13800000001"));
        GridView floor = (GridView) m.findViewById(R.id.u_store_100u_product_gridview);
        View more = floor.getAdapter().getView(5, null, floor);
        // The more tile goes in as convertView for product 0 and must be rebound to show 聚春园.
        assertEquals("聚春园", text(floor.getAdapter().getView(0, more, floor), R.id.product_brand));
    }

    /** Without a network the mall tab still leaves its loading state. */
    @Test
    public void mallShowsWithoutNetwork() throws Exception {
        TabActivity holder = Tabs.holder("13800000001");
        // The failure is set after the holder is up but before the mall tab first opens, so it
        // meets the mall's requests.
        StubServer.get().fail("");
        mall(holder);
    }

    /** The city's deals and the products' images can't be fetched: the mall tab still leaves its loading state. */
    @Test
    public void mallShowsWhenDealsAndProductImagesFail() throws Exception {
        TabActivity holder = Tabs.holder("13800000001");
        // The argument has two alternatives: one for the deals request and one for the summary
        // requests.
        StubServer.get().fail("/pay/deals\\.json|response=summary");
        mall(holder);
    }
}
