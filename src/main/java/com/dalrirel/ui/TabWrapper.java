/*
 * Groups CRadioButtons into a tab bar: addTab hooks each button's click to select, which checks
 * the button whose view id matches and unchecks the rest. It then reports the position to the
 * listener. The position is the button's index in the order of addTab calls.
 */
package com.dalrirel.ui;

import android.view.View;

import java.util.ArrayList;

/**
 * 把几个 CRadioButton 组成一组标签：同时只选中一个，选中时通知监听者
 */
public class TabWrapper {

    private ArrayList<CRadioButton> mTabs = new ArrayList<CRadioButton>();
    /**
     * Starts at 0 even though no tab is checked until select is first called.
     */
    private int mCurrentPosition = 0;
    private IOnCheckedChangeListener mListener;

    public interface IOnCheckedChangeListener {
        void onCheckChange(int position);
    }

    public void addTab(CRadioButton tab) {
        mTabs.add(tab);
        // This replaces any click listener already set on the button.
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(v.getId());
            }
        });
    }

    public void setOnCheckedChangeListener(IOnCheckedChangeListener listener) {
        mListener = listener;
    }

    /**
     * 选中 id 为 viewId 的标签，其余取消；即使已经选中也会通知监听者
     */
    public void select(int viewId) {
        for (int i = 0; i < mTabs.size(); i++) {
            CRadioButton tab = mTabs.get(i);
            // Matching is by view id, so tabs need distinct ids; an id matching no tab unchecks
            // them all but keeps the old position, and the listener still receives it.
            boolean checked = tab.getId() == viewId;
            tab.setCheck(checked);
            if (checked) {
                mCurrentPosition = i;
            }
        }
        if (mListener != null) {
            mListener.onCheckChange(mCurrentPosition);
        }
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }
}
