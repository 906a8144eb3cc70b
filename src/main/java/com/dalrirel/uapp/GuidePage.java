/*
 * First-run guide: three pages in a ViewPager, above a row of dots. The adapter records each page
 * fragment in mPages as it is instantiated. On each page change, changePage tells the leaving
 * holder to remove its animation fragment and the entering holder to add one, and the third page,
 * a GuideFour, is started directly. A mask covers the screen from the moment a holder adds its
 * fragment until hideMask is called. The go button shows only on the last page; it opens
 * InitActivity and closes the guide.
 */
package com.dalrirel.uapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalrirel.myinterface.IFragmentHolder;
import com.dalrirel.myinterface.onStartWhichFragmentListener;
import com.dalrirel.ui.fragment.GuideFour;
import com.dalrirel.ui.fragment.GuideOneHolder;
import com.dalrirel.ui.fragment.GuideTwoHolder;
import com.dalrirel.utils.DensityHelper;

/**
 * 首次启动的引导页. 前两页是 holder, 翻到时加入新的动画页, 离开时移除; 最后一页的动画只播放一次.
 * 最后一页的按钮进入登录检测.
 */
public class GuidePage extends FragmentActivity implements onStartWhichFragmentListener,
        View.OnClickListener {

    /**
     * Must match the adapter: positions 0 and 1 are holders, and every later position is a
     * GuideFour.
     */
    private static final int PAGE_COUNT = 3;

    /** 刚进入时为 true: 第一页的 holder 自己加入动画页; 第一次翻页后由 changePage 加入. */
    public static boolean firstEnter = true;

    private LinearLayout mDotHolder;
    private View mMask;
    private View mGoButton;
    /**
     * A slot stays null until the pager has created that page.
     */
    private Fragment[] mPages = new Fragment[PAGE_COUNT];
    /**
     * The page whose holder, if any, currently has the animation fragment. It is updated at the
     * end of changePage.
     */
    private int mCurrentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_page);
        // Reset on every creation, because the static outlives a finished activity.
        firstEnter = true;

        mMask = findViewById(R.id.mask);
        mGoButton = findViewById(R.id.guide_button);
        mGoButton.setOnClickListener(this);
        mDotHolder = (LinearLayout) findViewById(R.id.guide_liner);
        // 8 dp dots with 5 dp on each side, so neighbouring dots sit 10 dp apart.
        int size = DensityHelper.dip2px(8);
        int margin = DensityHelper.dip2px(5);
        for (int i = 0; i < PAGE_COUNT; i++) {
            ImageView dot = new ImageView(this);
            dot.setImageResource(R.drawable.guide_dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            mDotHolder.addView(dot, params);
        }
        // The pager doesn't call onPageSelected for its first page, so dot 0 is lit here.
        startWhichFragment(0);

        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                case 0:
                    return new GuideOneHolder();
                case 1:
                    return new GuideTwoHolder();
                default:
                    return new GuideFour();
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // the manager may hand back an existing page instead of calling getItem
                mPages[position] = (Fragment) super.instantiateItem(container, position);
                return mPages[position];
            }

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }
        });
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                changePage(position);
            }
        });
    }

    /** 离开的 holder 移除动画页, 进入的 holder 加入新的 (遮罩盖到它开始播放); 最后一页没播放过时播放. */
    private void changePage(int position) {
        // Cleared on the first swipe and not set again while this activity lives.
        firstEnter = false;
        // The leaving holder removes its fragment before the entering one adds its own.
        if (mPages[mCurrentPage] instanceof IFragmentHolder) {
            ((IFragmentHolder) mPages[mCurrentPage]).removeFragment();
        }
        if (mPages[position] instanceof IFragmentHolder) {
            mMask.setVisibility(View.VISIBLE);
            ((IFragmentHolder) mPages[position]).addFragment();
        } else {
            ((GuideFour) mPages[position]).start();
        }
        mCurrentPage = position;
        startWhichFragment(position);
        // With PAGE_COUNT 3, the button shows only at position 2.
        mGoButton.setVisibility(position == PAGE_COUNT - 1 ? View.VISIBLE : View.GONE);
    }

    /** 动画页开始播放时调用. */
    public void hideMask() {
        mMask.setVisibility(View.GONE);
    }

    /** 点亮当前页的圆点. */
    @Override
    public void startWhichFragment(int index) {
        // Loops over the dots actually added, so an index outside 0..2 just clears every dot.
        for (int i = 0; i < mDotHolder.getChildCount(); i++) {
            mDotHolder.getChildAt(i).setSelected(i == index);
        }
    }

    @Override
    public void onClick(View v) {
        // 引导标记已清除, InitActivity 这次会走登录检测
        startActivity(new Intent(this, InitActivity.class));
        // finish takes the guide off the back stack, so Back from InitActivity doesn't return
        // here.
        finish();
    }
}
