package com.dalrirel.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalrirel.myinterface.IFragmentHolder;
import com.dalrirel.uapp.R;

/**
 * @Description: 管理guidefour的fragment
 */
public class GuideFourHolder extends Fragment implements IFragmentHolder {

    private LinearLayout layout;
    private GuideFour guideFour;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onefour, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layout = (LinearLayout) view.findViewById(R.id.onefour);
    }

    @Override
    public void addFragment() {
        if (layout != null) {
            layout.removeAllViews();
            // 每次新建, 动画重新播放
            guideFour = new GuideFour();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.onefour, guideFour);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void removeFragment() {
        if (guideFour != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(guideFour);
            fragmentTransaction.commit();
            guideFour = null;
        }
    }
}
