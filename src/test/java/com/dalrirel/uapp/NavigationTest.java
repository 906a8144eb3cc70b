/*
 * Follows the app's start from the launcher and the routing between its pages under Robolectric.
 * Each test starts an intent with Drive, waits with Drive.nextActivity for the screen the app
 * queues next, and checks its class and extras. tabs signs the seeded account in, places the phone
 * in 福州市 and expects the splash to hand HolderActivity a passed city check; later tests drive that
 * tab host through new intents, the Router and the notification tap path. Other tests cut the
 * network through the default ProxySelector, use an unsupported city, and open the older
 * FragmentHolderActivity.
 */
package com.dalrirel.uapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalrirel.helper.Router;
import com.dalrirel.uapp.model.RedirectMessage;
import com.dalrirel.uapp.model.TargetPage;
import com.dalrirel.uapp_mvp.views.HomeHolderActivity;
import com.dalrirel.uapp_mvp.views.UStoreActivity;
import com.dalrirel.uapp_mvp.views.WalletViewActivity;
import com.dalrirel.ui.fragments.ExchangeStoreFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.time.Duration;

/** The start path from the launcher: login check, city check, the tabs, and the routing between pages. */
public class NavigationTest extends AppTest {

    /** A seeded account no other test changes. */
    private static final String PHONE = "13800000002";
    /**
     * Handed to Drive.locate together with 福州市; the unsupported-city test passes its own
     * coordinates.
     */
    private static final double LAT = 26.072759, LNG = 119.315934;

    private final Context mApp = RuntimeEnvironment.getApplication();

    /** The screen the app opens next, waited for: its class name. */
    private static String next(long millis) throws Exception {
        Intent next = Drive.nextActivity(millis);
        // Null when nothing was queued within millis, which lets tests assert that no screen
        // opens.
        return next == null ? null : next.getComponent().getClassName();
    }

    private void guideSeen() {
        // commit writes synchronously, so the flag is stored as false before the launcher starts
        // and the guide is skipped.
        mApp.getSharedPreferences("need_show_guide", 0).edit().putBoolean("need_show_guide", false).commit();
    }

    /** Runs the looper a while, for what the app does without a screen to wait for. */
    private static void idle(long millis) throws Exception {
        Drive.within(new Drive.Condition() {
            @Override
            public boolean holds() {
                // The condition never holds, so within just runs the looper for the whole time.
                return false;
            }
        }, millis);
    }

    /** The tabs the splash opens for the signed-in account in 福州市, started from the given intent. */
    private static TabActivity tabs(Intent start) throws Exception {
        Drive.signedIn(PHONE);
        Drive.locate(LAT, LNG, "福州市");
        Drive.start(start);
        Intent next = Drive.nextActivity(20000);
        assertEquals(HolderActivity.class.getName(), next.getComponent().getClassName());
        // The splash hands over the city check result: passed, with the located city.
        assertTrue(next.getBooleanExtra(HolderActivity.P_IS_PASSED, false));
        assertEquals("福州市", next.getStringExtra(HolderActivity.P_CITY));
        return (TabActivity) Drive.start(next);
    }

