/*
 * Drives the user center screen. setAllUserInfo fetches the pay_user data, parses it with Gson and
 * pushes the coin balance, level badge, upgrade amount, spending and user name into the
 * IUserCenterView, then animates the level arc. For every level it also asks the sessions service
 * for the server time and shows a month-end warning when next month's level will be lower. The arc
 * animation runs on a Timer that posts each step back to the UI thread, so the context passed in
 * must be an Activity. The remaining public methods only start other screens from that context.
 */
package com.dalrirel.uapp_mvp.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.DownLevelActivity;
import com.dalrirel.uapp.LevelRuleActivity;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.SettingsActivity;
import com.dalrirel.uapp.model.AccountsModel;
import com.dalrirel.uapp.model.SessionsModel;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.uapp_mvp.iviews.IUserCenterView;
import com.dalrirel.uapp_mvp.models.ComingLevelBean;
import com.dalrirel.uapp_mvp.models.LevelBean;
import com.dalrirel.uapp_mvp.models.NextLevelBean;
import com.dalrirel.uapp_mvp.models.UserCenterBean;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;
import com.dalrirel.view.BigImage;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户个人中心页的控制器
 */
public class UserCenterPresenter {
    // 二维码
    public static final String VIPERWEIMA = "viperweima";
    /**
     * Serves both as the arc's maximum and as the full progress shown at the top level; the
     * percentage computed for lower levels also assumes a scale of 100.
     */
    private int MAX_PROGRESS = 100;
    /**
     * Used for drawable lookups and for starting screens, and cast to Activity in setMyProgress to
     * reach the UI thread.
     */
    private Context context;
    // 用户个人中心页的View层接口
    private IUserCenterView iView;

    /**
     * 用户个人中心页的控制器的构造函数
     * @param context
     * @param iView
     */
    public UserCenterPresenter(Context context, IUserCenterView iView) {
        this.context = context;
        this.iView = iView;
    }

