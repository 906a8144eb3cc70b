/*
 * Fragment with no overrides, so it supplies no view; the public no-argument constructor lets the
 * framework recreate it.
 */
package com.dalrirel.ui.fragments;

import android.support.v4.app.Fragment;

/**
 * Home page of HolderPagerAdapter. Like ExchangeStoreFragment it supplies no view of its own.
 */
public class HomeFragment extends Fragment {

    public HomeFragment() {
        //Empty Constructor is needed
    }
}
