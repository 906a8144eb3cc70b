/*
 * An empty support-library fragment with no view or behaviour of its own.
 */
package com.dalrirel.ui.fragment;

import android.support.v4.app.Fragment;

public class ExchangeStoreFragment extends Fragment {
}
