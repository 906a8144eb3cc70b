package com.dalrirel.uapp_mvp.views;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.R;

import org.junit.Test;

public class HomeHolderActivityTest extends AppTest {

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        final HomeHolderActivity home = HomeTab.open("13800000001");
        Intent next;
        while ((next = Drive.nextActivity(3000)) != null) {
            System.out.println("NEXT " + next + " " + next.getExtras());
        }
        LinearLayout tabs = (LinearLayout) home.findViewById(R.id.home_tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            System.out.println("TAB " + ((TextView) tabs.getChildAt(i)).getText());
        }
        System.out.println("COIN " + ((TextView) home.findViewById(R.id.caction_right_coin_count)).getText());
        System.out.println("LIMIT " + ((TextView) home.findViewById(R.id.daily_balance_text)).getText());
        ViewPager pager = (ViewPager) home.findViewById(R.id.home_pager);
        System.out.println("PAGER h " + pager.getLayoutParams().height + " frags " + home.getSupportFragmentManager().getFragments());
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getView() != null) {
                android.widget.ListView l = (android.widget.ListView) f.getView().findViewById(R.id.home_list);
                System.out.println("FRAG " + f + " vis " + f.getUserVisibleHint() + " rows " + l.getCount() + " h " + l.getLayoutParams().height);
            }
        }
    }
}
