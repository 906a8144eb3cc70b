/*
 * Collects Animator instances so a caller can start or cancel them together. cancelAll keeps the
 * list, and clearAll drops entries without cancelling them, so running animations need cancelAll
 * before clearAll to stop.
 */
package com.dalrirel.helper;

import android.animation.Animator;

import java.util.ArrayList;

public class AnimatorHelper {
    private ArrayList<Animator> mAnimList = new ArrayList<Animator>();

    public void addToList(Animator animator) {
        mAnimList.add(animator);
    }

    public void cancelAll(){
        for(Animator animator : mAnimList) {
            animator.cancel();
        }
    }

    public void clearAll() {
        mAnimList.clear();
    }

    public void startAll() {
        for(Animator animator : mAnimList) {
            animator.start();
        }
    }

}
