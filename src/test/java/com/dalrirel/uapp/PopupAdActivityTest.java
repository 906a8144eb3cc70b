/*
 * Checks that the city's pop-up ads follow the pre-home page: the test opens the home tab for an
 * account, runs the pre-home screen until it finishes, and hands its result back to home. Home
 * then queues PopupAdActivity with the ad list. The test starts that activity, waits for the first
 * page to be laid out and taps it. HomeTab.next is called in order after each step, so every
 * assertion reads the screen that step started.
 */
package com.dalrirel.uapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.dalrirel.uapp_mvp.views.HomeHolderActivity;
import com.dalrirel.uapp_mvp.views.HomeTab;

import org.junit.Test;

import java.util.List;

public class PopupAdActivityTest extends AppTest {

    /** Once the pre-home page closes, the city's ads pop up; an ad opens its page. */
    @Test
    public void adsPopUpAfterThePreHomePage() throws Exception {
        HomeHolderActivity home = HomeTab.open("13800000002");
        Intent preHomeIntent = HomeTab.next(PreHomeActivity.class);
        final Activity preHome = Drive.start(preHomeIntent);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return preHome.isFinishing();
            }
        });
        // Home only moves on once it gets the pre-home result, so the test delivers the finished
        // screen's result code by hand, as Android would on finish.
        shadowOf(home).receiveResult(preHomeIntent, shadowOf(preHome).getResultCode(), null);

        Intent intent = HomeTab.next(PopupAdActivity.class);
        // The city of account 13800000002 has two ads, so the intent's list, the pager's pages and
        // the indicator dots all count 2.
        assertEquals(2, ((List<?>) intent.getSerializableExtra(PopupAdActivity.P_AD_LIST)).size());
        Activity ads = Drive.start(intent);
        final ViewPager pager = (ViewPager) ads.findViewById(R.id.popupAd_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((LinearLayout) ads.findViewById(R.id.popupAd_point_layout)).getChildCount());
        // Without smooth scrolling the pager jumps straight to page 0, so no scroll animation has
        // to finish first.
        pager.setCurrentItem(0, false);
        final View[] shown = new View[1];
        // The page on screen is the child whose left edge equals the pager's scroll offset; at
        // item 0 both are 0 once layout has run, and until then no child matches.
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                for (int i = 0; i < pager.getChildCount(); i++) {
                    if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                        shown[0] = pager.getChildAt(i);
                    }
                }
                return shown[0] != null;
            }
        });
        // Tapping the shown ad must open the web page of that ad's target URL.
        shown[0].performClick();
        Intent page = HomeTab.next(WebPageActivity.class);
        assertEquals("http://ulife.example/activities/2.html", page.getStringExtra("url"));
    }
}
