/*
 * Shows a BottomPopupWindow centred over a parent view, loaded with title and type. The parent
 * plays root_in then root_in2 while it opens and root_out when it closes. No reference to the
 * popup is kept, so there is no guard against repeated calls, and each call shows a new popup.
 */
package com.dalrirel.helper;

import android.content.Context;
import android.content.ServiceConnection;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp.R;
import com.dalrirel.utils.Log;
import com.dalrirel.view.BottomPopupWindow;

public class PopupWindowHelper {
    private static final  String  TAG = "PopupWindowHelper";
    private static  ServiceConnection  mServiceConnection = null;
    static EstimoteHomeBeaconService.BeaconBinder mBinder = null;

    public final static String preference  = "Popup_has_tips";

    public static  void showExchange(final Context context, final View parentView, int type, String title) {
        BottomPopupWindow popupWin = new BottomPopupWindow(context);
        // On dismiss, parent plays root_out and unbinds the connection held in this class's own
        // mServiceConnection, which is separate from PopupHelper's, if one is set. Exceptions are
        // printed and swallowed.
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

        // When root_in ends on parentView, root_in2 is started on it, so the two opening
        // animations run in sequence.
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
        popupWin.loadData( title, type);

        parentView.startAnimation(popupInParentAnim_1);
        popupWin.showAtLocation(parentView, Gravity.CENTER, 0, 0);
    }
}