    @Test
    public void noSessionGoesToLoginAndPushStarts() throws Exception {
        guideSeen();
        Drive.start(Drive.launcher());
        assertEquals(LoginHolderActivity.class.getName(), next(10000));
        final Intent[] service = new Intent[1];
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                // Only the first started service is taken, so MqttService must be the first
                // service the start path launches.
                service[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                return service[0] != null;
            }
        });
        assertEquals(MqttService.class.getName(), service[0].getComponent().getClassName());
    }

    @Test
    public void loginCheckWithoutNetworkOffersRetry() throws Exception {
        guideSeen();
        ProxySelector direct = ProxySelector.getDefault();
        // the phone can't reach the server: every connection is refused
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 9)));
        try {
            Drive.start(Drive.launcher());
            Drive.until(new Drive.Condition() {
                @Override
                public boolean holds() {
                    return ShadowAlertDialog.getLatestAlertDialog() != null;
                }
            });
        } finally {
            // Restored in finally so the retry below, and later tests, reach the server even if
            // the wait fails.
            ProxySelector.setDefault(direct);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络异常", shadowOf(dialog).getMessage().toString());
        // While the dialog is up, no screen opens within 100 ms: the app waits for the user.
        assertNull(next(100));
        Button retry = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("重试", retry.getText().toString());
        // The proxy is restored by now, so the retry reaches the server and goes on to login.
        retry.performClick();
        assertEquals(LoginHolderActivity.class.getName(), next(10000));
    }

    @Test
    public void signedInReachesTheHomeTabAfterTheCitySplash() throws Exception {
        TabActivity holder = tabs(Drive.launcher());
        // Four tabs, with home at index 0 hosting HomeHolderActivity.
        assertEquals(4, holder.getTabHost().getTabWidget().getTabCount());
        assertEquals(0, holder.getTabHost().getCurrentTab());
        assertTrue(holder.getLocalActivityManager().getCurrentActivity() instanceof HomeHolderActivity);

        // the city has an image: it shows for 3 s before home
        Intent splash = Drive.nextActivity(1000);
        assertEquals(PreHomeActivity.class.getName(), splash.getComponent().getClassName());
        final Activity pre = Drive.start(splash);
        assertNotNull(((ImageView) pre.findViewById(R.id.pre_home_image)).getDrawable());
        // Advances the main looper 2.5 s of the 3 s splash; the screen must still be open, and the
        // wait below lets the rest pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(!pre.isFinishing());
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return pre.isFinishing();
            }
        });
    }

    @Test
    public void tabsSwitchByRouterAndByTabIndex() throws Exception {
        TabActivity holder = tabs(Drive.launcher());
        // The Router is called from inside the hosted home activity, as a page would call it.
        new Router(holder.getLocalActivityManager().getCurrentActivity()).changePage(Router.WALLET);
        Intent toWallet = Drive.nextActivity(1000);
        // Other screens may be queued first, so intents are skipped until the HolderActivity one.
        while (!HolderActivity.class.getName().equals(toWallet.getComponent().getClassName())) {
            toWallet = Drive.nextActivity(1000);
        }
        // HolderActivity is singleTask: the running one gets the intent
        new Instrumentation().callActivityOnNewIntent(holder, toWallet);
        // The wallet is tab index 2.
        assertEquals(2, holder.getTabHost().getCurrentTab());
        assertTrue(holder.getLocalActivityManager().getCurrentActivity() instanceof WalletViewActivity);

        // "go to exchange" of the wallet, voucher and user screens, in a run where no page was kept before
        InitActivity.setStartTargetPage(HolderActivity.P_TAB_HOME);
        // P_TAB_INDEX 1 selects the exchange tab, seen as its radio button checked and
        // UStoreActivity as the current activity.
        Intent toExchange = new Intent(mApp, HolderActivity.class).putExtra(HolderActivity.P_TAB_INDEX, 1);
        new Instrumentation().callActivityOnNewIntent(holder, toExchange);
        assertTrue(((RadioButton) holder.findViewById(R.id.tab_icon_exchange)).isChecked());
        assertTrue(holder.getLocalActivityManager().getCurrentActivity() instanceof UStoreActivity);
    }

    @Test
    public void unsupportedCityGoesToLoginAndItsScreenLeadsThere() throws Exception {
        Drive.signedIn(PHONE);
        Drive.locate(24.479834, 118.089425, "厦门市");
        Drive.start(Drive.launcher());
        // A signed-in account in 厦门市 is sent to login rather than to the tabs.
        assertEquals(LoginHolderActivity.class.getName(), next(20000));

        // the login screen then opens the unsupported-city screen with what the city check gave
        Intent unsupported = new Intent(mApp, HolderActivity.class).putExtra(HolderActivity.P_HOME_AND_LIMI_JSON, "{}")
                .putExtra(HolderActivity.P_CITY, "厦门市").putExtra(HolderActivity.P_IS_PASSED, false);
        // Started with P_IS_PASSED false, HolderActivity shows the unsupported-city screen, whose
        // go_to_login button finishes it and opens login.
        Activity holder = Drive.start(unsupported);
        holder.findViewById(R.id.go_to_login).performClick();
        assertTrue(holder.isFinishing());
        assertEquals(LoginHolderActivity.class.getName(), next(1000));
    }

    @Test
    public void notificationOpensItsPageOnceHomeIsReached() throws Exception {
        String url = "http://ulife.example/activities/1.html";
        new RedirectMessage(7, 1, "周末美食节", "福州老字号齐聚三坊七巷", new TargetPage(Router.WEBVIEW, url))
                .show(mApp, false);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tapped = shadowOf(shadowOf(nm).getNotification(7).contentIntent).getSavedIntent();

        // The tapped intent passes through the same splash and city check as a launch from the
        // launcher.
        tabs(tapped);
        Intent page = Drive.nextActivity(2000);
        // Queued screens are skipped until WebPageActivity; null means it never opened and the
        // assertion below fails.
        while (page != null && !WebPageActivity.class.getName().equals(page.getComponent().getClassName())) {
            page = Drive.nextActivity(2000);
        }
        assertNotNull(page);
        assertEquals(url, page.getStringExtra("url"));
        // The stored notification target is cleared once its page has opened.
        assertNull(InitActivity.getNotificationTargetPage());
    }

    @Test
    public void routerOpensNamedPages() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Router router = new Router(from);
        // The order gives each page's tab index, checked through which_page_tab: HOME 0, MALL 1,
        // WALLET 2, USER_CENTER 3.
        String[] tabs = {Router.HOME, Router.MALL, Router.WALLET, Router.USER_CENTER};
        for (int i = 0; i < tabs.length; i++) {
            router.changePage(tabs[i]);
            Intent next = Drive.nextActivity(100);
            assertEquals(HolderActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(i, next.getIntExtra("which_page_tab", -1));
        }
        router.changePage(Router.WEBVIEW, "首页", "http://ulife.example/activities/1.html");
        Intent web = Drive.nextActivity(100);
        assertEquals(WebPageActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://ulife.example/activities/1.html", web.getStringExtra(WebPageActivity.URL));
        assertEquals("首页", web.getStringExtra(WebPageActivity.LEFT_TITLE));

        // With a null URL, the second argument still becomes the voucher screen's left title.
        router.changePage(Router.COUPONS, "U元钱包", null);
        Activity vouchers = Drive.start(Drive.nextActivity(100));
        assertEquals("U元钱包", ((TextView) vouchers.findViewById(R.id.caction_left_title)).getText().toString());

        router.changePage("nowhere");
        // An unknown page name opens nothing.
        assertNull(Drive.nextActivity(100));
    }

    @Test
    public void oldFragmentHolderOpensWithItsThreePages() throws Exception {
        final FragmentHolderActivity holder = (FragmentHolderActivity) Drive.start(new Intent(mApp, FragmentHolderActivity.class));
        ViewPager pager = (ViewPager) holder.findViewById(R.id.holder_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Started without extras, the holder shows the unsupported-city tips.
        assertEquals(View.VISIBLE, holder.findViewById(R.id.not_support_city_tips_holder).getVisibility());
        ((RadioButton) holder.findViewById(R.id.tab_icon_exchange)).setChecked(true);
        // Checking the exchange radio button switches the pager; idling lets the posted work run
        // before the pager is checked.
        idle(100);
        assertEquals(1, pager.getCurrentItem());
        // Pages are found by the "android:switcher:<pager id>:<position>" tag that
        // FragmentPagerAdapter gives them, so position 1 must be ExchangeStoreFragment.
        assertTrue(holder.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":1") instanceof ExchangeStoreFragment);
    }
}