    /**
     * 设置所有用户信息。
     */
    public void setAllUserInfo() {
        // 获取用户个人中心信息数据
        AccountsModel.getUserCenterData(new UtilVolley.JsonResponse() {
            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {

                Log.d("UserCenterActivity", response.toString());
                iView.isLoading(true);
                try {

                    // Only the pay_user object is read. Its balance arrives as a string and is
                    // parsed to an int into Dalrirel's user info, and the coin text is then read
                    // back from there. A missing key throws JSONException, which is caught below,
                    // so every later view update is skipped.
                    JSONObject jsonObject = response.getJSONObject("pay_user");
                    // Json解析
                    Gson gson = new Gson();
                    // 获取到UserCenterBean（包括等级、金额等）
                    UserCenterBean userCenterBean = gson.fromJson(jsonObject.toString(), new TypeToken<UserCenterBean>() {
                    }.getType());
                    // 设置用户信息
                    Dalrirel.setUserCoin(Integer.parseInt(userCenterBean.getBalance()));
                    // 设置币值
                    iView.setCoinText(Dalrirel.getUserInfo().getCoin() + "");
                    // 已消费
                    int sum = userCenterBean.getSum();
                    // 下月预计
                    int comingSum = userCenterBean.getComing_sum();
                    Log.d("UserCenterPrester.", comingSum + "");

                    // 当前级别
                    LevelBean level = userCenterBean.getLevel();
                    // The current level's threshold is the base for both the progress inside the
                    // level and the amount needed to keep the level.
                    int levelLimitation = level.getLimitation();
                    Log.d("UserCenterPrester/", levelLimitation + "");
                    // The amount still needed to keep the current level is threshold minus next
                    // month's projected sum: 1000 - 700 gives 300. The same value is passed to
                    // showTopHint in both branches.
                    Log.d("UsercenterPrester..",getLimitation(levelLimitation, comingSum) + "");

                    // 下阶级别
                    ComingLevelBean comingLevel = userCenterBean.getComint_level();
                    // 下一级名称
                    String comingLevelName = comingLevel.getName();

                    // 当前级别名称
                    String vipLevel = level.getName();
                    // 如果当前为5级
                    // 设置vip等级
                    iView.setVip(vipLevel);
                    // Level names are compared as strings. "5" is treated as the top level, so
                    // next_level is not read and the arc is filled completely.
                    if (vipLevel.equals("5")) {
                        iView.setlevelImg(context.getResources().getDrawable(R.drawable.level_5_3x));
                        iView.setNextLevelText("您已经达到");
                        // 设置最高等级
                        iView.isHighestLevel(true);
                        iView.setLimitationSumText("最高级");

                        // 顶部悬浮框提示
                        showTopHint(getLimitation(levelLimitation, comingSum), comingLevelName, vipLevel);
                        // 设置进度条
                        iView.setMaxArcProgress(MAX_PROGRESS);
                        // 设置进度
                        setMyProgress(MAX_PROGRESS);
                    }
                    // 如果当前不为5级
                    else {
                        // 下一级
                        NextLevelBean nextLevel = userCenterBean.getNext_level();

                        // 下一级的等级限制信息
                        int limitation = nextLevel.getLimitation();
                        // 下一级名称
                        String nextLevelName = nextLevel.getName();

                        // 消费与当前级别的差
                        int consumeLimit = getLimitation(sum, levelLimitation);
                        // 下一级别与当前级别的差
                        int nextLimit = getLimitation(limitation, levelLimitation);
                        // 顶部悬浮框提示
                        showTopHint(getLimitation(levelLimitation, comingSum), comingLevelName, vipLevel);
                        // A level name other than "0" to "4" matches no branch, so it sets no
                        // badge or texts, but the arc below is still updated.
                        if (vipLevel.equals("1")) {
                            iView.setlevelImg(context.getResources().getDrawable(R.drawable.level_1_3x));
                            iView.setNextLevelText("升级为Lv" + nextLevelName + "还需");
                            // 设置升级所需金额
                            iView.setLimitationSumText("￥" + getLimitation(limitation, sum) + "");
                        } else if (vipLevel.equals("2")) {
                            iView.setlevelImg(context.getResources().getDrawable(R.drawable.level_2_3x));
                            iView.setNextLevelText("升级为Lv" + nextLevelName + "还需");
                            iView.setLimitationSumText("￥" + getLimitation(limitation, sum) + "");
                        } else if (vipLevel.equals("3")) {
                            iView.setlevelImg(context.getResources().getDrawable(R.drawable.level_3_3x));
                            iView.setNextLevelText("升级为Lv" + nextLevelName + "还需");
                            iView.setLimitationSumText("￥" + getLimitation(limitation, sum) + "");
                        } else if (vipLevel.equals("4")) {
                            iView.setlevelImg(context.getResources().getDrawable(R.drawable.level_4_3x));
                            iView.setNextLevelText("升级为Lv" + nextLevelName + "还需");
                            iView.setLimitationSumText("￥" + getLimitation(limitation, sum) + "");
                        } else if (vipLevel.equals("0")) {
                            iView.setlevelImg(context.getResources().getDrawable(R.drawable.level_0_3x));
                            // Level 0 is worded as not yet activated instead of as an upgrade, but
                            // its amount uses the same next-level formula.
                            iView.setNextLevelText("激活等级还需");
                            iView.setLimitationSumText("￥" + getLimitation(limitation, sum) + "");
                        }
                        // 设置目前进度数据
                        iView.setMaxArcProgress(MAX_PROGRESS);
                        // A zero gap between the two thresholds would divide by zero, so the arc
                        // is left at 0.
                        if (nextLimit == 0) {
                            setMyProgress(0);
                        } else {
                            // consumeLimit is spending above the current threshold and nextLimit
                            // is the gap to the next one. With thresholds 1000 and 3000 and
                            // spending 1600, this gives 600 / 2000 = 30 percent. Spending below
                            // the current threshold gives a negative value, and the animation then
                            // stops at once.
                            setMyProgress((int) (((float) consumeLimit / nextLimit) * 100));
                        }
                    }

                    // Runs for every level, so the spent amount is always shown once parsing
                    // succeeds.
                    iView.setConsume("￥" + sum + "");
                    // The name comes from the shared Dalrirel user info, not from this response.
                    iView.setUserName(Util.mSubString(Dalrirel.getUserInfo().getUserName(), 12));
                } catch (JSONException e) {
                    // A JSON failure only prints the stack trace; the view keeps whatever was set
                    // before the failing step.
                    e.printStackTrace();
                }

            }

            // Network errors are ignored, so the view receives no isLoading call when the request
            // fails.
            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * 加载中
     */
    public void showLoading() {
        // Passes false here, while setAllUserInfo passes true once data has arrived.
        iView.isLoading(false);
    }

    /**
     * 顶部悬浮框提示
     * @param count 保持当前等级还需消费的金额
     * @param comingLevelName 要降低的级别的名称
     * @param levelName 现在的级别的名称
     */
    private void showTopHint(int count, String comingLevelName, String levelName) {
        // Passes straight through to setHint, where count is shown as the amount needed to keep
        // the current level.
        setHint(count, comingLevelName, levelName);
    }

    /**
     * 等级变动的提示
     * @param count
     * @param comingLevelName
     * @param levelName
     */
    private void setHint(final int count, final String comingLevelName, final String levelName) {


        // 获取Session信息数据
        SessionsModel.getSessions(new UtilVolley.JsonResponse() {
            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {

                try {
                    // The month-end window follows the server's current_time, so the device clock
                    // plays no part.
                    String currentTime = response.getString("current_time");
                    Calendar calendar = Util.parseDate(currentTime);
                    // Calendar.MONTH is zero-based, hence the +1 before asking
                    // Util.getMonthLastDay for that month's last day.
                    int month = calendar.get(Calendar.MONTH) + 1;
                    int year = calendar.get(Calendar.YEAR);
                    int day = calendar.get(Calendar.DATE);
                    int lastDay = Util.getMonthLastDay(year, month);
                    // The hint can appear only from the 20th to the month's last day, so on the
                    // 25th of a 30-day month it may show and on the 19th it is hidden. Both level
                    // names are read with Integer.parseInt, so they must be numeric strings.
                    if (day >= 20 && day <= lastDay) {
                        // 如果新级别数比当前级别低。
                        if (Integer.parseInt(comingLevelName) < Integer.parseInt(levelName)) {
                            // 顶部悬浮框显示
                            iView.isShowTopHint(true);

                            // 将降为0级，即休眠
                            if (comingLevelName.equals("0")) {
                                // A drop to level 0 is worded as going dormant; a drop to any
                                // other level names the new level number.
                                Log.d("降级提醒", "" + year);
                                iView.setTopHint("您的等级将于下月1日休眠，消费 ¥" + count + "可保持当前等级");
                            } else {

                                iView.setTopHint("您的等级将于下月1日降为Lv" + comingLevelName + "，再消费 ￥" + count + "可保持当前等级");
                            }
                        } else {
                            // 顶部悬浮框消失
                            iView.isShowTopHint(false);
                            Log.d("降级提醒LLL",  "gone    year:" + year + "month::" + month);
                        }

                    }else {
                        // 顶部悬浮框消失
                        iView.isShowTopHint(false);
                        // Every path that does not show the hint hides it, so a hint shown by an
                        // earlier call is cleared.
                        Log.d("降级提醒LLL",  "gone    year:" + year + "month::" + month);
                    }

                } catch (JSONException e) {
                    // On a JSON failure the hint stays in its previous state.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {

            }

        });
    }

    /**
     * 获取限制
     * @param limitation
     * @param sum
     * @return
     */
    public static int getLimitation(int limitation, int sum) {
        // Plain subtraction of the second argument from the first. Callers use it for every gap
        // between thresholds and sums, and the result may be negative.
        return limitation - sum;
    }

    /**
     * 设置个人进度
     * @param progress
     */
    private void setMyProgress(final int progress) {
        // The daemon Timer never keeps the process alive. The arc is reset to 0 on every call
        // before animating.
        final Timer timer = new Timer(true);
        iView.setArcProgress(0);
        if (progress != 0) {
            // Every 10 ms the arc grows by one step on the UI thread, so reaching 30 takes about
            // 300 ms. With a target of 0 no timer is scheduled and the arc stays at 0.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The view's current value is read back on each tick, so the timer
                            // stops as soon as the arc is at or above the target.
                            if (iView.getArcProgress() < progress) {
                                iView.setArcProgress((iView.getArcProgress() + 1));
                            } else {
                                // Cancelling from inside the task stops all further runs of this
                                // timer.
                                timer.cancel();
                            }
                        }
                    });
                }
            }, 0, 10);
        }
    }

    /**
     * 二维码
     */
    public void uCode() {
        Intent intent = new Intent(context, BigImage.class);
        // The QR screen is opened with the VIPERWEIMA key and an empty value.
        intent.putExtra(VIPERWEIMA, "");
        context.startActivity(intent);
    }

    /**
     * 等级规则
     */
    public void levelRule(){
        Intent intent = new Intent(context, LevelRuleActivity.class);
        // The rule extra selects what LevelRuleActivity shows; userCenter sends the same "level"
        // value.
        intent.putExtra("rule", "level");
        context.startActivity(intent);
    }

    /**
     * 降级规则
     */
    public void downLevel(){
        context.startActivity(new Intent(context, DownLevelActivity.class));
    }

    /**
     * 进入设置
     */
    public void setting(){
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    /**
     * 从用户中心进入等级规则
     */
    public void userCenter(){
        Intent intent = new Intent(context, LevelRuleActivity.class);
        intent.putExtra("rule", "level");
        context.startActivity(intent);
    }

    /**
     * 所有用户信息
     */
    public void allUserInfo(String vip) {
        Intent intent = new Intent(context, LevelRuleActivity.class);
        // all_top is sent together with the caller's vip level under the viplevel key.
        intent.putExtra("rule", "all_top");
        intent.putExtra("viplevel", vip);
        context.startActivity(intent);
    }
}
