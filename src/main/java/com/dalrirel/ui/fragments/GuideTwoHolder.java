package com.dalrirel.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalrirel.myinterface.IFragmentHolder;
import com.dalrirel.uapp.R;
import com.dalrirel.utils.Log;

/**
 * Holds a GuideTwo inside R.id.guide_two. Unlike GuideOneHolder, it never adds the child by
 * itself.
 */
public class GuideTwoHolder extends Fragment implements IFragmentHolder {

	FragmentTransaction fragmentTransaction = null;
	private GuideTwo guideTwo;
	public LinearLayout layout;
	private final String TAG = "GuideTwoHolder";


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.home_list_item_store, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		layout = (LinearLayout) view.findViewById(R.id.guide_two);
	}

	@Override
	public void addFragment() {
	
		// Skipped until onViewCreated has found the layout.
		if (layout != null) {
			Handler handler = new Handler();
			// The swap runs 150 ms later, so layout and the fragment manager are read when the
			// runnable runs, not when addFragment is called.
			handler.postDelayed(new Runnable() {
				public void run() {
					
					/**
					 * //首先把所有的View移除 Removes all views from this LinearLayout
					 */
					layout.removeAllViews();
					fragmentTransaction = getChildFragmentManager()
							.beginTransaction();

					// A new instance resets hasPlayed, so the guide plays again.
					guideTwo = new GuideTwo();

					fragmentTransaction.replace(R.id.guide_two, guideTwo);
					fragmentTransaction.commit();
					Log.i("GuideOneHolder", "111");
				}
			}, 150);

		}
	}

	@Override
	public void removeFragment() {
		Log.d(TAG, " removeFragment ");

		// Within 150 ms after addFragment, guideTwo still holds the previous instance. After the
		// first call it is null until addFragment runs again.
		fragmentTransaction = getChildFragmentManager().beginTransaction();
		fragmentTransaction.remove(guideTwo);
		guideTwo=null;
		fragmentTransaction.commit();

	}
}
