package com.dalrirel.uapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * Finishes itself inside onCreate. ShareResponseActivity starts it after every Weibo response.
 */
public class ShareHackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_hack);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share_hack, menu);
        return true;
    }
}
