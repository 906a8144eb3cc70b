/*
 * Recommended-tab variant of HomeFragment: it builds a RecommandHomeFragmentPresenter, and on the
 * first renderList it wraps the list in a HomeFragmentListAdapter bound to the shared wrapper
 * view. Once an adapter is set, later lists are ignored.
 */
package com.dalrirel.uapp_mvp.views;

import android.widget.ListAdapter;

import com.dalrirel.adapter.HomeFragmentListAdapter;
import com.dalrirel.uapp_mvp.presenters.RecommandHomeFragmentPresenter;

import java.util.ArrayList;

public class RecommandHomeFragment extends HomeFragment {

    @Override
    public void renderList(ArrayList<?> list,int userId) {
        ListAdapter listAdapter = mListView.getAdapter();
        // The list height comes from the pass that HomeFragment posts after view creation.
        if (null == listAdapter) {
            mAdapter = new HomeFragmentListAdapter(getActivity(), (ArrayList) list, mWrapper);
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    public void initPresenter() {
        mPresenter = new RecommandHomeFragmentPresenter(this, getArguments(), getActivity());
    }

}
