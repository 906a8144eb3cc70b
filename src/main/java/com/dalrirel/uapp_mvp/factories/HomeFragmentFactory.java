/*
 * Builds the fragment for one home tab. It packs the city, user id, limit flag, invitee count and
 * geo name into an arguments Bundle under HomeFragmentPresenter's keys. It then returns
 * RecommandHomeFragment for the recommend tag, with the list added, and NormalHomeFragment for any
 * other tag.
 */
package com.dalrirel.uapp_mvp.factories;

import android.os.Bundle;

import com.dalrirel.uapp_mvp.presenters.HomeFragmentPresenter;
import com.dalrirel.uapp_mvp.presenters.RecommandHomeFragmentPresenter;
import com.dalrirel.uapp_mvp.views.HomeFragment;
import com.dalrirel.uapp_mvp.views.NormalHomeFragment;
import com.dalrirel.uapp_mvp.views.RecommandHomeFragment;

import org.json.JSONArray;

public class HomeFragmentFactory {

    public static HomeFragment createFragment(String tag, String city, int userId, boolean isReachedLimit, int inviteeCount, String geoName, JSONArray p_list) {

        HomeFragment fragment;
        Bundle bundle = new Bundle();
        bundle.putString(HomeFragmentPresenter.P_TAG, tag);
        bundle.putInt(HomeFragmentPresenter.P_USER_ID, userId);
        bundle.putString(HomeFragmentPresenter.P_CITY, city);
        bundle.putBoolean(HomeFragmentPresenter.P_REACH_LIMIT, isReachedLimit);
        bundle.putInt(HomeFragmentPresenter.P_INVITEE_COUNT, inviteeCount);
        bundle.putString(HomeFragmentPresenter.P_GEO_NAME, geoName);
        // tag must not be null because equals is called on it. p_list is read only on this branch,
        // so other tags may pass null.
        if(tag.equals(HomeFragment.TAG_RECOMMEND)) {
            // A Bundle has no JSONArray type, so the array is stored as its JSON text.
            bundle.putString(RecommandHomeFragmentPresenter.P_LIST_JSON, p_list.toString());
            fragment = new RecommandHomeFragment();
            fragment.setArguments(bundle);
        } else {
            fragment = new NormalHomeFragment();
            fragment.setArguments(bundle);
        }
        return fragment;
    }
}
