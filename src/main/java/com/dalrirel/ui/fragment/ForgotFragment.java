/*
 * Second step of a password reset. When the view is created, it reads the phone number and user id
 * from the arguments and asks the server to send a reset code. The user then enters that code and
 * a new password. Submitting checks the password locally, then asks the server to validate the
 * code. Only a valid code triggers the account update, and a successful update returns to the top
 * of the login holder. Every send failure goes through handleSendError, which reads mSendCount
 * (bumped by the automatic send, the resend link and the retry dialog) to choose between offering
 * a retry and showing a server-busy alert.
 */
package com.dalrirel.ui.fragment;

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
     * Argument keys that the caller fills before showing this fragment; onViewCreated reads both,
     * and the user id later goes to the validation and update requests.
     */
    public static final String ARG_PHONE = "arg_phone";
    public static final String ARG_USER_ID = "arg_user_id";

    private String mPhone;
    private int mUserId;

    private CRadioButton mLeftTab;
    private CRadioButton mRightTab;

    private LoadingButton mSubmitBtn;
    private CountTextView mCountTV;

    private DEditText mCodeEt;
    private DEditText mNewPwdEt;

    /**
     * Copied from the inputs in submit and reused by validResetCodeResponse when it sends the
     * update, so they must hold the values of the request in flight.
     */
    private String mResetCode ;
    private String mNewPwd;

    //重新发送数量
    private int mSendCount = 0;



    /**
     * Inflates with a null root, so the layout's root does not get layout params from the
     * container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activity_forgot, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host activity must implement ActionBarOperation, or this cast throws
        // ClassCastException.
        UActionBar actionBar =  ((ActionBarOperation) getActivity()).getUActionBar();
        actionBar.setTitle(Util.getString(getActivity(), R.string.page_forgot));
        LinearLayout leftLiner =  (LinearLayout) actionBar.getViewById(R.id.caction_back_holder);
        leftLiner.setVisibility(View.VISIBLE);
        leftLiner.setOnClickListener(this);
        ((TextView)actionBar.getViewById(R.id.caction_left_title)).setText("返回");
        ImageView leftButton =  (ImageView)actionBar.getViewById(R.id.caction_back);
        leftButton.setVisibility(View.VISIBLE);


        mCodeEt = (DEditText) view.findViewById(R.id.forgot_code);
        mNewPwdEt = (DEditText) view.findViewById(R.id.forgot_pwd);

        mSubmitBtn = (LoadingButton) view.findViewById(R.id.forgot_submit);
        mCountTV = (CountTextView) view.findViewById(R.id.forgot_resend);

        mSubmitBtn.setOnClickListener(this);


        ArrayList<EditText> views = new ArrayList<>();
        views.add(mCodeEt);
        views.add(mNewPwdEt);
        ValidEmpty.setEmptyWatcher(views,mSubmitBtn);


        mNewPwdEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up half of Enter submits, so one press gives one submit; returning
                // false still lets the field handle the key itself.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    submit();
                }
                return false;
            }
        });

        mCountTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, " 重新发送...");
                // Each resend counts toward the limit handleSendError checks, and the countdown
                // restarts before the request goes out.
                mSendCount += 1;

                mCountTV.startCounting();
                AccountsModel.sendResetCode(mPhone, "", sendResetCodeResponse);
            }
        });

        // getArguments returns null when no arguments were set; then this block throws, no code is
        // sent, and the catch only logs.
        try{
            mPhone = getArguments().getString(ARG_PHONE);
            mUserId = getArguments().getInt(ARG_USER_ID);
            // The automatic first send counts as one. Trace: first send gives 1, its failure
            // offers a retry that gives 2, that failure offers another retry that gives 3, and the
            // next failure shows the busy alert.
            mSendCount += 1;
            mCountTV.startCounting();
            AccountsModel.sendResetCode(mPhone, "", sendResetCodeResponse);

        }catch(Exception ex){
            ex.printStackTrace();
            Log.e(TAG, "Error: phone number is null ");
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the submit button and the action-bar back holder registered in onViewCreated;
        // any other id falls through and is ignored.
        switch (v.getId()){
            case R.id.forgot_submit:
                submit();
                break;
            case R.id.caction_back_holder:
                getActivity().onBackPressed();
                break;
        }
    }

    private void submit(){
        Log.d(TAG, " done reset");
        mResetCode = mCodeEt.getText().toString();
        mNewPwd = mNewPwdEt.getText().toString();
        // Length is checked before content: a 5- or 13-character password gets the length alert
        // and Util.isPassword is never consulted.
        if(mNewPwd.length() > 12|| mNewPwd.length() < 6 ){
            Util.alert(getActivity(),"密码长度在6-12，请重新输入");
        }else if (!Util.isPassword(mNewPwd)){
            Util.alert(getActivity(),"密码中需至少包含一个字母和一位数字且不能以空格开头结尾");
        }else if(!mResetCode.isEmpty() && !mNewPwd.isEmpty()){
            // Enter comes here too; while a reset runs the button is disabled and no second one
            // starts.
            if (!mSubmitBtn.isEnabled()) return;
            // The progress bar stays up until a response handler hides it or the update succeeds
            // and the button shows success.
            mSubmitBtn.showProgressBar();
            // Validation and update are two chained requests: this one only checks the code, and
            // the new password is sent from validResetCodeResponse.
            AccountsModel.validate_reset_code(mUserId, mResetCode, validResetCodeResponse);

        }else{
            Util.alert(getActivity(), Util.getString(getActivity(), R.string.alert_empty));
        }

    }


    private void handleSendError(){
        if(mSendCount >= 3){
            //网络繁忙
            Util.alert(getActivity(), Util.getString(getActivity(), R.string.alert_server_busy));
        }else{
            // The positive button resends at once and increments the count but does not restart
            // the countdown; the negative button only dismisses.
            Util.alert(getActivity(), null,
                    Util.getString(getActivity(), R.string.alert_send_error),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSendCount += 1;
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

    /**
     * Reads is_valid from the response. Only true goes on to the update with the stored phone,
     * code and new password. False, a missing or non-boolean field, or a network error each hide
     * the progress and show the wrong-code alert.
     */
    UtilVolley.JsonResponse  validResetCodeResponse = new UtilVolley.JsonResponse(){
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            try {
                boolean isValid = response.getBoolean("is_valid");
                if(isValid){
                    AccountsModel.update(mUserId, mPhone , mResetCode, null, mNewPwd, null,accountUpdateResponse);
                }else{
                    mSubmitBtn.hideProgressBar();
                    Util.alert(getActivity(),"重置码错误");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                mSubmitBtn.hideProgressBar();
                Util.alert(getActivity(),"重置码错误");
            }
        }

        @Override
        public void onError(VolleyError error) {
            Util.alert(getActivity(),"重置码错误");
            mSubmitBtn.hideProgressBar();
        }
    };

    /**
     * A response containing an error object is treated as rejected and shown as a password-length
     * alert. A response without one makes getJSONObject throw, and that catch branch is the
     * success path.
     */
    UtilVolley.JsonResponse accountUpdateResponse = new UtilVolley.JsonResponse(){
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            Log.d(TAG, " response "+response);

            try {
                JSONObject error = response.getJSONObject("error");
                mSubmitBtn.hideProgressBar();
                Util.alert(getActivity(),"密码长度在6-12位,请重新输入");

            } catch (JSONException e) {
                e.printStackTrace();


                // The handler is set before showSuccess so the button's success callback can go
                // back to the top; the host must be a LoginHolderActivity.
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
            Util.alert(getActivity(),"修改失败，请重试");
        }
    };

    /**
     * A clean response needs no action because the countdown was started before sending.
     */
    UtilVolley.JsonResponse sendResetCodeResponse = new UtilVolley.JsonResponse(){
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            Log.d(TAG, " response "+response);

            // isNull is true both when the key is absent and when it holds JSON null, so only a
            // real error value triggers the failure handling.
            if(!response.isNull("error")){
                handleSendError();
            }

        }

        @Override
        public void onError(VolleyError error) {
            Log.e(TAG, " Error: " + error.getMessage());
            handleSendError();
        }
    };
}
