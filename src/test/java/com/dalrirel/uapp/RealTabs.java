/*
 * Replaces Robolectric's tab shadows so that TabActivity screens really start their tab
 * activities. The four empty shadows let Android's own ActivityGroup, TabActivity, TabHost and
 * TabSpec code run. Children shadows LocalActivityManager: startActivity builds and creates each
 * tab's activity once, and the parent's dispatch calls then carry every child through the same
 * lifecycle. A per-child state map and the parent's last state decide which steps each move must
 * run.
 */
package com.dalrirel.uapp;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tabs as on a phone. Robolectric's own TabActivity, ActivityGroup, TabHost and TabSpec shadows keep
 * the tabs in a list and start no tab activity; the empty shadows here put Android's code back, and
 * Children starts each tab's activity as a child of the TabActivity (Android's own way goes through
 * ActivityThread, which Robolectric lacks) and carries the parent's lifecycle to it.
 * Every test has them (robolectric.properties).
 */
public final class RealTabs {

    private RealTabs() {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends Group {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(LocalActivityManager.class)
    public static class Children {

        /**
         * The numbers rise with liveness, so a move compares them to tell up from down; DESTROYED
         * is the highest but is handled first as an end state.
         */
        private static final int CREATED = 1, STARTED = 2, RESUMED = 3, DESTROYED = 4;

        @RealObject
        private LocalActivityManager mManager;
        /**
         * Controllers by tab id; the linked map makes dispatch visit children in the order they
         * were first started.
         */
        private final Map<String, ActivityController<? extends Activity>> mChildren =
                new LinkedHashMap<String, ActivityController<? extends Activity>>();
        private final Map<String, Integer> mStates = new LinkedHashMap<String, Integer>();
        /**
         * The parent's last dispatched state; a child started later is brought straight to it.
         */
        private int mState = CREATED;
        /**
         * Id of the tab started last; it is the only child allowed to be resumed.
         */
        private String mCurrent;

        @Implementation
        @SuppressWarnings("unchecked")
        protected Window startActivity(String id, Intent intent) throws Exception {
            ActivityController<? extends Activity> c = mChildren.get(id);
            // Only the first start of an id builds the activity; later starts of the same id reuse
            // it and just move it to the parent's state.
            if (c == null) {
                c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
                // Copying the manager's mParent into the child makes it an embedded activity whose
                // getParent is the TabActivity.
                ReflectionHelpers.setField(Activity.class, c.get(), "mParent",
                        ReflectionHelpers.getField(mManager, "mParent"));
                c.create();
                mChildren.put(id, c);
                mStates.put(id, CREATED);
            }
            // Switching tabs pauses the previous tab if it was resumed, leaving it started, so at
            // most one child is resumed.
            if (mCurrent != null && !mCurrent.equals(id) && mStates.get(mCurrent) == RESUMED) {
                move(mCurrent, STARTED);
            }
            mCurrent = id;
            move(id, mState);
            return c.get().getWindow();
        }

        /** Takes a child up or down to a state, as Android's manager does. */
        private void move(String id, int to) {
            ActivityController<? extends Activity> c = mChildren.get(id);
            int at = mStates.get(id);
            // A destroyed child never moves again, and a move to its own state does nothing.
            if (at == DESTROYED || to == at) {
                return;
            }
            if (to == DESTROYED) {
                // Destroying walks down from wherever the child is: a resumed child is paused,
                // then stopped, then destroyed.
                if (at == RESUMED) c.pause();
                if (at >= STARTED) c.stop();
                c.destroy();
            } else if (to > at) {
                if (at == CREATED) c.start().postCreate(null);
                if (to == RESUMED) c.resume().postResume();
            } else {
                if (at == RESUMED) c.pause();
                if (to == CREATED) c.stop();
            }
            mStates.put(id, to);
        }

        /**
         * Records the parent's state, then moves every child; on resume the non-current ones get
         * min of their own state and STARTED, so a stopped tab (1) stays stopped and a started one
         * (2) stays started.
         */
        private void dispatch(int state) {
            mState = state;
            for (String id : mChildren.keySet()) {
                // only the current child is resumed
                move(id, state == RESUMED && !id.equals(mCurrent) ? Math.min(mStates.get(id), STARTED) : state);
            }
        }

        @Implementation
        protected void dispatchCreate(Bundle state) {
            // Only the parent's state is recorded; children are created later, when startActivity
            // is called.
            mState = CREATED;
        }

        @Implementation
        protected void dispatchResume() {
            dispatch(RESUMED);
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            dispatch(STARTED);
        }

        @Implementation
        protected void dispatchStop() {
            dispatch(CREATED);
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            dispatch(DESTROYED);
        }

        @Implementation
        protected Bundle saveInstanceState() {
            // Returns no bundle, so the parent saves no state for its tabs.
            return null;
        }

        @Implementation
        protected Activity getCurrentActivity() {
            // Null until some tab has been started.
            return mCurrent == null ? null : mChildren.get(mCurrent).get();
        }

        @Implementation
        protected String getCurrentId() {
            return mCurrent;
        }

        @Implementation
        protected Activity getActivity(String id) {
            return mChildren.containsKey(id) ? mChildren.get(id).get() : null;
        }
    }
}
