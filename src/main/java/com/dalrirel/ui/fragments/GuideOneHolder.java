/*
 * Hosts a GuideOne as a child fragment inside the guide_second LinearLayout, and adds or removes
 * it through IFragmentHolder. When the view is created, a GuideOne is added right away only if
 * GuidePage.firstEnter is set; otherwise the child waits for an outside call to addFragment.
 */
package com.dalrirel.ui.fragments;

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
	
	FragmentTransaction fragmentTransaction = null;
	private GuideOne guideOne ;
	public LinearLayout layout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.guide_second, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		
		layout = (LinearLayout) view.findViewById(R.id.guide_second);
		if(GuidePage.firstEnter){
			addFragment();
		}
		
	}

	@Override
	public void addFragment() {
		
		// layout is null until onViewCreated has run, so an earlier call adds nothing.
		if(layout!=null){
				layout.removeAllViews();
				fragmentTransaction = getChildFragmentManager().beginTransaction();
				
				
				// A new GuideOne each time starts with hasPlayed false, so its animation can play
				// again.
				guideOne = null;
				guideOne = new GuideOne();
				
				fragmentTransaction.replace(R.id.guide_second, guideOne);
				fragmentTransaction.commit();
				Log.i("GuideOneHolder", "000");
		
		}
	}

	@Override
	public void removeFragment() {
		fragmentTransaction = getChildFragmentManager().beginTransaction();
		// Removes the GuideOne from the latest addFragment call.
		fragmentTransaction.remove(guideOne);
		fragmentTransaction.commit();
	}
}
