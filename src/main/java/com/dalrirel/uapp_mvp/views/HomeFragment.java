/*
 * Abstract base for the home tab list pages: on view creation it takes the animation wrapper and
 * the pager from the host activity, has the subclass build a presenter through initPresenter, and
 * asks that presenter to load the list, which the subclass shows in renderList. After layout, a
 * posted task sizes the ListView to fit every row, and also sizes the pager when this page is the
 * one shown to the user. Item clicks are filtered for fast double taps and passed to the
 * presenter. Page-change animations go to the host activity.
 */
package com.dalrirel.uapp_mvp.views;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalrirel.uapp.R;
import com.dalrirel.uapp_mvp.iviews.IHomeFragmentView;
import com.dalrirel.uapp_mvp.iviews.IHomeView;
import com.dalrirel.uapp_mvp.presenters.HomeFragmentPresenter;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

/**
 * Homepage Fragment Base Class
 * @see com.dalrirel.uapp_mvp.views.RecommandHomeFragment
 * @see com.dalrirel.uapp_mvp.views.NormalHomeFragment
 */
public abstract class HomeFragment extends Fragment implements IHomeFragmentView, AdapterView.OnItemClickListener {
    public static final String P_TAG = "arg_tag";
    public static final String TAG_RECOMMEND = "推荐";

    /**
     * Built by the subclass's initPresenter in onViewCreated; onResume rebuilds it only if it is
     * still null.
     */
    protected HomeFragmentPresenter mPresenter;


    protected ListView mListView;
    /**
     * Set by the subclass's renderList when the first list arrives.
     */
    protected BaseAdapter mAdapter;

    protected ImageView mAnimImg;
    protected View mAnimImgHolder;
    protected View mWrapper;
    protected View mViewPager;


    protected int mLastAnimStartY;

    public final String TAG = "HomeFragment";

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, " onStart ");
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, " onAttach");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_ attributes are not applied against
        // container; the list height is set explicitly later.
        return inflater.inflate(R.layout.fragment_home, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, " Resume ");
        // Guards the presenter in case onResume runs without a presenter having been built.
        ensurePresenter();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, " onViewCreated ");
        // The host activity must implement IHomeView, or this cast throws ClassCastException.
        mWrapper = ((IHomeView) getActivity()).getAnimWrapperView();
        mViewPager = ((IHomeView) getActivity()).getViewPager();
        mListView = (ListView) view.findViewById(R.id.home_list);
        // The presenter must exist before loadList, which may call back into renderList on this
        // fragment.
        initPresenter();
        mPresenter.loadList();
        mListView.setOnItemClickListener(this);
        // Posted so the sizing runs after this view is laid out; if the adapter is still empty by
        // then, the sizing returns without changes.
        getView().post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, " Post setListViewHeight");
                setListViewHeight();
            }
        });


    }


    private void ensurePresenter() {
        if (null == mPresenter) {
            initPresenter();
        }
    }


    /**
     * Dynamic Calculations ListView
     * Height, as well as the viewpager height
     *
     * @param listView
     */
    private void setListViewHeightBasedOnChildren(ListView listView, View viewPager) {
        Log.d(TAG, "setListViewHeightBasedOnChildren");
        if (listView == null || viewPager == null) {
            Log.d(TAG, "setListViewHeightBasedOnChildren:参数为空,返回 listView" + listView + "" + " vewPager " + viewPager);
            return;
        }
        ViewGroup.LayoutParams params = null;
        try {

            ListAdapter listAdapter = listView.getAdapter();
            // With no adapter or zero rows, neither height is touched.
            if (listAdapter == null || listAdapter.getCount() == 0) {
                Log.d(TAG, " listAdapter is null or list is empty");
                return;
            }
            // calculate the total height of listview from the first item
            int totalHeight = 0;
            // Only the first row is measured, and its height is multiplied by the row count, so
            // rows are assumed to be equal in height; measure(0, 0) passes UNSPECIFIED specs, so
            // the row takes its natural size.
            View listItem = listAdapter.getView(0, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight() * listAdapter.getCount();

            params = listView.getLayoutParams();
            // Dividers sit only between rows, hence count - 1. Example: 5 rows of 120 px with a 2
            // px divider give 600 + 8 = 608.
            totalHeight += listView.getDividerHeight() * (listAdapter.getCount() - 1);

            // Layout params are reassigned only when the height changes, which avoids an extra
            // layout request.
            if (totalHeight != params.height) {
                Log.d(TAG, " 设置ListView height " + params.height + " -> " + totalHeight);
                params.height = totalHeight;
                listView.setLayoutParams(params);
            }

            // The pager is shared by all tabs, so only the page shown sets its height.
            ViewGroup.LayoutParams pagerLayoutParams = viewPager.getLayoutParams();
            if (getUserVisibleHint() && totalHeight != pagerLayoutParams.height) {
                Log.d(TAG, " 设置pager height " + pagerLayoutParams.height + " -> " + totalHeight);
                // params.height equals totalHeight at this point, because the block above has just
                // set it.
                pagerLayoutParams.height = params.height;
                viewPager.setLayoutParams(pagerLayoutParams);
            }
        } catch (Exception e) {
            Log.d(TAG, "setListViewHeight Error ");
            e.printStackTrace();
        }
        // Logs -1 when it returned before reading the list's layout params.
        Log.d(TAG, "setListViewHeightBasedOnChildren height :" + (params == null ? -1 : params.height));
    }

    public void setListViewHeight() {
        setListViewHeightBasedOnChildren(mListView, mViewPager);
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Clicks that Util.isFastDoubleClick reports are dropped, so a quick second tap is not
        // passed to the presenter.
        if (!Util.isFastDoubleClick()) {
            mPresenter.handleItemClick(position, view);
        }

    }


    @Override
    public View getAnimWrapperView() {
        return mWrapper;
    }

    /**
     * Delegates to the host activity, which owns the page-change animation.
     */
    @Override
    public void changePageWithAnim(View view, Drawable drawable, Animation.AnimationListener listener) {
        ((IHomeView) getActivity()).changePageWithAnim(view, drawable, listener);
    }


}
