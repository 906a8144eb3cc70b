/*
 * Wraps a custom header layout so screens can set titles, show or hide its parts and fade it in or
 * out. It is built either from an existing holder view or from a platform ActionBar, which first
 * gets the custom layout installed and its own title, logo and home display turned off. init looks
 * up the child views and records them in mViews in the order of the index constants, so show,
 * hide, setState and getView work by those indices. Other methods work by resource id or on the
 * whole holder, and isShowing keeps the two fade animations from repeating.
 */
package com.dalrirel.helper;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrirel.uapp.R;
import com.dalrirel.utils.Log;

import java.util.ArrayList;

public class UActionBar {
    private static final String TAG = "UActionBar";

    /**
     * Each constant is a position in mViews and must match the order of the adds in init.
     */
    public static final int LOGO = 0;
    public static final int TITLE = 1;
    public static final int BACK = 2;
    public static final int HELP = 3;
    public static final int SHARE = 4;
    public static final int CARDS = 5;
    public static final int LEFT_TITLE = 6;
    public static final int BACK_HOLDER = 7;

    private RelativeLayout mHolder;
    private ImageView mLogo;
    private TextView mTitle;
    private ImageView mLBack;
    private ImageView mLHelp;
    private ImageView mRShare;
    private ImageView mRCards;
    private TextView mLeftTitle;
    private View mMiddle;
    private LinearLayout mBackHolder;
    private ArrayList<View> mViews = new ArrayList<>();

    private boolean isShowing = true;

    public UActionBar(View holderView) {
        init(holderView);
    }

    public UActionBar(ActionBar actionBar) {
        actionBar.setCustomView(R.layout.custom_action_bar);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        init(actionBar.getCustomView().findViewById(R.id.custiom_header_holder));
    }

    /**
     * The adds come after all lookups, so if a cast fails mViews stays empty and every later index
     * call only logs an out-of-bounds warning.
     */
    private void init(View holderView) {
        try {
            mHolder = (RelativeLayout) holderView;
            mLogo = (ImageView) mHolder.findViewById(R.id.caction_logo);
            mTitle = (TextView) mHolder.findViewById(R.id.caction_title);
            mLHelp = (ImageView) mHolder.findViewById(R.id.caction_help);
            mRShare = (ImageView) mHolder.findViewById(R.id.caction_share);
            mLBack = (ImageView) mHolder.findViewById(R.id.caction_back);
            mMiddle = mHolder.findViewById(R.id.caction_middle_holder);
            mLeftTitle = (TextView) mHolder.findViewById(R.id.caction_left_title);
            mBackHolder = (LinearLayout) mHolder.findViewById(R.id.caction_back_holder);
            mViews.add(mLogo);
            mViews.add(mTitle);
            mViews.add(mLBack);
            mViews.add(mLHelp);
            mViews.add(mRShare);
            mViews.add(mRCards);
            mViews.add(mLeftTitle);
            mViews.add(mBackHolder);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        Log.d(TAG, " mLBack " + mLBack);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setLeftTitle(String leftTitle) {
        mLeftTitle.setText(leftTitle);
    }

    public void setState(int menuIndex, int state) {
        Log.d(TAG, " mViews " + mViews);
        try {
            // For example setState(TITLE, View.GONE) takes index 1, which is mTitle, and hides it;
            // a null entry or bad index is logged instead of thrown.
            mViews.get(menuIndex).setVisibility(state);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "menu is out of bounds,超出索引");
        } catch (NullPointerException e) {
            Log.w(TAG, "view is null menu:" + menuIndex);
        }
    }

    /**
     * 控件显示
     *
     * @param menuIndex 控件索引
     */
    public void show(int menuIndex) {
        setState(menuIndex, View.VISIBLE);
    }

    /**
     * 根据id显示控件
     *
     * @param id 控件id
     */
    public void showById(int id) {
        // The id must belong to a view inside the holder, otherwise findViewById returns null and
        // setVisibility throws.
        mHolder.findViewById(id).setVisibility(View.VISIBLE);
    }

    /**
     * 根据id隐藏控件
     *
     * @param id 控件id
     */
    public void hideById(int id) {
        mHolder.findViewById(id).setVisibility(View.GONE);
    }

    public void hideBtns() {
        // Only direct children of the holder are hidden, all except the middle holder; nested
        // views keep their own visibility.
        for (int i = 0; i < mHolder.getChildCount(); i++) {
            if (mHolder.getChildAt(i).getId() != R.id.caction_middle_holder) {
                mHolder.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * 控件隐藏
     *
     * @param menuIndex 控件索引
     */
    public void hide(int menuIndex) {
        setState(menuIndex, View.GONE);
    }

    /**
     * 隐藏Header中间View
     */
    public void hideMiddle() {
        if (mMiddle != null) {
            mMiddle.setVisibility(View.GONE);
        }
    }

    public void hideBackground() {
        mHolder.setBackgroundColor(Color.TRANSPARENT);
    }

    public void showBackground() {
        mHolder.setBackgroundColor(Color.parseColor("#ad4f91"));
    }

    /**
     * Get Holder View
     */
    public View getHolderView() {
        return mHolder;
    }

    /**
     * 根据控件索引获控件视图
     *
     * @param menuIndex 控件索引
     * @return 控件视图，索引无效时为null
     */
    public View getView(int menuIndex) {
        // An invalid index returns null rather than throwing, so callers must check the result.
        View view = null;
        try {
            view = mViews.get(menuIndex);
        } catch (Exception ex) {
            Log.e(TAG, "Error:" + ex.getMessage());
        }
        return view;
    }


    /**
     * 根据控件id获控件视图
     *
     * @param id 控件id
     * @return 控件视图
     */
    public View getViewById(int id) {
        return mHolder.findViewById(id);
    }

    /**
     * 控件淡入显示效果
     *
     * @param context 上下文环境
     */
    public void slideDown(Context context) {
        // The isShowing guard makes repeated calls no-ops; setFillAfter keeps the final animation
        // frame on the holder.
        if (!isShowing) {
            Animation slideDown = AnimationUtils.loadAnimation(context, R.anim.fade_in);
            slideDown.setFillAfter(true);
            mHolder.startAnimation(slideDown);
            mHolder.setVisibility(View.VISIBLE);
            mHolder.setAlpha(1f);
            isShowing = true;
        }
    }

    /**
     * 控件淡出隐藏效果
     *
     * @param context 上下文环境
     */
    public void slideUp(Context context) {
        if (isShowing) {
            // The holder's visibility is not changed here; it is hidden only by the retained last
            // frame of the fade-out.
            Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.fade_out);
            slideUp.setFillAfter(true);
            mHolder.startAnimation(slideUp);
            isShowing = false;
        }
    }

    public void setBackListener(View.OnClickListener listener) {
        // The listener is set on the whole back holder, so taps anywhere in it count, not only on
        // the arrow.
        mBackHolder.setOnClickListener(listener);
    }

}
