/*
 * Two-page pager of TimeLineFragment instances, with "page_type" 0 for the first page and 1 for
 * the second. Both fragments are created in the constructor, and getItem hands back those same
 * instances.
 */
package com.dalrirel.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dalrirel.ui.fragment.TimeLineFragment;

public class TimelinePageAdapter extends FragmentPagerAdapter {

    private static final String TAG = "TimelinePageAdapter ";
    private TimeLineFragment incomeFrag;
    private TimeLineFragment expendFrag;

    public TimelinePageAdapter(FragmentManager fm) {
        super(fm);
        incomeFrag = createFrag(0);
        expendFrag = createFrag(1);
    }

    private TimeLineFragment createFrag(int page_type) {
        TimeLineFragment frag = new TimeLineFragment();
        Bundle arg = new Bundle();
        arg.putInt("page_type", page_type);
        frag.setArguments(arg);
        return frag;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int index) {
        // Index 0 gives the first fragment. Every other index, including out-of-range ones, gives
        // the second.
        if (index == 0) {
            return incomeFrag;
        } else {
            return expendFrag;
        }
    }
}
