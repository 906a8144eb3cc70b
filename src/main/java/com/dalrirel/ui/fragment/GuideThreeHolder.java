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
 * @Description: 管理guidethree的fragment
 */
public class GuideThreeHolder extends Fragment implements IFragmentHolder {

    private LinearLayout layout;
    private GuideThree guideThree;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onethree, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layout = (LinearLayout) view.findViewById(R.id.onethree);
    }

    @Override
    public void addFragment() {
        if (layout != null) {
            layout.removeAllViews();
            // 每次新建, 动画重新播放
            guideThree = new GuideThree();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.onethree, guideThree);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void removeFragment() {
        if (guideThree != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(guideThree);
            fragmentTransaction.commit();
            guideThree = null;
        }
    }
}
