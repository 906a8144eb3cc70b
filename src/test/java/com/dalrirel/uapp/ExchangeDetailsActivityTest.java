/*
 * Drives the mall tab of a signed-in account under Robolectric and checks the exchange pages its
 * entries open. mall waits for the tab's content to show, and open taps an entry and starts the
 * ExchangeDetailsActivity that the tap queued. url reads what that page's WebView was told to
 * load, and fetch requests the same URL over HTTP with the WebView's cookie so the served page can
 * be checked. The exchange test then calls the page's JavaScript interface by reflection to follow
 * the balance refresh and the jump to the voucher list, comparing the StubServer ledger and wallet
 * before and after.
 */
package com.dalrirel.uapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp_mvp.views.Tabs;

import org.junit.Test;

import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExchangeDetailsActivityTest extends AppTest {

    /** The mall tab of a signed-in account, once its page shows. */
    private static Activity mall(String phone) throws Exception {
        // The tab's content loads asynchronously, so callers must not look up entries until the
        // scroll view below turns visible.
        final Activity m = Tabs.open(Tabs.holder(phone), R.id.tab_icon_exchange);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return m.findViewById(R.id.u_store_scrollview).getVisibility() == View.VISIBLE;
            }
        });
        return m;
    }

    /** The exchange page a tap opens, and the URL its WebView loads. */
    private static Activity open(Activity from, View tapped) throws Exception {
        tapped.performClick();
        // performClick only queues the intent; Drive.start runs the queued ExchangeDetailsActivity
        // intent and returns that activity.
        return Drive.start(Tabs.next(ExchangeDetailsActivity.class));
    }

    private static String url(Activity page) {
        // The shadow records loadUrl calls instead of loading, so this is the URL exactly as the
        // activity built it, with raw non-ASCII characters such as the city name.
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** A page as the WebView has it from the stand-in: the URL encoded as a browser does, the cookie the WebView holds for it; a form posted if given. */
    private static String fetch(String url, String form) throws Exception {
        URL u = new URL(url);
        // The multi-argument URI constructor quotes illegal characters, and toASCIIString
        // percent-encodes non-ASCII as UTF-8, so "city=福州市" is sent encoded while "from=ulife_app"
        // stays as it is.
        URI uri = new URI(u.getProtocol(), null, u.getHost(), u.getPort(), u.getPath(), u.getQuery(), null);
        CookieHandler app = CookieHandler.getDefault();
        // With no default handler, HttpURLConnection neither adds nor stores cookies through the
        // app's store, so only the header set below is sent; the finally block restores the
        // handler even when an assertion fails.
        CookieHandler.setDefault(null); // not the app's own cookie store
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(uri.toASCIIString()).openConnection();
            // The cookie is looked up with the unencoded URL, the same key under which the WebView
            // holds its session.
            c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
            if (form != null) {
                // setDoOutput turns the request into a POST; an empty form still posts, as
                // exchange does with "".
                c.setDoOutput(true);
                c.getOutputStream().write(form.getBytes("UTF-8"));
            }
            // Any status other than 200 fails the test here, before the body is read.
            assertEquals(200, c.getResponseCode());
            return new String(c.getInputStream().readAllBytes(), "UTF-8");
        } finally {
            CookieHandler.setDefault(app);
        }
    }

    /** Each mall entry loads its exchange page from the stand-in: the city's deals, a floor's products, one product, the scratch game. */
    @Test
    public void pages() throws Exception {
        Activity m = mall("13800000001");
        Activity deals = open(m, m.findViewById(R.id.u_store_voucher_layout));
        assertEquals("http://touch.example/deals?from=ulife_app&city=福州市", url(deals));
        assertTrue(fetch(url(deals), null).contains("聚春园50元代金券 50U"));

        Activity floor = open(m, m.findViewById(R.id.u_store_product200u_layout));
        assertEquals("http://touch.example/products?title=200U专场&where[mall_id]=12&from=ulife_app", url(floor));
        assertTrue(fetch(url(floor), null).contains("闽菜双人餐 200U"));

        Activity product = open(m, m.findViewById(R.id.u_store_product300u_layout));
        String list = fetch(url(product), null);
        // This entry lands on a product list; the first product link found is followed to check
        // the single product page.
        Matcher link = Pattern.compile("href=\"(/products/\\d+\\?from=ulife_app)\"").matcher(list);
        assertTrue(link.find());
        assertTrue(fetch("http://touch.example" + link.group(1), null).contains("家庭聚餐券 300U"));

        Activity game = open(m, m.findViewById(R.id.u_store_guaguale_layout));
        assertEquals("http://wx.example/ulife/list", url(game));
        // The page relies on the session cookie being set for its URL in the WebView's
        // CookieManager before it loads.
        assertTrue(CookieManager.getInstance().getCookie(url(game)).contains("_dalrirel_session="));
        assertTrue(fetch(url(game), null).contains("UAPPJSBridge.refresh_balance()"));
    }

    /** Exchanging a deal on its page: the coins spent, the bridge refreshes the balance and opens the new ticket among my vouchers. */
    @Test
    public void exchange() throws Exception {
        StubServer server = StubServer.get();
        Accounts.Account a = server.accounts.byPhone("13800000003");
        Activity m = mall(a.phone);
        final Activity deals = open(m, m.findViewById(R.id.u_store_voucher_layout));
        // The balance and ticket count are read after the page opens and before the post, so the
        // later checks measure only this exchange.
        final int before = server.ledger.balance(a);
        final int tickets = server.wallet.tickets(a).size();

        Matcher form = Pattern.compile("action=\"(/deals/\\d+/exchange)\"").matcher(fetch(url(deals), null));
        assertTrue(form.find());
        // Posting the form with an empty body performs the exchange on the server; the deal costs
        // 50, matching the "50U" its list entry shows.
        String done = fetch("http://touch.example" + form.group(1), "");
        assertEquals(before - 50, server.ledger.balance(a));
        // The activity registers an object under the name UAPPJSBridge; the test calls its methods
        // by reflection, as the returned page's script would.
        Object bridge = shadowOf((WebView) deals.findViewById(R.id.webView)).getJavascriptInterface("UAPPJSBridge");
        assertTrue(done.contains("<script>UAPPJSBridge.refresh_balance();</script>"));
        bridge.getClass().getMethod("refresh_balance").invoke(bridge);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                // The coin count updates asynchronously after refresh_balance, so this waits for
                // the new value, e.g. a balance of 120 before must read "70".
                return ((TextView) deals.findViewById(R.id.caction_right_coin_count)).getText().toString().equals(String.valueOf(before - 50));
            }
        });

        assertTrue(done.contains("onclick=\"UAPPJSBridge.goto_ticket_page()\""));
        bridge.getClass().getMethod("goto_ticket_page").invoke(bridge);
        Intent next = Tabs.next(VoucherActivity.class);
        // The voucher screen is told it was reached from the mall through this extra.
        assertEquals("兑换商城", next.getStringExtra("from_activity"));
        final Activity vouchers = Drive.start(next);
        final ListView list = (ListView) vouchers.findViewById(R.id.voucher_list);
        // The server already holds the new ticket, but the list loads asynchronously, hence the
        // wait for one more row.
        assertEquals(tickets + 1, server.wallet.tickets(a).size());
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return list.getCount() == tickets + 1;
            }
        });
        // The test expects the ticket just exchanged at the top of the list, in row 0.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("聚春园50元代金券", ((TextView) row.findViewById(R.id.item_voucher_name_text)).getText().toString());
    }
}
