/*
 * Test screen that hands an AnimationView a frame list and calls its start method when the start
 * button is tapped.
 */
package com.dalrirel.uapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dalrirel.ui.AnimationView;

import java.util.ArrayList;

public class AnimationViewTest extends Activity implements View.OnClickListener {
    private AnimationView mAnimView;
    private Button mStartBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animation_view_test);

        mAnimView = (AnimationView) findViewById(R.id.anim_view);
        mStartBtn = (Button) findViewById(R.id.start_btn);

        // The list is passed in empty, so the view receives no frame ids.
        ArrayList<Integer> frames = new ArrayList<Integer>();
        mAnimView.addFrame(frames);

        mStartBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_btn:
                mAnimView.start();
                break;
        }
    }
}
