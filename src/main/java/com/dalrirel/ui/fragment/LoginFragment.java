/*
 * Runs a login screen. It ties the username and password fields to the login button, checks the
 * input on each tap and sends the credentials through SessionsModel.login. On a good response it
 * stores the account id with Dalrirel.setUserId, saves the username, posts the device and hands
 * off to LoginHelper.validateActivate with activateOperation. That callback either moves to a bind
 * or activation page inside LoginHolderActivity, or runs SupCityVerifyHelper and then replaces the
 * activity with HolderActivity. The enter key on the password field reuses onClick, so both routes
 * share the same checks.
 */
package com.dalrirel.ui.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalrirel.helper.CityVerifyHelper;
import com.dalrirel.helper.LoginHelper;
import com.dalrirel.helper.SupCityVerifyHelper;
import com.dalrirel.myinterface.ActionBarOperation;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp.HolderActivity;
import com.dalrirel.uapp.LoginHolderActivity;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.model.MessageModel;
import com.dalrirel.uapp.model.SessionsModel;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.ui.DEditText;
import com.dalrirel.ui.LoadingButton;
import com.dalrirel.utils.AppInfo;
import com.dalrirel.utils.DataVerify;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;
import com.dalrirel.utils.ValidEmpty;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the login button, the forgot link and the new-user layout, and
 * onClick switches on the view id to pick the action.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {
    private final String TAG = LoginFragment.class.getSimpleName();

    private DEditText mPwd;

    private EditText mUserName;

    private LoadingButton mLogin;


    private TextView mNewUser, mForgot;

    private LinearLayout new_user_layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout params of the root of activity_login are not resolved
        // against a container.
        return inflater.inflate(R.layout.activity_login, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ActionBarOperation) getActivity()).setTitle(Util.getString(getActivity(), R.string.page_login));
        mNewUser = (TextView) view.findViewById(R.id.login_new_user);
        mLogin = (LoadingButton) view.findViewById(R.id.login_button);
        mUserName = (EditText) view.findViewById(R.id.login_username);
        mPwd = (DEditText) view.findViewById(R.id.login_pwd);
        mForgot = (TextView) view.findViewById(R.id.login_forgot);
        new_user_layout = (LinearLayout) view.findViewById(R.id.login_new_user_layout);

        new_user_layout.setOnClickListener(this);

        ArrayList<EditText> edits = new ArrayList<EditText>();
        edits.add(mUserName);
        edits.add(mPwd);
        // Both fields go to the helper together with mLogin, and onKeyListener later reads
        // mLogin.isEnabled() to choose between logging in and showing an alert.
        ValidEmpty.setEmptyWatcher(edits, mLogin);
        mLogin.setOnClickListener(this);
        mForgot.setOnClickListener(this);
        mUserName.setOnKeyListener(onKeyListener);
        mPwd.setOnKeyListener(onKeyListener);
        // Prefills the name that a previous successful login stored with
        // BaseApplication.saveUserName.
        mUserName.setText(BaseApplication.loadUserName());
    }

    /**
     * Only the password field reacts. It acts on ACTION_UP alone, so one enter press fires once
     * rather than for both down and up. It returns false so the key still gets its default
     * handling.
     */
    View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Log.d(TAG, " onKey " + keyCode + " event " + event);
            switch (v.getId()) {
                case R.id.login_pwd:
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                        if (mLogin.isEnabled()) {
                            onClick(mLogin);
                        } else {
                            Util.alert(getActivity(), Util.getString(getActivity(), R.string.alert_login_error));
                        }
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * Receives the outcomes of LoginHelper.validateActivate. Only onReady leads to the home
     * screen; the error and bind-cancel callbacks just reset the button.
     */
    LoginHelper.ActivateOperation activateOperation = new LoginHelper.ActivateOperation() {

        @Override
        public void onReady(String coreDeviceId) {
            Log.d(TAG, "检测城市是否支持...");
            /***
             * 登录后 判断用户的城市
             */

            SupCityVerifyHelper verifyHelper = new SupCityVerifyHelper(getActivity(), new CityVerifyHelper.OnCityVerifyResult() {
                @Override
                public void onSuccess(String cityId, boolean isPass, final JSONObject homeJson) {
                    // 登录成功
                    Log.d(TAG, " 检测城市成功.");

                    // When the typed username equals this fixed number, the city is replaced with
                    // AppConfig.getMasterCity() and the check counts as passed, whatever the
                    // verifier returned.
                    if (mUserName.getText().toString().equals("15000000000")) {
                        cityId = AppConfig.getMasterCity();
                        isPass = true;
                    }

                    mLogin.showSuccess();
                    mLogin.setSuccessTitle("登录成功√");
                    final Intent intent = new Intent(getActivity(), HolderActivity.class);
                    intent.putExtra("p_home_json", homeJson.toString());
                    intent.putExtra("p_city", cityId);
                    intent.putExtra("p_is_pass_city_verify", isPass);
                    // The screen change waits for the button's success handler, so HolderActivity
                    // opens only after LoadingButton shows its success state.
                    mLogin.setSuccessHandler(new LoadingButton.OnButtonSuccess() {
                        @Override
                        public void onSuccess() {
                            try {
                                getActivity().finish();
                                getActivity().startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onError(String cityId, boolean isPass, JSONObject homeJson, String failMsg) {
                    // 城市检测失败
                    Log.d(TAG, "检测城市出错：" + failMsg + " isPassed" + isPass);
                    // A failed city check still opens the home screen at once, without the success
                    // animation, carrying whatever city id and flag the verifier reported.
                    Intent intent = new Intent(getActivity(), HolderActivity.class);
                    intent.putExtra("p_home_json", homeJson.toString());
                    intent.putExtra("p_city", cityId);
                    intent.putExtra("p_is_pass_city_verify", isPass);
                    getActivity().finish();
                    getActivity().startActivity(intent);
                }
            });
            // Uses the user id that Dalrirel.setUserId stored when the login response arrived, so
            // this must run after that step.
            verifyHelper.startVerify(Dalrirel.getUserId());
        }

        @Override
        public void onCanBindPhone(String deviceId, String pwd) {
            // The bind page receives the device id and the password just typed, under
            // old_password.
            BindFragment frag = new BindFragment();
            Bundle arg = new Bundle();
            arg.putString("arg_device_int_id", deviceId);
            arg.putString("old_password", pwd);
            frag.setArguments(arg);
            ((LoginHolderActivity) getActivity()).changePage(frag);
        }

        @Override
        public void onNeedActivate(String deviceId, String phone) {
            // 跳转到 设备激活页面
            VerifyFragment frag = new VerifyFragment();
            // Opens the activation page for this device, with arg_phone set to an empty string.
            Bundle arg = new Bundle();
            arg.putString("arg_device_int_id", deviceId);
            arg.putString("arg_phone", "");
            frag.setArguments(arg);
            ((LoginHolderActivity) getActivity()).changePage(frag);
        }

        @Override
        public void onError(int failCode, Exception error) {
            Log.e(TAG, "验证用户信息失败 " + error.getMessage());
            // Only resets the button; no alert is shown for this failure.
            mLogin.hideProgressBar();
        }

        @Override
        public void onBindErrorConfirm() {
            mLogin.hideProgressBar();
        }

        @Override
        public void onBindCancel() {
            mLogin.hideProgressBar();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_forgot:
                ((LoginHolderActivity) getActivity()).changePage(new ForgotInputFragment());
                break;
            case R.id.login_button:
                // The progress bar is shown before validation, so each early return below must
                // hide it again.
                mLogin.showProgressBar();
                mLogin.setLoadingTitle("登录中");
                final String login = mUserName.getText().toString();
                final String pwd = mPwd.getText().toString();

                // The password must be 6 to 12 characters long. For example, a length of 5 or 13
                // is rejected, while 6 or 12 passes, and the progress bar is hidden right away.
                if (pwd.length() > 12 || pwd.length() < 6) {
                    Util.alert(getActivity(), "密码长度在6-12，请重新输入");
                    mLogin.hideProgressBar();
                    return;
                } else {
                    // The username must be non-empty and either an email or a mobile number by
                    // DataVerify. Here the progress bar is hidden only once the dialog button is
                    // pressed.
                    if (login.isEmpty() || (!DataVerify.isEmail(login) && !DataVerify.isMobileNO(login))) {
                        Util.alert(getActivity(), null, "请输入正确的手机号码或者邮箱", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mLogin.hideProgressBar();
                            }
                        });
                        return;
                    }
                }
                if (pwd.isEmpty()) {
                    Util.alert(getActivity(), null, "请输入密码", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mLogin.hideProgressBar();
                        }
                    });
                    return;
                }
                SessionsModel.login(login, pwd, new UtilVolley.JsonResponse() {

                    @Override
                    public void onSuccess(JSONObject response, JSONArray responseArray) {
                        try {
                            Log.d(TAG, "登陆成功 response" + response);
                            Log.d(TAG, " Login Success " + response);
                            // A missing account object or id throws JSONException, which lands in
                            // the catch below.
                            int userId = response.getJSONObject("account").getInt("id");
                            // This must happen before validateActivate, because onReady reads the
                            // id back through Dalrirel.getUserId().
                            Dalrirel.setUserId(userId);
                            BaseApplication.saveUserName(mUserName.getText().toString());
                            // The device post reports only to postDeviceResponse, which logs, so
                            // its result never blocks the login flow.
                            MessageModel.postDevice(AppConfig.getMQTTTopic(getActivity()), AppConfig.getAppId(), AppInfo.getVersionName(), postDeviceResponse);
                            //  验证激活
                            LoginHelper.validateActivate(getActivity(), userId, pwd, "", activateOperation);
                            // 保存 cookies
                            BaseApplication.saveCookies(userId);
                            // 开启通知服务
                            BaseApplication.startNotificationService();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, " 登陆失败" + e.getMessage());
                            // A malformed response is treated like a failed login: alert, then
                            // reset the button.
                            Util.alert(getActivity(), Util.getString(getActivity(), R.string.alert_login_error));
                            mLogin.hideProgressBar();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // Skips the alert when the fragment is detached, since getActivity() would
                        // be null.
                        if (getActivity() != null) {
                            Util.alert(getActivity(), "提示", "网络异常", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Retry calls onClick with mLogin again, so the fields
                                            // are re-read and the checks and request repeat.
                                            LoginFragment.this.onClick(mLogin);
                                        }
                                    }, "重试", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }, "取消"
                            );
                            // The button resets as soon as the dialog is shown, whichever dialog
                            // option is chosen later.
                            mLogin.hideProgressBar();
                        }
                    }
                });


                break;
            case R.id.login_new_user_layout:
                ((LoginHolderActivity) getActivity()).changePage(new RegisterFragment());
                break;
        }

    }


    /**
     * Shared response handler for MessageModel.postDevice. Both outcomes are only logged.
     */
    UtilVolley.JsonResponse postDeviceResponse = new UtilVolley.JsonResponse() {

        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            Log.d(TAG, " postDevice success : " + response);
        }

        @Override
        public void onError(VolleyError error) {
            Log.d(TAG, " postDevice error: " + error.getMessage());
        }
    };
}
