/*
 * Base presenter for one home tab fragment. The constructor reads the tab's city, user id, tag,
 * limit flag, invitee count and geo name from the fragment arguments. Subclasses load the tab's
 * items into mList, pass them to mView and handle clicks on them. convertToArrayList turns a JSON
 * array into HomeListItem entries and keeps only item types 0 to 3.
 */
package com.dalrirel.uapp_mvp.presenters;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.dalrirel.adapter.item.HomeListItem;
import com.dalrirel.uapp_mvp.iviews.IHomeFragmentView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

abstract public class HomeFragmentPresenter {
    /**
     * These keys must match the ones HomeFragmentFactory uses when it fills the Bundle.
     */
    public static final String P_CITY = "city_name";
    public static final String P_USER_ID = "user_id";
    public static final String P_TAG = "P_TAG";
    public static final String P_REACH_LIMIT = "is_reached_limit";
    public static final String P_INVITEE_COUNT = "invitee_count";
    public static final String P_GEO_NAME = "geo_name";
    protected final String TAG = getClass().getName();
    protected IHomeFragmentView mView;
    protected String mCityName;
    protected int mUserId;
    protected String mTag;
    protected Context mContext;
    protected boolean mIsReachedLimit;
    protected String mGeoName;
    protected int mInviteeCount;
    /**
     * The element type is set by the subclass. NormalHomeFragmentPresenter fills it with Store
     * objects and indexes it by click position.
     */
    protected ArrayList<?> mList;

    /**
     * A missing key falls back to the Bundle default: null for strings, 0 for ints and false for
     * the limit flag.
     */
    public HomeFragmentPresenter(IHomeFragmentView view, Bundle arg, Context context) {
        this.mView = view;
        this.mCityName = arg.getString(P_CITY);
        this.mUserId = arg.getInt(P_USER_ID);
        this.mTag = arg.getString(P_TAG);
        this.mContext = context;
        this.mInviteeCount = arg.getInt(P_INVITEE_COUNT);
        this.mIsReachedLimit = arg.getBoolean(P_REACH_LIMIT);
        mGeoName = arg.getString(P_GEO_NAME);
    }

    /**
     * Elements are parsed one at a time. An element that throws JSONException while being read or
     * parsed is logged and skipped, so the rest still load. An empty array gives an empty list.
     */
    protected ArrayList<HomeListItem> convertToArrayList(JSONArray jsonArray) {
        ArrayList<HomeListItem> result = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                HomeListItem homeListItem = new HomeListItem(jsonArray.getJSONObject(i));
                // only the known item types 0-3 are shown
                switch (homeListItem.getType()) {
                    case 2:
                    case 3:
                    case 1:
                    case 0:
                        result.add(homeListItem);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * In NormalHomeFragmentPresenter this fetches stores, stores them in mList and passes them to
     * mView.renderList.
     */
    public abstract void loadList();


    public abstract void handleItemClick(int position, View view);

    protected abstract void handleWebItemClick(Object hItem);

    protected abstract void handleStoreClick(Object hItem, View view);

    protected abstract void handleVideoClick(Object hItem);

    protected abstract void handleShareClick(Object hItem, View view);


}
