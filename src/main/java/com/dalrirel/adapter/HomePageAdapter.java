/*
 * Supplies the home screen's pages to a ViewPager. The titles are a fixed first tab followed by
 * the tag strings from the server array, and each page is a HomeFragment built by
 * HomeFragmentFactory from the tab name plus the city, user and list data given to the
 * constructor. Fragments are built on first request and kept in a map by position until
 * releasePages clears it.
 */
package com.dalrirel.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dalrirel.uapp_mvp.factories.HomeFragmentFactory;
import com.dalrirel.uapp_mvp.views.HomeFragment;
import com.dalrirel.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class HomePageAdapter extends FragmentPagerAdapter {

    private final String TAG = getClass().getName();
    // default tab
    private final String DEFAULT = "推荐";

    private ArrayList<String> mTags = new ArrayList<>();
    private HashMap<Integer, HomeFragment> mFragments;


    private String mCityName;
    private int mUserId;
    private boolean mIsReachLimit;
    private int mInviteeCount;
    private String mGeoName;
    private JSONArray mDefaultList;

    public HomePageAdapter(FragmentManager fm, JSONArray tags, JSONArray defaultList, String cityName, int userId, boolean isReachLimit, int inviteeCount, String geoName) {
        super(fm);
        mCityName = cityName;
        mUserId = userId;
        mIsReachLimit = isReachLimit;
        mInviteeCount = inviteeCount;
        mGeoName = geoName;
        mFragments = new HashMap<>();
        // 第一个tag是 "推荐"
        mTags.add(DEFAULT);
        // A tag that fails to parse ends the loop, keeping the tabs read before it.
        if (tags != null && tags.length() > 0) {
            try {
                for (int i = 0; i < tags.length(); i++) {
                    mTags.add(tags.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mDefaultList = defaultList;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position 0 is always the default tab title, and the server tags follow in their order.
        return mTags.get(position);
    }

    @Override
    public int getCount() {
        return mTags.size();
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when its FragmentManager has no fragment for the
        // position; the map returns the one already built if asked again.
        if (mFragments.get(position) == null) {
            mFragments.put(position, HomeFragmentFactory.createFragment(mTags.get(position), mCityName, mUserId, mIsReachLimit, mInviteeCount, mGeoName, mDefaultList));
        }
        return mFragments.get(position);
    }

    /**
     * 切换Frag只保存相邻的frag
     * @param position
     */
    private void clearSibling(int position) {
        Log.d(TAG, " 保持仅缓存3个Frag");
        for (Integer currentIndex : mFragments.keySet()) {
            int dif = currentIndex - position;
            if (dif >= 2) {
                mFragments.remove(mFragments.get(currentIndex));
            }
        }
    }

    public void releasePages() {
        if (mFragments != null) {
            mFragments.clear();
        }
    }
}
