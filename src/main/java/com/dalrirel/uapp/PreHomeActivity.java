/*
 * Splash screen that shows a bitmap held by StaticArg, ignores the back key and closes itself
 * after three seconds. When the launching intent's p_is_pass_city_verify flag is true, it then
 * starts the version update with this activity.
 */
package com.dalrirel.uapp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;

import com.dalrirel.helper.DomParserUtils;
import com.dalrirel.helper.UpdateVersionHelper;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.ui.FixImageView;
import com.dalrirel.utils.Log;

public class PreHomeActivity extends Activity {
    private static final String TAG = "PreHomeActivity";
    private FixImageView mImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_home);
        getActionBar().hide();
        final boolean ispass = getIntent().getBooleanExtra("p_is_pass_city_verify", false);

        Log.d(TAG, ispass + "");
        // The result code is set up front, so the caller receives it whenever the activity
        // finishes.
        setResult(9153);
        mImage = (FixImageView) findViewById(R.id.pre_home_image);
        // Any exception while fetching or setting the bitmap is only printed, which leaves the
        // screen without an image.
        try {
            mImage.setImageBitmap(StaticArg.getBitmapArg());
        } catch (Exception e) {
            e.printStackTrace();
        }
        new DomParserUtils(PreHomeActivity.this);
        Handler handler = new Handler();
        // Runs on this thread's looper after 3000 ms: it finishes first, then runs the update only
        // when the flag was set.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                PreHomeActivity.this.finish();
                Log.d(TAG, "url = " + AppConfig.getNewVersion());

                if (ispass) {
                    UpdateVersionHelper.updateVersion(PreHomeActivity.this);
                }
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, " Recycle Bitmap of preHome");
        // Drops the view's reference to the bitmap when the screen is destroyed.
        mImage.setImageBitmap(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pre_home, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while this screen is shown
    }
}
