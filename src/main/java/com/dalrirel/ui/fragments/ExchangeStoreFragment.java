package com.dalrirel.ui.fragments;

import android.support.v4.app.Fragment;

/**
 * Support-library fragment with no onCreateView override, so it supplies no view of its own.
 */
public class ExchangeStoreFragment extends Fragment{

    public ExchangeStoreFragment() {
        //Empty Constructor is needed
    }
}
