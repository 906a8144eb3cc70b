/*
 * Tests the splash, the first-run guide and that every activity in the manifest starts. Guide
 * tests build GuidePage with the guide flag already cleared, as the splash leaves it. They swipe
 * or take the activity through its lifecycle, then let real time pass on the main looper so the
 * pages' delayed animations run. The guide is found through the pager's fragment tags and each
 * holder's child fragment. The manifest test parses AndroidManifest.xml, fills each screen's
 * intent with extras built from the stub server's answers, starts it, and collects every failure
 * into one assertion.
 */
package com.dalrirel.uapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.dalrirel.helper.PopupHelper;
import com.dalrirel.uapp.model.RedirectMessage;
import com.dalrirel.uapp.model.TargetPage;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.uapp_mvp.models.Advertising;
import com.dalrirel.ui.fragment.GuideOne;
import com.dalrirel.ui.fragment.GuideTwo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.animation.ValueAnimator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The splash, the first-run guide, and every screen of the manifest opening. */
public class StartTest extends AppTest {

    @Test
    public void firstRunShowsSplashThenGuide() throws Exception {
        // On a first run the launcher intent opens InitActivity, which opens the guide within 5
        // seconds.
        Activity init = Drive.start(Drive.launcher());
        assertTrue(init instanceof InitActivity);
        assertNotNull(init.findViewById(R.id.init_holder));
        assertEquals(GuidePage.class.getName(), Drive.nextActivity(5000).getComponent().getClassName());
    }

    @Test
    public void guidePagesPlayThenExitGoesToLoginCheck() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the splash clears the flag before it opens the guide
        app.getSharedPreferences("need_show_guide", 0).edit().putBoolean("need_show_guide", false).commit();
        final GuidePage guide = (GuidePage) Drive.start(new Intent(app, GuidePage.class));
        final View mask = guide.findViewById(R.id.mask);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
        final View go = guide.findViewById(R.id.guide_button);

