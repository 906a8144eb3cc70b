/*
 * Shows two kinds of popup over a parent view and acts on what the user does in them. showShare
 * builds a bottom share sheet, stores the tapped row in the static mSelectedItem, and after the
 * dismiss fade-back launches the matching share activity with the share data as extras.
 * triggerShareComplete reports a finished share to SensorPipline and shows a reward, limit or
 * plain alert depending on the response. showExchange opens a BottomPopup. When its data load
 * returns type 1 on a BLE-capable device, it binds the beacon service, whose scan result refreshes
 * the popup, and dismissing the popup unbinds it. Static fields hold the live popup of each kind
 * and the single service connection, so a call made while its popup is still showing returns
 * early.
 */
package com.dalrirel.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalrirel.adapter.ShareListAdapter;
import com.dalrirel.adapter.item.ShareItem;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.ShareResponseActivity;
import com.dalrirel.uapp.WXShareActivity;
import com.dalrirel.uapp_contexhub_lib.CompletionHandler;
import com.dalrirel.uapp_contexhub_lib.Event;
import com.dalrirel.uapp_contexhub_lib.EventDao;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.uapp_contexhub_lib.SensorPipline;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;
import com.dalrirel.view.AlertActivity;
import com.dalrirel.view.BottomPopup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupHelper {

    /**
     * Share sheet currently or last shown. showShare checks it so that a call made while it is
     * showing builds nothing new.
     */
    private static PopupWindow popup = null;
    /**
     * Exchange popup currently or last shown. Besides the early-return check, the beacon scan
     * callback reloads it and hides its loading state.
     */
    private static BottomPopup popupWin = null;
    private static final String TAG = "PopupHelper";

    /**
     * Intent extra keys that the dismiss handler of showShare puts on the share activity intent.
     */
    public static final String P_TITLE = "title";
    public static final String P_DESCRIPTION = "description";
    public static final String P_IMAGE_PATH = "image_path";
    public static final String P_URL = "url";
    public static final String P_STORE_ID = "store_id";
    public static final String P_TAKS_ID = "task_id";
    /**
     * True when fromPage is F_DETAIL, false when it is F_HOME, and left out for any other
     * fromPage.
     */
    public static final String P_NEED_EVENT = "need_trigger_event";
    /**
     * fromPage values that showShare recognises when deciding P_NEED_EVENT.
     */
    public final  static  String F_DETAIL = "details";
    public final  static  String F_HOME  = "home";

    /**
     * Set by a row tap and read only after the dismiss animation ends. It is cleared there, so a
     * later dismiss by outside touch or back launches nothing.
     */
    private static ShareItem  mSelectedItem = null;
    /**
     * Connection created in showExchange's load callback. It is reset to null after unbinding,
     * either in the scan callback or on dismiss, so the later path finds nothing to unbind.
     */
    private static  ServiceConnection  mServiceConnection = null;
    /**
     * Binder from onServiceConnected, used to register the scan-done callback on the beacon
     * service.
     */
    static EstimoteHomeBeaconService.BeaconBinder   mBinder = null;

    /**
     * Used both as the SharedPreferences file name and as the boolean key inside it that records
     * the Bluetooth prompt was already shown.
     */
    public final static String preference  = "Popup_has_tips";

    /**
     * Platform names that the dismiss handler compares with ShareItem.getPlatformName to pick the
     * share activity and share type.
     */
    public final static String WEIXIN = "微信";
    public final static String WEIXIN_PENG_YOU_QUAN = "微信朋友圈";
    public final static String WEIBO= "weibo";

    /**
     * Shows the share sheet at the bottom of parent and dims parent. isReachedLimit picks the
     * tips. When false, a non-empty shareCode shows the code plus a tip containing label, and a
     * null or empty code hides both views. When true, the code is hidden, the spacer view is shown
     * and the tip states inviteeCount. title, content, image and the event fields only travel as
     * extras to the share activity.
     */
    public static void showShare(
            boolean isReachedLimit,
            int inviteeCount,
            final Context context,
            String shareCode,
            final String title,
            final String content,
            final String image,
            final View parent,
            final String eventUrl,
            final String eventStoreId,
            final String eventTaskId,
            final String label,
            final String fromPage) {
        Log.d(TAG, "showShare taskId " + eventTaskId);
        if (popup != null && popup.isShowing()) {
            Log.d(TAG, "分享弹出框不能重复显示");
            return;
        }
        popup = new PopupWindow(context);
        View   view = LayoutInflater.from(context).inflate(R.layout.popup_share_view, null);
        TextView  shareTips = (TextView)view.findViewById(R.id.popup_share_tips);
        ListView  shareList = (ListView)view.findViewById(R.id.popup_share_list);
        TextView  shareCodeTV = (TextView)view.findViewById(R.id.popup_share_code);
        View temp_distance  = view.findViewById(R.id.popup_share_temp_distance);

        if(!isReachedLimit) {
            if (shareCode != null && !shareCode.isEmpty()) {
                shareCodeTV.setText("我的邀请码:" + shareCode);
                shareTips.setText("邀请好友下载APP，注册输入邀请码，立即赚" + label + "U。");
            } else {
                shareTips.setVisibility(View.GONE);
                shareCodeTV.setVisibility(View.GONE);
            }
        } else {
            shareCodeTV.setVisibility(View.GONE);
            temp_distance.setVisibility(View.VISIBLE);
            /**
             * 已成功邀请3位好友加入，已领取的U元奖励达到本月限额。下月1日起邀请好友将会继续获得U元奖励。
             */
            shareTips.setText("已成功邀请" + inviteeCount +"位好友加入，已领取的U元奖励达到本月限额。下月1日起邀请好友将会继续获得U元奖励。");
        }

        // Only two rows are offered, WEIXIN and WEIBO. Each row's platform name is what the
        // dismiss handler matches on.
        final ArrayList<ShareItem> listData = new ArrayList<ShareItem>();
        listData.add(new ShareItem(R.drawable.share_to_wechat_friend_logo, context.getResources().getString(R.string.share_wechat_friend), PopupHelper.WEIXIN));
        listData.add(new ShareItem(R.drawable.share_to_sinawebo_logo, context.getResources().getString(R.string.share_sina), PopupHelper.WEIBO));
        final ShareListAdapter listAdapter = new ShareListAdapter(context, listData);
        shareList.setAdapter(listAdapter);

        shareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only records the choice. The activity launch waits for the dismiss listener and
                // the end of the parent's fade-back animation.
                PopupHelper.mSelectedItem = listData.get(position);
                popup.dismiss();
            }
        });


        popup.setContentView(view);
        popup.setAnimationStyle(R.style.AnimBottom);

        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // 设置PopupWindow可获得焦点
        popup.setFocusable(true);
        // 设置PopupWindow是否能响应外部点击事件
        popup.setOutsideTouchable(true);
        shareList.measure(0, 0);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // The sheet is shown first, then parent plays the dimming animation, and the dismiss
        // listener plays the reverse one.
        popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        parent.startAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha_1_0_5));

        // Runs on every kind of dismiss (row tap, outside touch, back). The selection is acted on
        // only in onAnimationEnd, so parent is restored before the next activity starts.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            //在dismiss中恢复透明度
            public void onDismiss(){
                Animation downAnim = AnimationUtils.loadAnimation(context, R.anim.alpha_0_5_1);
                downAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // Null when the sheet closed without a row tap. With a null fromPage, no
                        // activity starts but the selection is still cleared below.
                        if(PopupHelper.mSelectedItem != null) {
                            if (fromPage != null) {
                                Intent intent = new Intent();
                                intent.putExtra(PopupHelper.P_TITLE, title);
                                intent.putExtra(PopupHelper.P_DESCRIPTION, content);
                                intent.putExtra(PopupHelper.P_IMAGE_PATH, image);
                                intent.putExtra(PopupHelper.P_URL, eventUrl);
                                intent.putExtra(PopupHelper.P_STORE_ID, eventStoreId);
                                intent.putExtra(PopupHelper.P_TAKS_ID, eventTaskId);
                                if (fromPage != null) {
                                    Log.d(TAG, " image " + image + " content " + content);
                                    // For example, fromPage "details" puts
                                    // need_trigger_event=true, "home" puts false, and anything
                                    // else leaves the extra unset.
                                    if (fromPage.equals(F_DETAIL))
                                        intent.putExtra(P_NEED_EVENT, true);
                                    else if (fromPage.equals(F_HOME))
                                        intent.putExtra(P_NEED_EVENT, false);
                                }
                                // WEIBO goes to ShareResponseActivity. WEIXIN and
                                // WEIXIN_PENG_YOU_QUAN both go to WXShareActivity, with
                                // P_SHARE_TYPE set to that constant so it can tell them apart.
                                if (PopupHelper.mSelectedItem.getPlatformName() == PopupHelper.WEIBO) {

                                    intent.setClass(context, ShareResponseActivity.class);
                                } else if (PopupHelper.mSelectedItem.getPlatformName() == PopupHelper.WEIXIN) {
                                    intent.putExtra(WXShareActivity.P_SHARE_TYPE, PopupHelper.WEIXIN);
                                    intent.setClass(context, WXShareActivity.class);

                                } else if (PopupHelper.mSelectedItem.getPlatformName() == PopupHelper.WEIXIN_PENG_YOU_QUAN) {
                                    intent.putExtra(WXShareActivity.P_SHARE_TYPE, PopupHelper.WEIXIN_PENG_YOU_QUAN);
                                    intent.setClass(context, WXShareActivity.class);
                                }
                                context.startActivity(intent);
                            }
                            mSelectedItem = null;
                        }
                    }
                });
                parent.startAnimation(downAnim);

            }
        });

    }

    /**
     * Callback shape for handing back the payloads array of a share response.
     */
    public interface onShareCompleted {
        public void onComplete(JSONArray payloads);
    }

    /**
     * Sends a link_share event carrying url, taskId, storeId and Dalrirel.getUserId() through
     * SensorPipline, then shows a message based on the response. A null or empty taskId only logs
     * a warning and sends nothing. onFailed does nothing, so a failed send shows no message.
     */
    public static void triggerShareComplete(final Context context, final String url, final  String storeId, final String taskId) {

        if(taskId != null && !taskId.isEmpty()) {
            EventDao eventDao = EventDao.createLinkEvent("link_share", url, "link_share", taskId, storeId, Dalrirel.getUserId());
            Event event = new Event(eventDao);
            SensorPipline.instance.triggerEvent(event, new CompletionHandler() {
                @Override
                public void onSuccess(JSONObject response, JSONArray jsonArray) {
                    try {
                        // With no error and a non-empty payloads array, the first payload's status
                        // decides. "success" shows every payload via TaskShower, "reached_limit"
                        // shows the limit alert, and other statuses show nothing. An error or
                        // missing or empty payloads falls to the plain success alert.
                        if (response.isNull("error") && !response.isNull("payloads") && response.getJSONArray("payloads").length() > 0) {
                            if (!response.isNull("payloads") && response.getJSONArray("payloads").length() > 0) {
                                // 获得U提醒
                                JSONObject rewardObject = response.getJSONArray("payloads").getJSONObject(0);

                                if(rewardObject.getString("status").equals("success")) {
                                    Log.d(TAG, " 分享成功获得U元提示");
                                    TaskShower.showTaskMessages(context, response.getJSONArray("payloads"), true);
                                } else if(rewardObject.getString("status").equals("reached_limit")) {
                                    /**
                                     * 感谢你的分享但无U元可得
                                     */
                                    AlertActivity.showAlert(context, "您获得的U元已达上限");
                                }
                            }
                        } else {
                            AlertActivity.showAlert(context, "分享成功");
                        }
                    } catch (Exception e)  {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String error) {

                }
            });
        } else {
            Log.w(TAG, "taskId is empty :" + taskId + " not trigger share event");
        }

    }




    /**
     * Shows a BottomPopup centred on parentView and loads it from userId, title, json and type.
     * Returns early while a previous one is showing. storeId is used only as the store extra for
     * the beacon service.
     */
    public  static  void showExchange(final Context context,
                                      final View parentView,
                                      int type,
                                      final int userId,
                                      String title,
                                      JSONObject json,
                                      final String storeId) {
        if( popupWin != null && popupWin.isShowing() ) {
            Log.w(TAG, "弹出框不能重复显示");
            return;
        }
        popupWin = new BottomPopup(context) ;
        // On dismiss, parent plays root_out and any recorded beacon connection is unbound.
        // Exceptions from unbindService are printed, not thrown.
        popupWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                parentView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.root_out));
                try {
                    Log.d(TAG, " 尝试关闭服务");
                    if(mServiceConnection != null) {
                        BaseApplication.getContext().unbindService(mServiceConnection);
                        mServiceConnection = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        final Animation popupInParentAnim_1 = AnimationUtils.loadAnimation(context, R.anim.root_in);
        final Animation popupInParentAnim_2 = AnimationUtils.loadAnimation(context, R.anim.root_in2);

        // Chains the two opening animations: when root_in ends, root_in2 starts on the same parent
        // view.
        popupInParentAnim_1.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                parentView.startAnimation(popupInParentAnim_2);
            }
        });
        // Response type 1 on a device that supports BLE starts the beacon flow. Any other type
        // just hides the sign-in loading. onDataLoadError is empty, so hideWinLoadin is not called
        // on that path.
        popupWin.loadData(userId, title, json, type, new BottomPopup.onDataLoadSuccess() {
            @Override
            public void onDataLoadSuccess(int responseType) {
                Log.d(TAG, " onDataLoadSuccess " + responseType);
                Log.d(TAG, " isSupportBle " + Util.isSupportBle(context));
                if(responseType == 1 && Util.isSupportBle(context)) {
                    // Once connected, registers a scan callback on the binder. A non-empty
                    // payloads result reloads the popup and shows the payloads via TaskShower.
                    // Unless an exception is thrown, loading is hidden and the service unbound
                    // either way.
                    mServiceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            Log.d(TAG, " Service disconnected ");
                        }

                        @Override
                        public void onServiceConnected(ComponentName name, final IBinder service) {
                            Log.d(TAG, " onServiceConnected");
                            mBinder = (EstimoteHomeBeaconService.BeaconBinder) service;
                            mBinder.setCallback(
                                    new EstimoteHomeBeaconService.IOnBeaconScanDone() {
                                        @Override
                                        public void onScanDone(JSONObject response) {
                                            Log.d(TAG, " onSignInSuccess ");
                                            try {
                                                if (response != null && !response.isNull("payloads") && response.getJSONArray("payloads").length() > 0) {
                                                    popupWin.loadData(userId, title, json, type);

                                                    TaskShower.showTaskMessages(BaseApplication.getContext(), response.getJSONArray("payloads"), true);
                                                    hideWinLoadin(context, popupWin);
                                                } else {
                                                    // 如果没有E币提示
                                                    hideWinLoadin(context, popupWin);
                                                }

                                                if (mServiceConnection != null) {
                                                    BaseApplication.getContext().unbindService(mServiceConnection);
                                                    mServiceConnection = null;
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                            );
                        }
                    };
                    // With Bluetooth off, the prompt appears only the first time, and saveHasTip
                    // records that before the dialog shows. Later calls with Bluetooth still off
                    // just hide loading. "Allow" turns Bluetooth on and binds, "deny" hides
                    // loading.
                    if(!Util.isBluetoothOn()) {
                        if(!hasTipBluetooth()) {
                            saveHasTip();
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage("允许U元宝使用手机蓝牙服务?").setTitle("提示").setPositiveButton("允许", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Util.turnBluetooth(true);
                                    // The beacon service gets Dalrirel.getUserId(), not the userId
                                    // argument that was passed to loadData.
                                    startBeacon(storeId, Dalrirel.getUserId(), mServiceConnection);
                                }
                            }).setNegativeButton("不允许", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d(TAG, "打开蓝牙请求被取消");
                                    //一律认为已经提示了，不进行提示
                                    hideWinLoadin(context, popupWin);
                                }
                            });
                            AlertDialog dialogAlert = builder.create();
                            dialogAlert.show();
                        } else {
                            //如果用户拒绝打开蓝牙，已经提示，就不用再进行提示了
                            hideWinLoadin(context, popupWin);
                        }
                    } else {
                        // Bluetooth already on, so the service is bound straight away without
                        // asking.
                        startBeacon(storeId, Dalrirel.getUserId(), mServiceConnection);
                    }
                }else {
                    hideWinLoadin(context, popupWin);
                }
            }

            @Override
            public void onDataLoadError(String msg) {

            }
        });

        // The parent animation starts before the popup is shown. showAtLocation needs parentView
        // to be attached to a window.
        parentView.startAnimation(popupInParentAnim_1);
        popupWin.showAtLocation(parentView, Gravity.CENTER, 0, 0);
    }


    /**
     * Binds the beacon service with storeId and userId as extras. BIND_AUTO_CREATE creates it for
     * the binding. The application context is used here, and unbinding has to use the same
     * context, which is why every unbindService call also uses BaseApplication.getContext().
     */
    private static    void startBeacon(String storeId, int userId, ServiceConnection connection) {
        Intent serviceIntent = new Intent(BaseApplication.getContext(), EstimoteHomeBeaconService.class);
        Log.d(TAG, " put StoreId to Service " + storeId);
        serviceIntent.putExtra(EstimoteHomeBeaconService.P_STORE_ID, storeId);
        serviceIntent.putExtra(EstimoteHomeBeaconService.P_USER_ID, userId);
        BaseApplication.getContext().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * False until saveHasTip has run once. The flag then stays in SharedPreferences across app
     * launches.
     */
    private  static  boolean hasTipBluetooth() {
        SharedPreferences preference = BaseApplication.getContext().getSharedPreferences(PopupHelper.preference, Context.MODE_PRIVATE);
        return  preference.getBoolean(PopupHelper.preference, false);
    }

    /**
     * commit writes synchronously, so the flag is stored before the dialog is shown.
     */
    private static       void  saveHasTip() {
        SharedPreferences preference = BaseApplication.getContext().getSharedPreferences(PopupHelper.preference, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PopupHelper.preference, true);
        editor.commit();
    }

    /**
     * Posts hideSignLoading to the UI thread so callers on any thread can use it. context must be
     * an Activity, otherwise the cast throws ClassCastException.
     */
    private static   void hideWinLoadin(Context context, final BottomPopup popupWin) {
        Log.d(TAG, " 隐藏Loading ");
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popupWin.hideSignLoading();
            }
        });

    }

}
