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
		Handler handler = new Handler();
		// The child is added 150 ms later through a Handler on the calling thread's looper. The
		// view clearing also waits until then.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				layout.removeAllViews();
				fragmentTransaction = getChildFragmentManager().beginTransaction();// 开始一个事务
				
				// A new GuideTwo each time has hasPlayed false, so its animation plays again.
				guideTwo = new GuideTwo();
				fragmentTransaction.replace(R.id.onetwo, guideTwo); // 替代
				fragmentTransaction.commit();

				Log.i("GuideOneHolder", "111");
			}
		}, 150);
		
	}
	}

	@Override
	public void removeFragment() {
		Log.d(TAG, " removeFragment ");
		
		fragmentTransaction = getChildFragmentManager().beginTransaction();
		// Relies on addFragment's delayed runnable having already run and assigned guideTwo.
		fragmentTransaction.remove(guideTwo);
		// Cleared so a later removeFragment does not target this instance again.
		guideTwo = null;

		fragmentTransaction.commit();
	}

}
