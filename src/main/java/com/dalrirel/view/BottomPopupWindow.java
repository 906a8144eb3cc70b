/*
 * Shows a full-screen bottom popup whose body can be switched between four layouts. The
 * constructor inflates a fixed frame with a close button and a head area, and setProperty makes
 * the window focusable, touchable outside its content and transparent. loadData or init then
 * inflates the chosen mode's layout into the frame's content holder, finds the title and whatever
 * barcode and loading views that mode has, rebinds clicks and sets the title. showSignLoading and
 * hideSignLoading swap the barcode tip for the loading holder and back. onClick dismisses the
 * popup, and may also open the scan screen or route to the user centre page.
 */
package com.dalrirel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrirel.helper.Router;
import com.dalrirel.uapp.CodeScanActivity;
import com.dalrirel.uapp.R;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

@SuppressLint("DefaultLocale")
public class BottomPopupWindow extends PopupWindow implements View.OnClickListener {

    private final String TAG = "BottomPupup";

    private Context mContext;
    private LayoutInflater mInflater;
    private View mContentView;

    private ImageButton mCloseBtn;
    private View mBlackView;

    private TextView mTitle;
    private TextView mBarCode;
    private LinearLayout mLoadingHolder;

    /**
     * Mode values accepted by loadData and init; each one selects one content layout in init.
     */
    public static final int TYPE_SIGN_IN = 0;
    public static final int TYPE_NOT_SIGN_IN = 1;
    public static final int TYPE_REMAIN = 2;
    public static final int TYPE_NOT_CONSUME = 3;


    public BottomPopupWindow(Context context) {
        super(context);
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        // Inflated with no parent, so the root's own layout params are ignored and the window's
        // size comes from setProperty instead.
        mContentView = mInflater.inflate(R.layout.popup_window, null);

        mCloseBtn = (ImageButton) mContentView.findViewById(R.id.popup_close_button);
        mBlackView = mContentView.findViewById(R.id.popup_param_head);
        // Both the head area and the close button route to onClick, which only dismisses the popup
        // for either of them.
        mBlackView.setOnClickListener(this);
        mCloseBtn.setOnClickListener(this);
        setContentView(mContentView);
        setProperty();

    }

    /**
     * 按类型加载弹出框内容并设置标题
     * @param type
     */
    public void loadData(String title, int type){
        // Any value other than the four constants is ignored, so content and title stay as they
        // were; for the known values this is the same as calling init directly.
        switch (type){
            case TYPE_SIGN_IN:
                init(TYPE_SIGN_IN,title);
                break;
            case TYPE_NOT_SIGN_IN:
                init(TYPE_NOT_SIGN_IN,title);
                break;
            case TYPE_REMAIN:
                init(TYPE_REMAIN,title);
                break;
            case TYPE_NOT_CONSUME:
                init(TYPE_NOT_CONSUME,title);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化cp 在切换弹出框的模式的时候需要调用。
     * @param type
     */
    public void init(int type,String title) {

        Log.d(TAG," init type " + type);

        int layout = 0;
        switch (type){
            case TYPE_SIGN_IN:
                layout = R.layout.popupwindow_sign_in;
                break;
            case TYPE_NOT_SIGN_IN:
                layout = R.layout.popupwindow_sign_no;
                break;
            case TYPE_REMAIN:
                layout = R.layout.popupwindow_remain;
                break;
            case TYPE_NOT_CONSUME:
                layout = R.layout.popupwindow_consume;
                break;
                default:
                break;
        }

        // 先将自动布局移除在添加到自定义布局
        RelativeLayout rl = (RelativeLayout)mContentView.findViewById(R.id.popup_content_holder);
        // Without this clear, the views from every earlier init would stay stacked in the holder
        // beside the new mode's views.
        rl.removeAllViews();

        // Inflating with rl as root attaches the new views at once, so the lookups below can find
        // them through mContentView.
        mInflater.inflate(layout, rl);

        // 获取标题栏
        mTitle = (TextView)mContentView.findViewById(R.id.popup_title);

        // Only this mode and TYPE_NOT_CONSUME assign mBarCode; other modes leave the previous
        // value in place. Only this mode's layout has the sign-in loading holder.
        if(type == TYPE_NOT_SIGN_IN){
            mBarCode = (TextView)mContentView.findViewById(R.id.popup_barcode_tips);
            mLoadingHolder = (LinearLayout)mContentView.findViewById(R.id.popup_sign_loading_holder);
        }


        if(type == TYPE_NOT_CONSUME){
              mBarCode = (TextView)mContentView.findViewById(R.id.popup_consume_barcode_tips);
        }

        // 重新绑定事件
        if(mBarCode != null) {
            mBarCode.setOnClickListener(this);
        }

        // 创建后重新设置title
        setTitle(title);

    }



    public void setTitle(String title){

        // mTitle is only assigned by init, so a title set before the first init is logged and
        // dropped.
        if(mTitle == null){
            Log.d(TAG," mTitle is null");
            return;
        }

        mTitle.setText(title);
    }


    public void showSignLoading(){

        // mLoadingHolder is only assigned by an init in TYPE_NOT_SIGN_IN mode, so before such a
        // call this does nothing; INVISIBLE keeps the barcode tip's space in the layout.
        if(mBarCode != null && mLoadingHolder != null) {
            mBarCode.setVisibility(View.INVISIBLE);
            mLoadingHolder.setVisibility(View.VISIBLE);
        }

    }


    public void hideSignLoading(){
        if(mBarCode != null && mLoadingHolder != null) {
            mBarCode.setVisibility(View.VISIBLE);
            mLoadingHolder.setVisibility(View.GONE);
            // 纠错日志
            Log.d(TAG," hideSignLoading ");
        }else
        {
            Log.d(TAG," Something is null");
        }


    }


    private void setProperty() {
        this.setAnimationStyle(R.style.AnimBottom);
        this.setWidth(RelativeLayout.LayoutParams.FILL_PARENT);
        this.setHeight(RelativeLayout.LayoutParams.FILL_PARENT);
        this.setFocusable(true);
        this.setTouchable(true);
        this.setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        this.setBackgroundDrawable(dw);
    }

    @Override
    public void onClick(View v) {

        // Taps that Util.isFastDoubleClick flags are dropped before any action, so a quick double
        // tap cannot, for example, start the scan screen twice.
        if (Util.isFastDoubleClick()) {
            Log.d(TAG, "阻止快速点击");
            return;
        }

        switch (v.getId()) {
            case R.id.popup_barcode_tips:
                mContext.startActivity(new Intent(mContext, CodeScanActivity.class));
                BottomPopupWindow.this.dismiss();
                break;

            case R.id.popup_param_head:
                BottomPopupWindow.this.dismiss();
                break;

            case R.id.popup_close_button:
                BottomPopupWindow.this.dismiss();
                break;

            case R.id.popup_consume_barcode_tips:
                dismiss();

                // The route change is posted 300 ms later on a Handler bound to the calling
                // thread's looper, so it runs after dismiss has already returned.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 跳转到个人中心页面
                        Router router = new Router(mContext);
                        router.changePage("userCenter");
                    }
                }, 300);

                break;
        }
    }

}
