/*
 * Contract a home tab fragment implements for its presenter: it renders a loaded list for a user
 * and runs an animation before changing page.
 */
package com.dalrirel.uapp_mvp.iviews;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;

public interface IHomeFragmentView {

    void renderList(ArrayList<?> list, int userId);

    void changePageWithAnim(final View view, final Drawable drawable, final Animation.AnimationListener listener);

    void initPresenter();

    View getAnimWrapperView();
}
