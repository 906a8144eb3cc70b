/*
 * Shows the form for completing personal info under a UActionBar title; the done button just
 * finishes the activity.
 */
package com.dalrirel.uapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.dalrirel.helper.UActionBar;

public class CompleteInfoActivity extends Activity implements View.OnClickListener{
	
	UActionBar mUActionBar;
	
	private Button mDone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_info);
		mUActionBar = new UActionBar(this.getActionBar());
		mUActionBar.setTitle("完善个人信息");
		
		mDone = (Button) findViewById(R.id.complete_info_done);
		mDone.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Returning true lets the menu be shown, but no items are added, so it stays empty.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.complete_info_done:
			finish();
			break;

		default:
			break;
		}
		
	}

}
