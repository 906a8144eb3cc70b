/*
 * Hosts the login flow as fragments swapped inside one container, with a shared UActionBar whose
 * title fragments can change through the ActionBarOperation methods. On creation, handleRedirect
 * reads the requested page from the intent and always shows a LoginFragment first. For the verify
 * or bind page, it then pushes that fragment on top with the intent's parameter bundle. changePage
 * does every swap and tracks the current fragment and the back stack. The back key and backToTop
 * unwind that stack and hide the bar's buttons to match.
 */
package com.dalrirel.uapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.dalrirel.helper.UActionBar;
import com.dalrirel.myinterface.ActionBarOperation;
import com.dalrirel.ui.fragment.BindFragment;
import com.dalrirel.ui.fragment.LoginFragment;
import com.dalrirel.ui.fragment.VerifyFragment;
import com.dalrirel.utils.Log;

/**
 * 用于登陆相关页面的容器，用于控制页面跳转
 */
public class LoginHolderActivity extends Activity implements View.OnClickListener, ActionBarOperation {

    private final static String TAG = "LoingHolderActivity";
    /**
     * This is the last fragment placed by the replace or detach branch of changePage. The
     * hide/show branch does not update it.
     */
    private Fragment mCurrentFragment;
    public static final int PAGE_LOGIN_PAGE = 0;
    public static final int PAGE_VERIFY_PAGE = 1;
    public static final int PAGE_BIND_PAGE = 2;
    /**
     * These are the intent extra keys read by handleRedirect: an int page constant, and a Bundle
     * passed on as fragment arguments.
     */
    public static final String ARG_PAGE = "arg_change_page";
    public static final String ARG_PAGE_PARAMS = "arg_page_params";
    private RelativeLayout mContainer;
    private UActionBar mUActionBar;
    private FragmentTransaction mFTransaction;
    private FragmentManager mFManager;
    private final String TAG_REGISTER = "register";


    @SuppressLint("CommitTransaction")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or the window rejects the
        // request.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_login_holder);
        mUActionBar = new UActionBar(findViewById(R.id.header));
        mUActionBar.setTitle("登录");
        mUActionBar.hideBackground();
        mContainer = (RelativeLayout) findViewById(R.id.loginholder_container);
        mFManager = getFragmentManager();
        mFTransaction = getFragmentManager().beginTransaction();
        handleRedirect(getIntent());
        registerForContextMenu(mUActionBar.getView(UActionBar.TITLE));
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public UActionBar getUActionBar() {
        return mUActionBar;
    }

    @Override
    public void setTitle(String title) {
        mUActionBar.setTitle(title);
    }

    /**
     * 页面跳转，默认会进行页面缓存即第二次跳转的时候还是保留在堆栈中的Fragment
     *
     * @param fragment 页面对象
     * @param needBack 是否保存至页面的返回堆栈中
     * @param isBack   是否是返回操作
     * @param needAnim 是否需要添加动画
     */
    public void changePage(Fragment fragment, boolean needBack, boolean isBack, boolean needAnim) {
        Log.d(TAG, " changePage " + fragment);
        if (mFTransaction == null || mFManager == null) Log.e(TAG, " mFTransaction or mFManager is null");
        // Asking for the fragment that is already current does nothing, so repeated requests do
        // not stack duplicate entries.
        if (mCurrentFragment != null && mCurrentFragment.equals(fragment)) {
            Log.w(TAG, " 当前页面 ");
            return;
        }
        // A fresh transaction is begun on every call, because a committed transaction cannot be
        // reused.
        mFTransaction = mFManager.beginTransaction();
        if (needAnim) {
            // 默认的动画
            mFTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left,
                    R.animator.slide_in_left, R.animator.slide_out_right);
        }
        // An already added fragment is only hidden and shown. No back-stack entry is added, and
        // the bar buttons and mCurrentFragment stay as they were.
        if (fragment.isAdded()) {
            //  代表已经使用过跟页面
            Log.d(TAG, "已经在堆栈中，显示");
            mFTransaction.hide(mCurrentFragment).show(fragment);
            mFTransaction.commit();
        } else {
            //  返回操作时移除页面，否则替换当前页面
            if (isBack) {
                mFTransaction.detach(fragment);
            } else {
                mFTransaction.replace(R.id.loginholder_container, fragment);
            }
            // 默认会进入返回监听，监听返回键,并放入返回堆栈中
            if (needBack) mFTransaction.addToBackStack(mFManager.getBackStackEntryCount() + "");
            mFTransaction.commit();
            mUActionBar.hideBtns();
            // commit only schedules the transaction, so the count read here and below may not yet
            // include this entry.
            Log.d(TAG, " fragment Stack count " + mFManager.getBackStackEntryCount());
            // 大于首页
            if (mFManager.getBackStackEntryCount() > 0) {
                Log.d(TAG, " show back ");
                mUActionBar.show(UActionBar.BACK);
            }
            mCurrentFragment = fragment;
        }
    }

    public void changePage(Fragment fragment) {
        changePage(fragment, true, false, true);
    }

    public void changePage(Fragment fragment, boolean needAnim) {
        changePage(fragment, true, false, needAnim);
    }

    /**
     * 返回到返回堆栈中的首个页面
     */
    public void backToTop() {
        Log.d(TAG, " backTo Top");
        mUActionBar.hideBtns();
        mFTransaction = mFManager.beginTransaction();
        mFTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left,
                R.animator.slide_in_left, R.animator.slide_out_right);
        // popBackStack with flags 0 pops every entry above the one with id 0. That first entry,
        // normally the login page, stays on screen.
        mFManager.popBackStack(0, 0);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, " Back " + mFManager.getBackStackEntryCount());
        // The default handling pops one back-stack entry, or finishes the activity when there is
        // none. The checks after it set the bar for what remains.
        super.onBackPressed();
        if (mFManager.getBackStackEntryCount() == 0) {
            finish();
        } else if (mFManager.getBackStackEntryCount() <= 1)
            mUActionBar.hideBtns();

    }

    /**
     * 处理重定向
     */
    private void handleRedirect(Intent intent) {
        int targetPage = intent.getIntExtra(ARG_PAGE, PAGE_LOGIN_PAGE);
        Bundle bundle = intent.getBundleExtra(ARG_PAGE_PARAMS);
        // 首页需要先放上去
        Fragment loginFrag = new LoginFragment();
        // The bundle goes to the login fragment only when it is the target. Otherwise it is handed
        // to the target fragment below.
        if (targetPage == PAGE_LOGIN_PAGE) {
            loginFrag.setArguments(bundle);
        }
        // This call goes through the two-argument overload, so the login page is also pushed on
        // the back stack, just without animation.
        changePage(loginFrag, false);
        Fragment frag = null;
        switch (targetPage) {
            case PAGE_VERIFY_PAGE:
                frag = new VerifyFragment();
                break;
            case PAGE_BIND_PAGE:
                frag = new BindFragment();
                break;
            // PAGE_LOGIN_PAGE and any unknown value both end here, leaving the login fragment as
            // the only page.
            default:
                Log.e(TAG, " Error,page not found" + targetPage);
                return;
        }
        frag.setArguments(bundle);
        changePage(frag, true);
    }


}
