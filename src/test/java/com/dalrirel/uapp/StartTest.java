package com.dalrirel.uapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dalrirel.ui.fragment.GuideOne;
import com.dalrirel.ui.fragment.GuideTwo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The splash, the first-run guide, and every screen of the manifest opening. */
public class StartTest extends AppTest {

    @Test
    public void firstRunShowsSplashThenGuide() throws Exception {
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

        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return guide.getSupportFragmentManager().findFragmentById(R.id.oneone) instanceof GuideOne
                        && mask.getVisibility() == View.GONE;
            }
        });
        pager.setCurrentItem(1);
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return guide.getSupportFragmentManager().findFragmentById(R.id.onetwo) instanceof GuideTwo
                        && mask.getVisibility() == View.GONE;
            }
        });
        assertEquals(View.GONE, go.getVisibility());
        pager.setCurrentItem(2);
        Drive.within(new Drive.Condition() {
            @Override
            public boolean holds() {
                return false;
            }
        }, 300);
        assertEquals(View.GONE, mask.getVisibility());
        assertEquals(View.VISIBLE, go.getVisibility());

        go.performClick();
        Intent init = Drive.nextActivity(1000);
        assertEquals(InitActivity.class.getName(), init.getComponent().getClassName());
        Drive.start(init);
        assertEquals(LoginHolderActivity.class.getName(), Drive.nextActivity(10000).getComponent().getClassName());
    }
}
