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
	private Handler mHandler = new Handler();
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
			// The swap runs 150 ms later, so layout and the fragment manager are read when the
			// runnable runs, not when addFragment is called.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					// A holder that left its activity meanwhile adds nothing.
					if (!isAdded()) return;
					
					/**
					 * //首先把所有的View移除 Removes all views from this LinearLayout
					 */
					layout.removeAllViews();
					fragmentTransaction = getChildFragmentManager()
							.beginTransaction();

					// A new instance resets hasPlayed, so the guide plays again.
					guideTwo = new GuideTwo();

					fragmentTransaction.replace(R.id.guide_two, guideTwo);
					// The activity may have gone to the background meanwhile; GuideTwo then
					// starts when it comes back.
					fragmentTransaction.commitAllowingStateLoss();
					Log.i("GuideOneHolder", "111");
				}
			}, 150);

		}
	}

	@Override
	public void removeFragment() {
		Log.d(TAG, " removeFragment ");

		// A GuideTwo still waiting to be added is not added. With none added since the last
		// removal, guideTwo is null and there is nothing to remove.
		mHandler.removeCallbacksAndMessages(null);
		if (guideTwo == null) return;
		fragmentTransaction = getChildFragmentManager().beginTransaction();
		fragmentTransaction.remove(guideTwo);
		guideTwo=null;
		fragmentTransaction.commit();

	}
}
