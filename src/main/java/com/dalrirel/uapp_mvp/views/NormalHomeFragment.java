package com.dalrirel.uapp_mvp.views;

import android.widget.ListAdapter;

import com.dalrirel.adapter.StoreListAdapter;
import com.dalrirel.uapp_mvp.presenters.NormalHomeFragmentPresenter;

import java.util.ArrayList;

public class NormalHomeFragment extends HomeFragment {

    @Override
    public void renderList(ArrayList<?> list, int userId) {
        ListAdapter listAdapter = mListView.getAdapter();
        // The adapter is built only on the first render; later calls are ignored and keep the
        // first list. The rows arrive after the view was measured, so it is measured again.
        if (null == listAdapter) {
            mAdapter = new StoreListAdapter(getActivity(), (ArrayList) list, userId, mWrapper);
            mListView.setAdapter(mAdapter);
            setListViewHeight();
        }
    }

    @Override
    public void initPresenter() {
        mPresenter = new NormalHomeFragmentPresenter(this, getArguments(), getActivity());

    }
}
