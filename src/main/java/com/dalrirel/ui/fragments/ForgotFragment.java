/*
 * Drives the second step of a password reset: with a phone and user id from its arguments it asks
 * for a reset code right away, then lets the user enter that code and a new password. A submit
 * first has the server check the code through validResetCodeResponse, and only a valid code leads
 * to AccountsModel.update. That update's reply, in accountUpdateResponse, shows success and
 * returns to the top of LoginHolderActivity. Failed code sends from the first send, the resend
 * link or a dialog retry all end in handleSendError, which uses mSendCount to stop offering
 * retries.
 */
package com.dalrirel.ui.fragments;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalrirel.helper.UActionBar;
import com.dalrirel.myinterface.ActionBarOperation;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.LoginHolderActivity;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.model.AccountsModel;
import com.dalrirel.ui.CRadioButton;
import com.dalrirel.ui.CountTextView;
import com.dalrirel.ui.DEditText;
import com.dalrirel.ui.LoadingButton;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;
import com.dalrirel.utils.ValidEmpty;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "ForgotFragment";
    /**
     * ARG_PHONE and ARG_USER_ID are the Bundle keys a caller must fill before the fragment starts;
     * onViewCreated reads both and sends the first code at once.
     */
    public static final String ARG_PHONE = "arg_phone";
    public static final String ARG_USER_ID = "arg_user_id";

    private DEditText mCodeEt;
    private DEditText mNewPwdEt;
    private LoadingButton mSubmitBtn;
    private CountTextView mCountTV;
    /**
     * submit stores mResetCode and mNewPwd, and validResetCodeResponse reads them later, so the
     * update sends the values from the tap that started it.
     */
    private String mResetCode;
    private String mNewPwd;
    private String mPhone;
    private int mUserId;
    /**
     * Counts code sends: the first send makes it 1, and each resend tap or dialog retry adds 1.
     */
    private int mSendCount = 0;
    private CRadioButton mLeftTab;
    private CRadioButton mRightTab;

    /**
     * is_valid decides the path; a missing or non-boolean value throws JSONException and is
     * reported like a wrong code. Every failure branch hides the progress bar so the button can be
     * used again.
     */
    UtilVolley.JsonResponse validResetCodeResponse = new UtilVolley.JsonResponse() {
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) { //is_valid
            try {
                boolean isValid = response.getBoolean("is_valid");
                if (isValid) {
                    // Passes user id, phone, reset code and new password, with null in the other
                    // two slots.
                    AccountsModel.update( mUserId, mPhone, mResetCode, null, mNewPwd, null, accountUpdateResponse );
                } else {
                    mSubmitBtn.hideProgressBar();
                    Util.alert(getActivity(), "重置码错误");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mSubmitBtn.hideProgressBar();
                Util.alert(getActivity(), "重置码错误");
            }
        }

        @Override
        public void onError(VolleyError error) {
            Util.alert(getActivity(), "重置码错误");
            mSubmitBtn.hideProgressBar();
        }
    };

    /**
     * A reply with an "error" object counts as a rejected password and gets the 6 to 12 length
     * message. getJSONObject throws when that key is missing or is not an object, and that
     * exception branch is the success path.
     */
    UtilVolley.JsonResponse accountUpdateResponse = new UtilVolley.JsonResponse() {
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            Log.d(TAG, " response " + response);
            try {
                JSONObject error = response.getJSONObject("error");
                mSubmitBtn.hideProgressBar();
                Util.alert(getActivity(), "密码长度在6-12位,请重新输入");
            } catch (JSONException e) {
                e.printStackTrace();
                // The handler is registered before showSuccess is called; when it runs it returns
                // to the top page of LoginHolderActivity.
                mSubmitBtn.setSuccessHandler(new LoadingButton.OnButtonSuccess() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, " 跳转到登录页面 ");
                        ((LoginHolderActivity)getActivity()).backToTop();
                    }
                });
                mSubmitBtn.showSuccess();
            }
        }

        @Override
        public void onError(VolleyError error) {
            mSubmitBtn.hideProgressBar();
            Util.alert(getActivity(), "修改失败，请重试");
        }
    };

    UtilVolley.JsonResponse sendResetCodeResponse = new UtilVolley.JsonResponse() {
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            Log.d(TAG, " response " + response);
            // isNull is true for a missing key or JSON null, so only a reply whose "error" has a
            // real value counts as a failure. A plain success needs no action because the
            // countdown is already running.
            if ( !response.isNull("error") ) {
                handleSendError();
            }
        }

        @Override
        public void onError(VolleyError error) {
            Log.e(TAG, " Error: " + error.getMessage());
            handleSendError();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_fragment_holder, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        ActionBarOperation actionOp = (ActionBarOperation) getActivity();
        UActionBar actionBar = actionOp.getUActionBar();
        actionBar.setTitle( Util.getString( getActivity(), R.dimen.loading_button_height ) );

        LinearLayout leftLiner = (LinearLayout)actionBar.getViewById(R.id.unity_actionbar_left_linear_id);
        leftLiner.setVisibility( View.VISIBLE );
        leftLiner.setOnClickListener( this );

        TextView leftTitle = (TextView)actionBar.getViewById(R.id.unity_actionbar_back_id);
        leftTitle.setText( "返回" );

        ImageView leftButton = (ImageView)actionBar.getViewById(R.id.unity_actionbar_back_img_id);
        leftButton.setVisibility(View.VISIBLE);

        mCodeEt = (DEditText)view.findViewById( R.id.fragment_forgot_reset_code );
        mNewPwdEt = (DEditText)view.findViewById( R.id.fragment_forgot_reset_password );
        mSubmitBtn = (LoadingButton)view.findViewById( R.id.fragment_forgot_reset_banner );
        mCountTV = (CountTextView)view.findViewById( R.id.fragment_forgot_resend );

        mSubmitBtn.setOnClickListener( this );

        // Both edit fields and the submit button go to ValidEmpty.setEmptyWatcher; submit later
        // checks mSubmitBtn.isEnabled() before it starts a request.
        ArrayList<EditText> views = new ArrayList();
        views.add(mCodeEt);views.add(mNewPwdEt);
        ValidEmpty.setEmptyWatcher(views, mSubmitBtn );

        mNewPwdEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP is acted on, so one Enter press submits once rather than on both
                // down and up; returning false leaves the key event to the field's normal
                // handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    submit();
                }
                return false;
            }
        });

        mCountTV.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, " 重新发送...");
                // A manual resend counts toward the limit in handleSendError and restarts the
                // countdown before the request goes out.
                mSendCount++;
                mCountTV.startCounting();
                AccountsModel.sendResetCode( mPhone, "", sendResetCodeResponse );
            }
        });
        // getArguments() returns null when no Bundle was set, and the exception that follows is
        // caught here, so the page still shows but no code is sent. A missing ARG_USER_ID reads as
        // 0.
        try {
            mPhone = getArguments().getString(ARG_PHONE);
            mUserId = getArguments().getInt(ARG_USER_ID);
            mSendCount++;
            mCountTV.startCounting();
            AccountsModel.sendResetCode(mPhone, "", sendResetCodeResponse);
        }catch (Exception ex){
            ex.printStackTrace();
            Log.e(TAG, "Error: phone number is null ");
        }
    }

    @Override
    public void onClick(View v) {
        // The submit button and the action bar's back area share this listener and are told apart
        // by view id.
        switch ( v.getId() ){
            case R.id.fragment_forgot_reset_banner:
                submit();
                break;
            case R.id.unity_actionbar_left_linear_id:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
    }



    private void submit() {
        Log.d(TAG, " done reset");
        mResetCode = mCodeEt.getText().toString();
        mNewPwd = mNewPwdEt.getText().toString();

        // The checks run in order and stop at the first failure; for example "abc12" (5
        // characters) gets the length alert and " abc123" gets the leading-space alert.
        if (mNewPwd.length()>12||mNewPwd.length()<6)/*6-12*/ {
            Util.alert(getActivity(), "密码长度在6-12，请重新输入");
        }else if (mNewPwd.substring(0,1).equals(" ")){
            Util.alert(getActivity(), "密码不能以空格开头");
        }
        else if (mNewPwd.substring(mNewPwd.length()-1,mNewPwd.length()).equals(" ")){
            Util.alert(getActivity(), "密码不能以空格结束");
        }
        else if (!Util.isPassword(mNewPwd)){/*字母和数字*/
            Util.alert(getActivity(), "密码中需至少包含一个字母和一位数字");
        }
        else if ( mResetCode.isEmpty() || mNewPwd.isEmpty() ) {
            Util.alert( getActivity(), Util.getString(getActivity(), R.dimen.home_list_item_coin_size)  );
        }else if( mSubmitBtn.isEnabled() ){
            // The progress bar stays until a callback hides it or shows success. Enter comes here
            // too: while a reset runs the button is disabled and no second one starts.
            mSubmitBtn.showProgressBar();
            AccountsModel.validate_reset_code(mUserId, mResetCode, validResetCodeResponse );
        }

    }

    /**
     * With three or more sends a plain alert ends the retries; below that a two-button dialog
     * offers another send. For example, the first send fails (count 1) and shows the dialog, a
     * retry fails (2) and shows it again, and the next retry fails (3) and gets the plain alert.
     */
    private void handleSendError(){
        if( mSendCount >= 3 ) {
            Util.alert( getActivity(), Util.getString(getActivity(), R.dimen.search_auto_listh)  );
        }else {
            Util.alert(getActivity(), null, Util.getString(getActivity(),R.dimen.search_auto_list), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A dialog retry counts toward the limit but, unlike the resend link, does not
                    // restart the countdown.
                    mSendCount++;
                    AccountsModel.sendResetCode(mPhone, "", sendResetCodeResponse);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }
}
