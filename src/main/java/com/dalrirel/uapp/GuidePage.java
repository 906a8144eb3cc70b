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
import com.dalrirel.ui.fragment.GuideFourHolder;
import com.dalrirel.ui.fragment.GuideOneHolder;
import com.dalrirel.ui.fragment.GuideThreeHolder;
import com.dalrirel.ui.fragment.GuideTwoHolder;
import com.dalrirel.utils.DensityHelper;
import com.dalrirel.utils.Log;

/**
 * 首次启动的引导页. 每一页是一个 holder, 翻到哪一页就在那一页加入新的动画页, 离开时移除,
 * 所以每页在显示时才播放动画. 最后一页的按钮进入登录检测.
 */
public class GuidePage extends FragmentActivity implements onStartWhichFragmentListener,
        View.OnClickListener {

    private static final String TAG = "GuidePage";
    private static final int PAGE_COUNT = 4;

    /**
     * 刚进入引导页时为 true: 第一页的 holder 创建视图时自己加入动画页. 第一次翻页后为 false,
     * 之后都由 onPageSelected 调 addFragment.
     */
    public static boolean firstEnter = true;

    private ViewPager mViewPager;
    private LinearLayout mDotHolder;
    private View mMask;
    private View mGoButton;
    private IFragmentHolder[] mHolders = new IFragmentHolder[PAGE_COUNT];
    /** 当前加入了动画页的位置 */
    private int mCurrentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_page);
        firstEnter = true;

        mMask = findViewById(R.id.mask);
        mDotHolder = (LinearLayout) findViewById(R.id.guide_liner);
        mGoButton = findViewById(R.id.guide_button);
        mGoButton.setOnClickListener(this);
        initDots();

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                case 0:
                    return new GuideOneHolder();
                case 1:
                    return new GuideTwoHolder();
                case 2:
                    return new GuideThreeHolder();
                default:
                    return new GuideFourHolder();
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The manager may hand back an existing holder instead of calling getItem.
                Object item = super.instantiateItem(container, position);
                mHolders[position] = (IFragmentHolder) item;
                return item;
            }

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }
        });
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                changePage(position);
            }
        });
    }

    /**
     * 离开的页移除动画页, 进入的页加入新的动画页; 遮罩盖住新页直到它的动画开始.
     */
    private void changePage(int position) {
        if (position == mCurrentPage) {
            return;
        }
        Log.d(TAG, " page " + mCurrentPage + " -> " + position);
        firstEnter = false;
        mMask.setVisibility(View.VISIBLE);
        mHolders[mCurrentPage].removeFragment();
        mHolders[position].addFragment();
        mCurrentPage = position;
        selectDot(position);
        mGoButton.setVisibility(position == PAGE_COUNT - 1 ? View.VISIBLE : View.GONE);
    }

    private void initDots() {
        int size = DensityHelper.dip2px(8);
        int margin = DensityHelper.dip2px(5);
        for (int i = 0; i < PAGE_COUNT; i++) {
            ImageView dot = new ImageView(this);
            dot.setImageResource(R.drawable.guide_dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            mDotHolder.addView(dot, params);
        }
        selectDot(0);
    }

    private void selectDot(int index) {
        for (int i = 0; i < mDotHolder.getChildCount(); i++) {
            mDotHolder.getChildAt(i).setSelected(i == index);
        }
    }

    /**
     * 动画页开始播放时调用.
     */
    public void hideMask() {
        mMask.setVisibility(View.GONE);
    }

    @Override
    public void startWhichFragment(int index) {
        Log.d(TAG, " showing page " + index);
        selectDot(index);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.guide_button:
            // 引导标记已清除, InitActivity 这次会走登录检测
            startActivity(new Intent(this, InitActivity.class));
            finish();
            break;
        }
    }
}
