/*
 * Covers the app's WebView screens under Robolectric, where WebView neither renders nor fetches.
 * load plays the browser's part: it reads the last URL the app loaded, fetches it over HTTP,
 * pushes it into the shadow's history and calls the WebViewClient's onPageFinished. open builds on
 * load to check that each screen's progress view goes from VISIBLE to GONE. The tests cover the
 * settings rows, the about page's debug switch, back through the history, and the JavaScript
 * bridge that refreshes the coin balance.
 */
package com.dalrirel.uapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalrirel.helper.Router;
import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.utils.AppInfo;
import com.dalrirel.utils.Log;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The web pages: each loads its page from the stand-in, shows progress until it finishes, back walks the history. */
public class WebPagesTest extends AppTest {

    /**
     * Plays the browser for a WebView under Robolectric: fetches the page it loads from the
     * stand-in, adds it to the history and finishes the load. Gives the page's HTML.
     */
    static String load(WebView web) throws Exception {
        // Only the last loaded URL is fetched, so load must be called once per navigation, after
        // the app has called loadUrl.
        String url = shadowOf(web).getLastLoadedUrl();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The URL is the assertion message, so a failed fetch names the page.
        assertEquals(url, 200, c.getResponseCode());
        InputStream in = c.getInputStream();
        String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        // Pushing the URL before onPageFinished gives back navigation a history entry to walk,
        // which backWalksThePageHistoryThenLeaves relies on.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return html;
    }

    /** Opens the screen the intent names, loads its page and checks the progress gives way to it. */
    private static Activity open(Intent intent, int webId, int progressId, String title) throws Exception {
        Activity page = Drive.start(intent);
        final View progress = page.findViewById(progressId);
        // The progress view must be showing before the page loads, so its later GONE is tied to
        // the load finishing.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(load((WebView) page.findViewById(webId)).contains("<title>" + title + "</title>"));
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return progress.getVisibility() == View.GONE;
            }
        });
        return page;
    }

    @Test
    public void settingsRowsAndTheOtherPagesLoadFromTheStandIn() throws Exception {
        Activity settings = Drive.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        settings.findViewById(R.id.setting_help).performClick();
        open(Drive.nextActivity(1000), R.id.u_help_webview, R.id.u_help_progress, "使用帮助");
        settings.findViewById(R.id.setting_rule).performClick();
        open(Drive.nextActivity(1000), R.id.u_about_webview, R.id.u_about_progress, "U元规则");
        settings.findViewById(R.id.setting_agreement).performClick();
        open(Drive.nextActivity(1000), R.id.u_about_webview, R.id.u_about_progress, "用户协议");
        settings.findViewById(R.id.setting_update).performClick();
        // The update row is only checked to start UpdateInfoActivity, which UpdateInfoActivityTest
        // drives itself.
        assertEquals(UpdateInfoActivity.class.getName(), Drive.nextActivity(1000).getComponent().getClassName());

        // the about page shows the version; 8 quick taps on its title switch the debug log
        settings.findViewById(R.id.about_u_id).performClick();
        Activity about = open(Drive.nextActivity(1000), R.id.u_about_webview, R.id.u_about_progress, "关于U元宝");
        // A second load on the same WebView fetches the last loaded page again, and the version
        // name must appear in that HTML.
        assertTrue(load((WebView) about.findViewById(R.id.u_about_webview)).contains(AppInfo.getVersionName()));
        // The current debug flag is saved so the test can check that it flips and then put it
        // back.
        boolean debug = Log.isDebug();
        for (int i = 0; i < 8; i++) {
            about.findViewById(R.id.caction_title).performClick();
        }
        // The condition always returns false, so this call is used only for the time it spends,
        // 3500 by its argument, before the flag and toast are read.
        Drive.within(new Drive.Condition() {
            @Override
            public boolean holds() {
                return false;
            }
        }, 3500);
        assertEquals(!debug, Log.isDebug());
        // The toast follows the new state: on when debug was off before, off when it was on.
        assertEquals(debug ? "off" : "on", ShadowToast.getTextOfLatestToast());
        // Log's debug flag is restored so the switch made by the taps does not carry into later
        // tests.
        Log.setDebug(debug);

        // the level rules (user center), the down-level rules (wallet) and WebPage
        open(new Intent(settings, LevelRuleActivity.class).putExtra("rule", "level"),
                R.id.u_about_webview, R.id.u_about_progress, "等级规则");
        open(new Intent(settings, DownLevelActivity.class), R.id.u_about_webview, R.id.u_about_progress, "U元规则");
        open(new Intent(settings, WebPage.class).putExtra("page_url", "http://touch.example/ulife/help"),
                R.id.common_web_view, R.id.web_view_progress, "使用帮助");
    }

    @Test
    public void backWalksThePageHistoryThenLeaves() throws Exception {
        Activity help = Drive.start(new Intent(RuntimeEnvironment.getApplication(), UHelpActivity.class));
        WebView web = (WebView) help.findViewById(R.id.u_help_webview);
        load(web);
        // the help page's link to the rules opens inside the app
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://touch.example/ulife/rule?from=uapp");
        assertTrue(load(web).contains("<title>U元规则</title>"));

        back(help);
        // The first back steps back once through goBack and keeps the screen. The second, with no
        // earlier entry left, leaves goBack at 1 and finishes the activity.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(help.isFinishing());
        back(help);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(help.isFinishing());
    }

    private static void back(Activity activity) {
        // A full press is sent, down then up, because Activity's default back handling starts
        // tracking on the down event and calls onBackPressed on the up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void lotteryPageRefreshesTheCoinCountThroughTheBridge() throws Exception {
        Accounts.Account a = Drive.signedIn("13800000001");
        final String balance = String.valueOf(StubServer.get().ledger.balance(a));
        // the count the app keeps is stale
        Dalrirel.setUserCoin(-1);

        Activity settings = Drive.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        new Router(settings).changePage("webview", "首页", "http://wx.example/ulife/list");
        // The screen Router started for the webview page is picked up through Drive.nextActivity
        // and started.
        Activity lottery = Drive.start(Drive.nextActivity(1000));
        WebView web = (WebView) lottery.findViewById(R.id.webview);
        final TextView coins = (TextView) lottery.findViewById(R.id.caction_right_coin_count);
        // -1 shows the screen first displays the app's cached count, before any refresh.
        assertEquals("-1", coins.getText().toString());

        // the page calls the bridge as it loads
        assertTrue(load(web).contains("UAPPJSBridge.refresh_balance()"));
        // The bridge is the object the app registered under UAPPJSBridge, and its method is called
        // by reflection as the page's script would call it.
        Object bridge = shadowOf(web).getJavascriptInterface("UAPPJSBridge");
        java.lang.reflect.Method refresh = bridge.getClass().getMethod("refresh_balance");
        // setAccessible lets the reflective call through even when the bridge's class is not
        // public.
        refresh.setAccessible(true);
        refresh.invoke(bridge);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return coins.getText().toString().equals(balance);
            }
        });
        // The refresh must update the cached user info as well as the label.
        assertEquals(balance, String.valueOf(Dalrirel.getUserInfo().getCoin()));
    }
}
