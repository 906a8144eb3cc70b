package com.dalrirel.ui.fragment;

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
 * @Description: 管理guidetwo的fragment
 */
public class GuideTwoHolder extends Fragment implements IFragmentHolder{

	FragmentTransaction fragmentTransaction = null;
	public LinearLayout layout;
	private GuideTwo guideTwo;
	private Handler mHandler = new Handler();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.onetwo, container, false);
	}

	private final String TAG = "GuideTwoHolder";
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		layout = (LinearLayout) view.findViewById(R.id.onetwo);
	}


	@Override
	public void addFragment() {
		// Before onViewCreated, layout is null and the call is ignored.
		if (layout != null) {

		// using hander Post to add fragment.
		// The child is added 150 ms later through a Handler on the main looper. The view clearing
		// also waits until then.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// A holder that left its activity meanwhile adds nothing.
				if (!isAdded()) return;
				layout.removeAllViews();
				fragmentTransaction = getChildFragmentManager().beginTransaction();// 开始一个事务
				
				// A new GuideTwo each time has hasPlayed false, so its animation plays again.
				guideTwo = new GuideTwo();
				fragmentTransaction.replace(R.id.onetwo, guideTwo); // 替代
				// The guide may have gone to the background meanwhile; GuideTwo then starts when
				// it comes back.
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
		// Cleared so a later removeFragment does not target this instance again.
		guideTwo = null;

		fragmentTransaction.commit();
	}

}
