/*
 * Supplies the three pages of a fragment pager: home at index 0, exchange store at 1 and user at
 * 2. Each fragment is created on first request and kept in a field, so later calls for the same
 * index return the same instance. Any other index is logged and yields null.
 */
package com.dalrirel.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dalrirel.ui.fragments.ExchangeStoreFragment;
import com.dalrirel.ui.fragments.HomeFragment;
import com.dalrirel.ui.fragments.UserFragment;
import com.dalrirel.utils.Log;

public class HolderPagerAdapter extends FragmentPagerAdapter {

    public static final String TAG = "HolderPagerAdapter";

    private HomeFragment mHomeFragment;
    private UserFragment mUserFragment;
    private ExchangeStoreFragment mExchangeFragment;

    public HolderPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0 :
                if (mHomeFragment == null)
                    mHomeFragment = new HomeFragment();

                return mHomeFragment;
            case 1:
                if (mExchangeFragment == null)
                	mExchangeFragment = new ExchangeStoreFragment();

                return mExchangeFragment;
            case 2 :
                if (mUserFragment == null)
                    mUserFragment = new UserFragment();

                return mUserFragment;
            default:
                Log.e(TAG, "Error arg i is error at getItem");
                break;
        }

        return null;
    }

    @Override
    public int getCount() {
        // Must stay equal to the number of cases handled in getItem.
        return 3;
    }
}
