/*
 * Shows the scan result layout. When the intent's CodeScanActivity.OK extra is true, it reads
 * CodeScanActivity.RESULT's text with carriage returns removed, so RESULT must be set before
 * launching with OK true.
 */
package com.dalrirel.uapp;

import android.app.Activity;
import android.os.Bundle;

import java.text.DateFormat;

public class CodeScanResultActivity extends Activity {

	private static final String TAG = "CodeScanResultActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.saomiao_result);

		if (getIntent().getBooleanExtra(CodeScanActivity.OK, false)) {
			DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			CodeScanActivity.RESULT.getText().replace("\r", "");
		}

	}
}
