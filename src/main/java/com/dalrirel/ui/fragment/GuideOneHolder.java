/*
 * Hosts GuideOne as a child fragment inside the LinearLayout with id oneone. onViewCreated adds it
 * right away only when GuidePage.firstEnter is set; otherwise callers use addFragment and
 * removeFragment through IFragmentHolder. Each addFragment replaces the child with a new GuideOne
 * whose hasPlayed starts false, so the intro plays again.
 */
package com.dalrirel.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalrirel.myinterface.IFragmentHolder;
import com.dalrirel.uapp.GuidePage;
import com.dalrirel.uapp.R;
import com.dalrirel.utils.Log;

@SuppressLint("ValidFragment")
public class GuideOneHolder extends Fragment implements IFragmentHolder {

	/**
	 * The instance most recently created by addFragment; removeFragment removes this one.
	 */
	private GuideOne guideOne;
	public LinearLayout layout;
	FragmentTransaction fragmentTransaction = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.one, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		layout = (LinearLayout) view.findViewById(R.id.oneone);
		if(GuidePage.firstEnter){
			addFragment();
		}
	}
	/**
	 * 添加fragment
	 */
	@Override
	public void addFragment() {
		// layout is null until onViewCreated, so an earlier call adds nothing.
		if (layout != null) {
			layout.removeAllViews();
			fragmentTransaction = getChildFragmentManager().beginTransaction();// 开始一个事务
			guideOne = null;
			guideOne = new GuideOne();
			// replace swaps out any GuideOne already in the container, so repeated calls leave a
			// single child.
			fragmentTransaction.replace(R.id.oneone, guideOne); // 替代
			fragmentTransaction.commit();

			Log.i("GuideOneHolder", "000");
		}
		
	}

	@Override
	public void removeFragment() {
		fragmentTransaction = getChildFragmentManager().beginTransaction();
		// Removes only the instance last stored by addFragment.
		fragmentTransaction.remove(guideOne);
		fragmentTransaction.commit();
	}
	

}
