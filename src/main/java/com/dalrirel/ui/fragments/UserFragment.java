/*
 * Fragment with no overrides, so it supplies no view; the public no-argument constructor lets the
 * framework recreate it.
 */
package com.dalrirel.ui.fragments;

import android.support.v4.app.Fragment;

/**
 * User page of HolderPagerAdapter. Like ExchangeStoreFragment it supplies no view of its own.
 */
public class UserFragment extends Fragment {

    public UserFragment() {
        //Empty Constructor is needed
    }
}
