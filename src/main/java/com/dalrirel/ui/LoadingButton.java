/*
 * The same three-layer loading button as LoadRedButton, but with purple drawables and the text
 * colours the layout gives. showProgressBar hides the title behind the loading holder and disables
 * the view, and hideProgressBar reverses that. showSuccess swaps the loading holder for the
 * success holder before calling the OnButtonSuccess handler. Each transition is gated by
 * isLoading, so calls made out of order are ignored, or for showSuccess take a path with no
 * animation.
 */
package com.dalrirel.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrirel.uapp.R;

/**
 * 用户提交的时候loading
 */
public class LoadingButton extends RelativeLayout {

    private final String TAG = "LoadingButton";
    private ProgressBar mProgressBar;
    private FontTextView mSuccessTitleView;
    private FontTextView mLoadingTitleView;
    private boolean isLoading = false;
    private LinearLayout mLoadingHolder;
    private TextView mButtonTitleView;
    private LinearLayout mSuccessHolder;
    /**
     * Kept for AnimationUtils.loadAnimation, which needs a Context each time an animation is
     * loaded.
     */
    private Context mContext;
    /**
     * May stay null; both success paths check it before calling.
     */
    private OnButtonSuccess mOnSuccessHandler;


    /**
     * The background falls back to purple_button when the button_background attribute is absent.
     */
    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.loading_button, this);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.loading_button);
        mButtonTitleView = (TextView) findViewById(R.id.loading_button_text);
        mSuccessTitleView = (FontTextView) findViewById(R.id.loading_button_success_title);
        mLoadingTitleView = (FontTextView) findViewById(R.id.loading_button_preogess_title);
        mLoadingHolder = (LinearLayout) findViewById(R.id.loading_button_pregress_holder);
        mSuccessHolder = (LinearLayout) findViewById(R.id.loading_button_success_holder);
        mLoadingTitleView.setText(ta.getResourceId(R.styleable.loading_button_loading_title, R.string.empty));
        mSuccessTitleView.setText(ta.getResourceId(R.styleable.loading_button_success_title, R.string.empty));
        mButtonTitleView.setText(ta.getResourceId(R.styleable.loading_button_button_title, R.string.empty));
        setBackgroundResource(ta.getResourceId(R.styleable.loading_button_button_background, R.drawable.purple_button));
        ta.recycle();
    }

    public void setLoadingTitle(String title) {
        mLoadingTitleView.setText(title);
    }

    public void setSuccessTitle(String title) {
        mSuccessTitleView.setText(title);
    }

    public void showProgressBar() {
        // A second call while loading does nothing, so the enter animation cannot restart in the
        // middle of a request.
        if (!isLoading) {
            //show animation
            mLoadingHolder.setVisibility(View.VISIBLE);
            mLoadingHolder.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.up_d_100_0));
            mButtonTitleView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.down_0_d_100));
            mButtonTitleView.setVisibility(View.GONE);
            // Touch clicks are not delivered to a disabled view, and callers can test isEnabled to
            // refuse a second submit, as BindFragment does.
            setEnabled(false);
            setBackgroundResource(R.drawable.button_bk_purple);
            isLoading = true;
        }
    }

    public void hideProgressBar() {
        if (isLoading) {
            //hide animation
            mButtonTitleView.setVisibility(View.VISIBLE);
            mLoadingHolder.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.down_0_d_100));
            mButtonTitleView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.down_100_0));
            mLoadingHolder.setVisibility(View.GONE);
            // Back to enabled with the button_bk_white background, ready for another
            // showProgressBar.
            setEnabled(true);
            setBackgroundResource(R.drawable.button_bk_white);
            isLoading = false;
        }
    }

    public void showSuccess() {

        // Only a button in the loading state animates to success; otherwise the handler runs at
        // once.
        if (isLoading) {//当前loading状态
            mSuccessHolder.setVisibility(View.VISIBLE);
            mSuccessHolder.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.up_d_100_0));
            Animation animate = AnimationUtils.loadAnimation(mContext, R.anim.down_0_d_100);
            animate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mOnSuccessHandler != null)
                        mOnSuccessHandler.onSuccess();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            mLoadingHolder.startAnimation(animate);
            mLoadingHolder.setVisibility(View.GONE);
            setEnabled(false);
            setBackgroundResource(R.drawable.button_bk_purple);
            // Cleared so that a later hideProgressBar is ignored and a later showSuccess takes the
            // immediate branch, while the view stays disabled.
            isLoading = false;
        } else {
            Log.d(TAG, " Success");
            if (mOnSuccessHandler != null)
                mOnSuccessHandler.onSuccess();
        }

    }

    /**
     * Replaces any earlier handler; passing null silences both success paths.
     */
    public void setSuccessHandler(OnButtonSuccess handler) {
        mOnSuccessHandler = handler;
    }

    /**
     * Run by showSuccess, either at once or after the loading holder's exit animation ends.
     */
    public interface OnButtonSuccess {
        void onSuccess();
    }
}
