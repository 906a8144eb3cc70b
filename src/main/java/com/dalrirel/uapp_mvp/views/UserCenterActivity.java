/*
 * Shows the signed-in user's membership card: name, level icon, an arc of progress toward the next
 * level, the used amount, the monthly limit and an optional hint. UserCenterPresenter gets this
 * activity in onCreate and pushes data back through the IUserCenterView setters. Taps are
 * forwarded to presenter methods. The vip value the presenter hands over through setVip is passed
 * back when the level area is released. onPause asks the presenter for the loading state 200 ms
 * later through mHandler, and onResume and onDestroy both clear that queue.
 */
package com.dalrirel.uapp_mvp.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.numberprogressbar.ArcProgress;
import com.dalrirel.helper.UActionBar;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.uapp_mvp.iviews.IUserCenterView;
import com.dalrirel.uapp_mvp.presenters.UserCenterPresenter;
import com.dalrirel.utils.Util;

/**
 * One instance serves as the click listener for every clickable view in the card and as the view
 * the presenter updates.
 */
public class UserCenterActivity extends Activity implements View.OnClickListener,IUserCenterView{
    private LinearLayout mClubCardView;
    private View allLevelInfo;
    private TextView userName,nextLevel,topHint,usedSum,limitationSum;
    private View codeBtn,levelRule,centerLevel;
    private ImageView vipLevel,myPrivilege;
    private ArcProgress mArcProgress;
    private View mHeaderView;
    private UActionBar mUActionBar;
    private TextView mHCoinText;
    /**
     * Stays null until the presenter calls setVip; it is passed back unchanged to
     * presenter.allUserInfo when a touch on the level area ends.
     */
    private String vip;
    private ProgressBar progressBar;
    /**
     * Activities are constructed on the main thread, so this Handler posts there and the delayed
     * showLoading runs on the UI thread.
     */
    private Handler mHandler = new Handler();
    UserCenterPresenter presenter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usercenter);
        presenter = new UserCenterPresenter(this,this);
        mHeaderView = findViewById(R.id.header_view);
        initActionBar();
        mClubCardView = (LinearLayout) findViewById(R.id.clubcard_center);//俱乐部卡
        usedSum = (TextView)findViewById(R.id.vip_use_count);//已使用
        limitationSum = (TextView)findViewById(R.id.vip_next_count);//本月上限
        userName = (TextView)findViewById(R.id.clubcard_name);//用户名
        nextLevel = (TextView)findViewById(R.id.vip_level_id);//vip等级
        topHint =  (TextView)findViewById(R.id.clubcard_hint);//提示
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        allLevelInfo = findViewById(R.id.level_all);
        centerLevel = findViewById(R.id.clubcard_level_id);
        mArcProgress = (ArcProgress) findViewById(R.id.arc_progress);
        codeBtn = findViewById(R.id.clubcard_code_id);//显示二维码
        levelRule = findViewById(R.id.clubcard_level_rule);//等级规则
        vipLevel = (ImageView)findViewById(R.id.vip_level_id_top_image);//最高等级ImageView
        myPrivilege = (ImageView)findViewById(R.id.my_privilege);//VIP图标
        codeBtn.setOnClickListener(this);
        levelRule.setOnClickListener(this);
        mClubCardView.setOnClickListener(this);
        topHint.setOnClickListener(this);
        // A press tints the arc and the name with the pressed colors. Only ACTION_UP restores
        // white and opens the full level info. Other actions, such as ACTION_MOVE or
        // ACTION_CANCEL, change nothing.
        allLevelInfo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    mArcProgress.setFinishedStrokeColor(getResources().getColor(R.color.user_arc_progress_pass));
                    mArcProgress.setUnfinishedStrokeColor(getResources().getColor(R.color.user_arc_progress_unfinish_pass));
                    userName.setTextColor(getResources().getColor(R.color.user_activity_name_pass));
                }else if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                    mArcProgress.setFinishedStrokeColor(Color.WHITE);
                    mArcProgress.setUnfinishedStrokeColor(getResources().getColor(R.color.user_arc_progress_unfinish));
                    userName.setTextColor(Color.WHITE);
                    presenter.allUserInfo(vip);
                }
                // Returning true claims the gesture from ACTION_DOWN, which is what lets the
                // matching ACTION_UP reach this listener.
                return true;
            }
        });
    }
    private void initActionBar() {
        mUActionBar = new UActionBar(mHeaderView);
        mHCoinText = (TextView) mUActionBar.getViewById(R.id.caction_right_coin_count);
        mHCoinText.setVisibility(View.VISIBLE);
        mUActionBar.getViewById(R.id.caction_right_u_coin).setVisibility(View.VISIBLE);
        View setting = mUActionBar.getViewById(R.id.caction_setting);
        setting.setVisibility(View.VISIBLE);
        setting.setOnClickListener(this);
        //处理空点击事件
        mUActionBar.getHolderView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //do nothing
            }
        });
        //设置ActionBar名称
        mUActionBar.setTitle("个人中心");
        // A transparent header lets the card content show behind the action bar.
        mUActionBar.getHolderView().setBackgroundColor(Color.TRANSPARENT);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The loading state that onPause scheduled is dropped if it has not been applied yet, and
        // the data is reloaded on every resume, which replaces it if it has.
        mHandler.removeCallbacksAndMessages(null);
        presenter.setAllUserInfo();
    }

    @Override
    public void onClick(View view) {
        // Each clickable view id maps to one presenter action, so a new clickable view needs both
        // a listener and a case here.
        switch (view.getId()){
            case R.id.clubcard_center:
                presenter.userCenter();
                break;
            case R.id.clubcard_level_rule:
                presenter.levelRule();//VIP等级规则
                break;
            case R.id.clubcard_hint:
                presenter.downLevel();//降级规则
                break;
            case R.id.clubcard_code_id:
                presenter.uCode();//打开二维码
                break;
            case R.id.caction_setting:
                presenter.setting();
            default:
                break;
        }
    }

    @Override
    public void setUserName(String userName) {
        this.userName.setText(userName);
    }

    @Override
    public void setlevelImg(Drawable drawable) {
        myPrivilege.setImageDrawable(drawable);
    }

    @Override
    public void setArcProgress(int progress) {
        mArcProgress.setProgress(progress);
    }

    @Override
    public void setConsume(String consume) {
        usedSum.setText(consume);
    }

    @Override
    public void setCoinText(String count) {
        mHCoinText.setText(Dalrirel.getUserInfo().getCoin()+"");
    }

    @Override
    public void setNextLevelText(String nextLevelText) {
        nextLevel.setText(nextLevelText);
    }

    @Override
    public void isHighestLevel(boolean isHighestLevel) {
        // Only a true value changes anything: it hides the top-level image. False leaves the
        // current visibility as it is.
        if(isHighestLevel){
            vipLevel.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void setLimitationSumText(String limitation) {
        limitationSum.setText(limitation);
    }

    @Override
    public void setVip(String vip) {
        this.vip = vip;
    }

    @Override
    public void setMaxArcProgress(int max) {
        mArcProgress.setMax(max);
    }

    @Override
    public void isShowTopHint(boolean show) {
        if(show){
            topHint.setVisibility(View.VISIBLE);
        }else{
            topHint.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTopHint(String hintText) {
        topHint.setText(hintText);
    }

    @Override
    public int getArcProgress() {
        return mArcProgress.getProgress();
    }

    @Override
    public void isLoading(boolean loading) {
        // True hides the spinner and shows the card, level and level-info views. False shows the
        // spinner and makes those views INVISIBLE.
        if(loading){
            progressBar.setVisibility(View.GONE);
            mClubCardView.setVisibility(View.VISIBLE);
            centerLevel.setVisibility(View.VISIBLE);
            allLevelInfo.setVisibility(View.VISIBLE);
        }else{
            progressBar.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps each view's space in the layout, so the page does
            // not shift when the content comes back.
            mClubCardView.setVisibility(View.INVISIBLE);
            centerLevel.setVisibility(View.INVISIBLE);
            allLevelInfo.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The presenter's showLoading is posted 200 ms later instead of being called now. If the
        // activity resumes within that window, onResume removes the runnable before it runs.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                presenter.showLoading();
            }
        }, 200);
    }

    @Override
    protected void onDestroy() {
        // Pending runnables are dropped before teardown so the delayed showLoading cannot reach
        // the presenter after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Util's finishActivity decides the return value, and so whether the back key counts as
        // handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return Util.getInstance().finishActivity(this);
        }
        return super.onKeyDown(keyCode, event);
    }
}