        // The first page has played once its holder shows GuideOne and the mask is gone.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return shown(guide, 0, R.id.oneone) instanceof GuideOne
                        && mask.getVisibility() == View.GONE;
            }
        });
        pager.setCurrentItem(1);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return shown(guide, 1, R.id.onetwo) instanceof GuideTwo
                        && mask.getVisibility() == View.GONE;
            }
        });
        // The go button stays hidden until the last page.
        assertEquals(View.GONE, go.getVisibility());
        pager.setCurrentItem(2);
        // A condition that never holds makes within wait the full 300 ms.
        Drive.within(new Drive.Condition() {
            @Override
            public boolean holds() {
                return false;
            }
        }, 300);
        assertEquals(View.GONE, mask.getVisibility());
        assertEquals(View.VISIBLE, go.getVisibility());

        // The button reopens the splash; with the guide flag cleared, the splash goes on to the
        // login screen this time.
        go.performClick();
        Intent init = Drive.nextActivity(1000);
        assertEquals(InitActivity.class.getName(), init.getComponent().getClassName());
        Drive.start(init);
        assertEquals(LoginHolderActivity.class.getName(), Drive.nextActivity(10000).getComponent().getClassName());
    }

    /** The animation page that a page of the guide shows in its holder, or null. */
    private static Fragment shown(GuidePage guide, int page, int container) {
        // FragmentPagerAdapter tags each page fragment "android:switcher:" plus the pager's id and
        // the position; the animation page sits in that fragment's child manager.
        Fragment holder = guide.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page);
        return holder.getChildFragmentManager().findFragmentById(container);
    }

    /** The guide started as the splash starts it. */
    private static ActivityController<GuidePage> guide() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("need_show_guide", 0).edit().putBoolean("need_show_guide", false).commit();
        // setup takes the guide through create, start, resume and visible, as a launched activity
        // would be.
        return Robolectric.buildActivity(GuidePage.class, new Intent(app, GuidePage.class)).setup();
    }

    /** Waits until the given page of the guide shows its animation page and the mask is gone. */
    private static void playing(final GuidePage guide, final int page) throws Exception {
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                // Page 0 holds its animation in oneone, every other page in onetwo.
                return shown(guide, page, page == 0 ? R.id.oneone : R.id.onetwo) != null
                        && guide.findViewById(R.id.mask).getVisibility() == View.GONE;
            }
        });
    }

    /** Lets the given real time pass on the main looper (many times as much app time). */
    private static void pass(long millis) throws Exception {
        Drive.within(new Drive.Condition() {
            @Override
            public boolean holds() {
                return false;
            }
        }, millis);
    }

    @Test
    public void guideSwipedOnBeforeItsFirstPageStarts() throws Exception {
        GuidePage guide = guide().get();
        // the first page waits 300 ms before it plays; the user is quicker
        ((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Page 1 plays first; after the 300 ms the first page's delayed start must not have
        // replaced page 1's animation.
        playing(guide, 1);
        pass(300);
        assertTrue(shown(guide, 1, R.id.onetwo) instanceof GuideTwo);
    }

    @Test
    public void guideSwipedBackBeforeItsSecondPageStarts() throws Exception {
        GuidePage guide = guide().get();
        playing(guide, 0);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
        // the second page adds its animation 150 ms after it is reached; the user swipes back first
        pager.setCurrentItem(1);
        // Swiping back before the second page's 150 ms delay runs out.
        pager.setCurrentItem(0);
        playing(guide, 0);
        pass(300);
        // After the delay has long passed, page 1 holds no animation page, so its delayed add was
        // dropped; going back to it still plays it.
        assertNull(shown(guide, 1, R.id.onetwo));
        pager.setCurrentItem(1);
        playing(guide, 1);
    }

    @Test
    public void guideLeftAndBackBeforeItsSecondPageStarts() throws Exception {
        ActivityController<GuidePage> c = guide();
        ViewPager pager = (ViewPager) c.get().findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        playing(c.get(), 1);
        pager.setCurrentItem(0);
        playing(c.get(), 0);
        pager.setCurrentItem(1);
        // the user goes to the home screen at once, then comes back
        c.pause().stop().saveInstanceState(new Bundle());
        pass(300);
        // After coming back, page 1 must still reach its animation.
        c.restart().resume();
        playing(c.get(), 1);
    }

    @Test
    public void guideClosedBeforeItsSecondPageStarts() throws Exception {
        ActivityController<GuidePage> c = guide();
        playing(c.get(), 0);
        ((ViewPager) c.get().findViewById(R.id.viewpager)).setCurrentItem(1);
        // the user presses back at once
        c.pause().stop().destroy();
        // The delayed work runs after destroy; the test passes only if it throws nothing.
        pass(300);
    }

    @Test
    public void guideCirclesGrowAboutTheirCentres() throws Exception {
        // the animators an earlier test left running wait for a frame its ended looper will never
        // give, and hold back new ones; a new process has none
        ValueAnimator.clearAllAnimations();
        GuidePage guide = guide().get();
        playing(guide, 0);
        ((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(1);
        playing(guide, 1);
        final ViewGroup circles = (ViewGroup) shown(guide, 1, R.id.onetwo).getView().findViewById(R.id.fade_circle_holder);
        // the five circles fly out, each growing to 1.3 times its size
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                for (int i = 0; i < circles.getChildCount(); i++) {
                    // The exact comparison holds only once each circle's scale animation has
                    // reached its end value.
                    if (circles.getChildAt(i).getScaleX() != 1.3f) {
                        return false;
                    }
                }
                // All five circles must be present and grown.
                return circles.getChildCount() == 5;
            }
        });
        for (int i = 0; i < circles.getChildCount(); i++) {
            View circle = circles.getChildAt(i);
            // drawn centred on the point it flew to
            float[] centre = {circle.getWidth() / 2f, circle.getHeight() / 2f};
            // Maps the circle's centre through its transform matrix; if the scale pivots on the
            // centre, the centre lands at centre plus translation, e.g. width 100 and translationX
            // 40 map x 50 to 90, within half a pixel.
            circle.getMatrix().mapPoints(centre);
            assertEquals(circle.getWidth() / 2f + circle.getTranslationX(), centre[0], 0.5f);
            assertEquals(circle.getHeight() / 2f + circle.getTranslationY(), centre[1], 0.5f);
        }
    }

    /** What the server answers to a GET, as the app reads it. */
    private static JSONObject get(String url) throws Exception {
        // Reads the whole body as UTF-8 and parses it as one JSON object.
        InputStream in = new URL(url).openStream();
        String body = new String(in.readAllBytes(), "UTF-8");
        in.close();
        return new JSONObject(body);
    }

    /**
     * keysAndValues alternates extra names and values; the test's loop reads them in pairs.
     */
    private static void put(Map<String, Object[]> extras, String screen, Object... keysAndValues) {
        extras.put(screen, keysAndValues);
    }

    @Test
    public void everyScreenOfTheManifestOpens() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int uid = Drive.signedIn("13800000002").id;
        Drive.locate(26.072759, 119.315934, "福州市");

        // the extras each screen's starters put, with the server's data where they take it from there
        JSONObject home = get("http://ulife.example/api/index.json?city=" + URLEncoder.encode("福州市", "UTF-8") + "&user_id=" + uid);
        // The limit data comes from the merchant of the home data's first geofence.
        JSONObject limit = get("https://www.example/pay/merchants/"
                + home.getJSONArray("geofences").getJSONObject(0).getInt("merchant_id") + ".json");
        String homeJson = new JSONObject().put("home", home).put("limit", limit).toString();
        JSONObject store = null, video = null;
        JSONArray list = home.getJSONArray("list");
        // Takes the first store in the home list but the last video, since each video entry
        // overwrites the one before.
        for (int i = 0; i < list.length(); i++) {
            String type = list.getJSONObject(i).getString("type");
            if (type.equals("store") && store == null) {
                store = list.getJSONObject(i).getJSONObject("data");
            } else if (type.equals("video")) {
                video = list.getJSONObject(i).getJSONObject("data");
            }
        }
        JSONObject details = get("http://ulife.example/stores/" + store.getInt("id") + ".json");
        // Gson turns the home's advertising array into the list PopupAdActivity takes.
        ArrayList<Advertising> ads = new Gson().fromJson(home.getJSONArray("advertising").toString(),
                new TypeToken<ArrayList<Advertising>>() { }.getType());
        // the home's share of the app (RecommandHomeFragmentPresenter through PopupHelper)
        String download = AppConfig.getDownloadUrl("福州市", "" + uid);
        Object[] share = {"title", "U元宝分享", "description", "玩U元宝，赚U元。前往下载：" + download, "image_path",
                "app_icon_share.png", "url", download, "need_trigger_event", false};

        Map<String, Object[]> extras = new HashMap<String, Object[]>();
        put(extras, "HolderActivity", "p_home_json", homeJson, "p_city", "福州市", "p_is_pass_city_verify", true);
        put(extras, "HomeHolderActivity", "ispass", true, "p_home_json", homeJson, "p_city", "福州市",
                "p_is_pass_city_verify", true);
        put(extras, "PreHomeActivity", "p_is_pass_city_verify", true);
        put(extras, "DetailsActivity", "store_id", store.getInt("id"), "top_image_url", store.getString("list_image_url"),
                "top_image_height", 300);
        put(extras, "GalleryActivity", "current_selected_item", 0, "left_title", details.getString("name"),
                "json_arr_data", details.getJSONArray("specific_images").getJSONObject(0).toString());
        put(extras, "ViewPagerWithNumber", "currentPosition", 0, "major_images",
                details.getJSONArray("major_images").toString(), "mName", details.getString("name"));
        put(extras, "BigImage", "viperweima", "");
        put(extras, "AlertActivity", "message", "分享成功");
        put(extras, "VideoActivity", "params_video_path", video.getString("url"), "p_task_id",
                video.getJSONObject("task").getString("id"));
        put(extras, "PopupAdActivity", "advertising", ads);
        put(extras, "ExchangeDetailsActivity", "change_value", "goods_all");
        put(extras, "VoucherActivity", "from_activity", "U元钱包");
        put(extras, "LevelRuleActivity", "rule", "level");
        put(extras, "NotificationAlert", "msg", new RedirectMessage(7, 1, "周末美食节", "福州老字号齐聚三坊七巷",
                new TargetPage("webview", "http://ulife.example/activities/1.html")));
        put(extras, "VersionDialog", "version", "1.1", "desc", "1. 适配新系统", "url",
                "http://touch.example/notification_manager/apk/uapp-1.1.apk", "mode", "false");
        put(extras, "WebPageActivity", "url", "http://ulife.example/activities/1.html", "left_title", "");
        put(extras, "RuleActivity", "pre_home_url", "U元钱包", "target_url", "http://touch.example/ulife/rule?from=uapp");
        put(extras, "UgethintActivity", "count", "5", "title", "分享好友");
        put(extras, "ShareResponseActivity", share);
        // The WeChat share takes the same extras plus share_type, so the array is copied with two
        // more slots.
        Object[] wx = Arrays.copyOf(share, share.length + 2);
        wx[share.length] = "share_type";
        wx[share.length + 1] = PopupHelper.WEIXIN;
        put(extras, "WXShareActivity", wx);

        NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse("src/main/AndroidManifest.xml").getElementsByTagName("activity");
        StringBuilder broken = new StringBuilder();
        for (int i = 0; i < activities.getLength(); i++) {
            String name = ((Element) activities.item(i)).getAttribute("android:name");
            // Relative names start with a dot and get the app's package, e.g. ".SettingsActivity"
            // becomes com.dalrirel.uapp.SettingsActivity.
            String cls = name.startsWith(".") ? "com.dalrirel.uapp" + name : name;
            Intent intent = new Intent().setClassName(app, cls);
            // Extras are looked up by simple class name; a screen with no entry starts with a bare
            // intent.
            Object[] kv = extras.get(cls.substring(cls.lastIndexOf('.') + 1));
            for (int k = 0; kv != null && k < kv.length; k += 2) {
                Object v = kv[k + 1];
                // Each value picks the putExtra overload of its type, so the screen reads it back
                // with the matching getter; anything else goes in as Serializable.
                if (v instanceof Boolean) {
                    intent.putExtra((String) kv[k], (Boolean) v);
                } else if (v instanceof Integer) {
                    intent.putExtra((String) kv[k], (Integer) v);
                } else if (v instanceof String) {
                    intent.putExtra((String) kv[k], (String) v);
                } else {
                    intent.putExtra((String) kv[k], (Serializable) v);
                }
            }
            // Failures are collected instead of stopping the loop, so one run reports every screen
            // that cannot start.
            try {
                Drive.start(intent);
                // screens that ask the server get its answer
                Drive.within(new Drive.Condition() {
                    @Override
                    public boolean holds() {
                        return false;
                    }
                }, 300);
            } catch (Throwable t) {
                t.printStackTrace();
                broken.append(cls).append(": ").append(t).append('\n');
            }
        }
        // The message lists each failing class with its exception.
        assertEquals("", broken.toString());
    }
}
