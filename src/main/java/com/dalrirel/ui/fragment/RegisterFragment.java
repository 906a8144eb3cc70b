/*
 * Runs a phone-number registration screen inside a host activity that supplies the action bar and
 * page switching. Each phone check asks the server whether the account exists and whether a
 * captcha is needed. Leaving the phone field runs that check silently. The next button runs it as
 * a submit that goes on to captcha validation, local password and name checks, and account
 * creation. Shared flags for captcha need, captcha freshness and a finished registration decide
 * which of these steps run. After creation the device record is fetched, and its id is handed to a
 * verify page that opens through the button's success handler.
 */
package com.dalrirel.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.dalrirel.helper.UActionBar;
import com.dalrirel.myinterface.ActionBarOperation;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp.LoginHolderActivity;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.model.AccountsModel;
import com.dalrirel.uapp.model.DevicesModel;
import com.dalrirel.uapp.model.MessageModel;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.ui.DEditText;
import com.dalrirel.ui.LoadingButton;
import com.dalrirel.utils.AppInfo;
import com.dalrirel.utils.DataVerify;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;
import com.dalrirel.utils.ValidEmpty;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment implements View.OnClickListener, TextWatcher {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_register, null);
    }

    private final String TAG = "RegisterFragment";

    private LoadingButton mNext;

    private DEditText mPhoneET;
    private EditText mPwdET, mNameET, mEnCodeET, mCaptchaET;
    private NetworkImageView mCaptchaImg;
    /**
     * Fields that must be filled for the next button. The list starts with phone, password and
     * name, and the captcha field is added when the server asks for a captcha.
     */
    private ArrayList<EditText> mEditTexts;

    /**
     * Overwritten by every server reply to the phone check. Enter on the code field submits only
     * while this is false.
     */
    private boolean mNeedCaptcha = false; // 是否需要验证码
    /**
     * Starts true so the first resetCaptcha call fetches an image. resetCaptcha clears it, and
     * only a successful registration sets it back to true.
     */
    private boolean mCaptchaUsed = true; // 已验证过验证码

    /**
     * Once true, leaving the phone field no longer repeats the server check. It is set after a
     * successful registration and cleared each time the view is created.
     */
    private boolean mIsPassed = false; // 是否已经检测过

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG, " onViewCreated ");

        mIsPassed = false;

        ((ActionBarOperation) getActivity()).setTitle(Util.getString(getActivity(), R.string.page_register));

        UActionBar uActionBar = ((ActionBarOperation) getActivity()).getUActionBar();

        LinearLayout leftLiner = (LinearLayout) uActionBar.getViewById(R.id.caction_back_holder);
        leftLiner.setVisibility(View.VISIBLE);
        // Clicks on the back holder reach onClick, which calls the activity's onBackPressed.
        leftLiner.setOnClickListener(this);

        TextView leftTitle = (TextView) uActionBar.getViewById(R.id.caction_left_title);
        leftTitle.setText(Util.getString(getActivity(), R.string.login_button));

        ImageView leftButton = (ImageView) uActionBar.getViewById(R.id.caction_back);
        leftButton.setVisibility(View.VISIBLE);

        mNext = (LoadingButton) view.findViewById(R.id.register_next);
        mPhoneET = (DEditText) view.findViewById(R.id.register_phone);
        mPwdET = (EditText) view.findViewById(R.id.register_pwd);
        mNameET = (EditText) view.findViewById(R.id.register_username);
        mEnCodeET = (EditText) view.findViewById(R.id.register_code);
        mCaptchaET = (EditText) view.findViewById(R.id.register_captcha);
        mCaptchaImg = (NetworkImageView) view.findViewById(R.id.register_captcha_img);
        mEditTexts = new ArrayList<EditText>();
        mEditTexts.add(mPhoneET);
        mEditTexts.add(mPwdET);
        mEditTexts.add(mNameET);

        // validPhone repeats this call after adding the captcha field to this same list.
        ValidEmpty.setEmptyWatcher(mEditTexts, mNext);

        mNext.setOnClickListener(this);

        mEnCodeET.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter submits only on key-up, so one press submits once, and only when no
                // captcha is needed. Returning false leaves the key event to the view's default
                // handling.
                if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP && !mNeedCaptcha){
                    if(mNext.isEnabled()){
                        onClick(mNext);
                    }else{
                        Util.alert(getActivity(), "输入有误");
                    }
                }
                return false;
            }
        });

        mCaptchaET.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Unlike the code field, Enter here submits whether or not a captcha is needed.
                if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
                    if(mNext.isEnabled()){
                        onClick(mNext);
                    }else{
                        Util.alert(getActivity(), "输入有误");
                    }

                }

                return false;
            }
        });

        mPhoneET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs the custom field's own focus handling first. On focus loss with text
                // present and no finished registration, it runs the silent check, which only shows
                // or hides the captcha and never submits.
                mPhoneET.onFocusChange(v, hasFocus);
                if (!hasFocus && !mPhoneET.getText().toString().isEmpty() && !mIsPassed) {
                    validPhone(false);
                }
            }
        });

        Log.d(TAG, " mNeedCaptcha " + mNeedCaptcha);

        // 手机号更改就重验
        mPhoneET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A changed number gets a fresh captcha when the captcha is needed, hidden and
                // already consumed. resetCaptcha does nothing itself unless mCaptchaUsed is true.
                if (mCaptchaET.getVisibility() == View.GONE && mNeedCaptcha && mCaptchaUsed) {
                    resetCaptcha();
                }
            }
        });
    }

    /**
     * Pattern of one or more ASCII letters or digits.
     */
    private String format = "^([A-Za-z]|[0-9])+$";
    /**
     * Counts a char as Chinese when its code is at least 19968 (0x4E00, the start of the CJK
     * Unified Ideographs block); for example '中' is 20013 and gives true. A char cannot exceed
     * 65535, so the upper bound never rejects anything.
     */
    public boolean ischinese(char c) {
        int code=c;
        return ((code>=19968)&&(code<=171941));
    }

    /**
     * The fragment's own TextWatcher callbacks are empty; the phone field uses its separate
     * anonymous watcher.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_next:
                // Shows the spinner before the asynchronous phone check. Each failure path further
                // on calls hideProgressBar to restore the button.
                mNext.showProgressBar();

                validPhone(true);
                break;
            case R.id.caction_back_holder:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Runs the local checks in order: password length 6 to 12, password format, raw name length 2
     * to 18, then a weighted name length. Only when all pass does it send the create request; each
     * rejection hides the spinner and alerts. It is called from the phone check when no captcha is
     * needed, or from the captcha reply when the captcha is valid.
     */
    private void regist() throws UnsupportedEncodingException {
        String phone = mPhoneET.getText().toString();
        String pwd = mPwdET.getText().toString();
        String name = mNameET.getText().toString();
        String captcha = mCaptchaET.getText().toString();
        String code = mEnCodeET.getText().toString();

        if(pwd.length()<=12 && pwd.length()>=6){
            if(!Util.isPassword(mPwdET.getText().toString())){
                mNext.hideProgressBar();
                Util.alert(getActivity(), "密码中需至少包含一个字母和一位数字且不能以空格开头结尾");
            }else if (name.length() < 2) {
                mNext.hideProgressBar();
                Util.alert(getActivity(), "您填写的姓名太短了");
            } else if (name.length() > 18) {
                mNext.hideProgressBar();
                Util.alert(getActivity(), "您填写的姓名太长了");
            } else if (1<=name.length() && name.length() <= 18){
                int ch=0;
                int en=0;
                // Counts Chinese chars as 2 and all other chars as 1. "张三" scores 4 and passes,
                // and "ab" scores 2 and is too short. Ten Chinese chars score 20 and are too long,
                // although their raw length is only 10.
                for (int i=0;i<name.length();i++){

                    if(Util.isChineseChar(name.charAt(i))){
                        ch+=2;
                    }else{
                        en++;
                    }

                }
                if(ch+en>18){
                    mNext.hideProgressBar();
                    Util.alert(getActivity(), "您填写的姓名太长了");
                }else{

                    if(ch+en<4){
                        mNext.hideProgressBar();
                        Util.alert(getActivity(), "您填写的姓名太短了");
                    }else{
                        Log.d(TAG, " success ");
                        // The password fills two argument positions of the create call, and the
                        // reply goes to accountCreateResponse.
                        AccountsModel.create(phone, pwd, pwd, name, captcha, code, accountCreateResponse);
                    }
                }

            }else{
                Log.d(TAG, " success ghq note");
                AccountsModel.create(phone, pwd, pwd, name, captcha, code, accountCreateResponse);
            }

        }else{
            mNext.hideProgressBar();
            Util.alert(getActivity(), "密码长度在6-12，请重新输入");
        }



    }

    /**
     * Reached after account creation. Takes core_device.id from the reply and builds a
     * VerifyFragment with that id, the current phone text and a true
     * arg_need_check_if_device_or_phone_can_bind flag.
     */
    UtilVolley.JsonResponse deviceShowResponse = new UtilVolley.JsonResponse() {
        @Override
        public void onSuccess(final JSONObject response, JSONArray responseArray) {
            Log.d(TAG, "deviceShow response " + response);

            try {
                String coreDeviceId = response.getJSONObject("core_device").getString("id");

                final VerifyFragment frag = new VerifyFragment();
                Bundle arg = new Bundle();
                arg.putString("arg_device_int_id", coreDeviceId);
                arg.putString("arg_phone", mPhoneET.getText().toString());
                arg.putBoolean("arg_need_check_if_device_or_phone_can_bind", true);
                frag.setArguments(arg);

                // The page change is installed as the button's success handler before showSuccess,
                // so the switch goes through the button rather than happening here directly.
                mNext.setSuccessHandler(new LoadingButton.OnButtonSuccess() {
                    @Override
                    public void onSuccess() {
                        ((LoginHolderActivity) getActivity()).changePage(frag);
                    }
                });
                mNext.showSuccess();

            } catch (JSONException ex) {
                ex.printStackTrace();
                mNext.hideProgressBar();
            }

        }

        @Override
        public void onError(VolleyError error) {

            // A network error also just restores the button, without an alert.
            mNext.hideProgressBar();
        }
    };

    /**
     * Handles the reply to registering the message topic. It is only logged, so the outcome does
     * not affect the registration flow.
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

    /**
     * On success, stores the new user id before the device and message requests are sent, then
     * saves the login state locally. A reply without account.id counts as a failed registration.
     * If the user has left the page meanwhile, the account stands and nothing is kept locally: it
     * signs in from the login page.
     */
    UtilVolley.JsonResponse accountCreateResponse = new UtilVolley.JsonResponse() {
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            Log.d(TAG, "response ");

            try {
                // Read before the activity check, so a reply without account.id always reaches the
                // catch below.
                int userId = response.getJSONObject("account").getInt("id");
                if (getActivity() == null) return;

                Dalrirel.setUserId(userId);

                // Both requests start here without waiting on each other. The device reply drives
                // the page change, and the message reply is only logged.
                DevicesModel.show(Dalrirel.getDeviceId(getActivity()), deviceShowResponse);
                MessageModel.postDevice(
                        AppConfig.getMQTTTopic(getActivity()),
                        AppConfig.getAppId(),
                        AppInfo.getVersionName(),
                        postDeviceResponse);

                BaseApplication.startNotificationService();
                // Saves the session under the new user id and stores the phone number as the user
                // name.
                BaseApplication.saveCookies(userId);
                BaseApplication.loadLoginStatus();
                BaseApplication.saveUserName(mPhoneET.getText().toString());

                // Marks the captcha as consumed, so a later number change fetches a new one, and
                // stops the focus-loss check from running again.
                mCaptchaUsed = true;
                mIsPassed = true;

            } catch (JSONException e) {


                e.printStackTrace();

                Util.alert(getActivity(), "注册失败，请重试");
                mNext.hideProgressBar();
            }

        }

        @Override
        public void onError(VolleyError error) {
            mNext.hideProgressBar();
            Util.alert(getActivity(), Util.getString(getActivity(), R.string.network_error));

        }
    };



    /**
     * A true is_valid continues to regist. A false value, a missing key or a network error
     * restores the button with an alert.
     */
    UtilVolley.JsonResponse validCaptchaResponse = new UtilVolley.JsonResponse() {
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            try {
                boolean isValid = response.getBoolean("is_valid");

                if (isValid) {
                    try {
                        regist();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    Util.alert(getActivity(), "验证码错误");
                    mNext.hideProgressBar();
                }
            } catch (JSONException e) {
                e.printStackTrace();

                Util.alert(getActivity(), "验证码错误");
                mNext.hideProgressBar();
            }
        }

        @Override
        public void onError(VolleyError error) {
            Util.alert(getActivity(), Util.getString(getActivity(), R.string.network_error));
            mNext.hideProgressBar();

        }
    };



    /**
     * Checks the phone format locally and, if it passes, asks the server for the account with that
     * phone. isSubmit decides whether the reply continues toward registration or only adjusts the
     * captcha fields. The captcha text is captured now, so the value checked is the one typed when
     * the request was sent.
     */
    private void validPhone(final boolean isSubmit) {
        String phone = mPhoneET.getText().toString();
        final String captcha = mCaptchaET.getText().toString();

        UtilVolley.JsonResponse accountShowResponse = new UtilVolley.JsonResponse() {
            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {
                try {
                    // org.json's getString returns a JSON null as the text "null", so both fields
                    // are compared with that string. A missing key throws and lands in the catch
                    // below.
                    String account = response.getString("account");

                    // Any need_captcha value other than null turns the captcha requirement on.
                    mNeedCaptcha = !response.getString("need_captcha").equals("null");

                    if (account != null && !account.equals("null")) {
                        mNext.hideProgressBar();
                        Util.alert(getActivity(), Util.getString(getActivity(), R.string.alert_phone_existed));
                    } else {
                        if (isSubmit && !mNeedCaptcha) {
                            try {
                                regist();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else if (isSubmit && mNeedCaptcha) {
                            // An empty captcha gets a fresh image, if the old one was consumed,
                            // and stops the submit without a server round trip.
                            if (captcha.isEmpty()) {
                                resetCaptcha();
                                Util.alert(getActivity(), "请输入验证码");
                                mNext.hideProgressBar();
                            } else {
                                AccountsModel.validateCaptcha(captcha, validCaptchaResponse);
                            }

                        } else if (!isSubmit) {

                            // The silent check only prepares the form. With a captcha it shows the
                            // image and makes the captcha field required for the next button;
                            // without one it hides both captcha views.
                            if (mNeedCaptcha) {
                                resetCaptcha();
                                mEditTexts.add(mCaptchaET);
                                ValidEmpty.setEmptyWatcher(mEditTexts, mNext);
                            } else {

                                // 不需要验证码
                                mCaptchaET.setVisibility(View.GONE);
                                mCaptchaImg.setVisibility(View.GONE);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    mNext.hideProgressBar();
                    // An unreadable reply is reported with the same alert as an existing phone.
                    Util.alert(getActivity(), Util.getString(getActivity(), R.string.alert_phone_existed));
                }

            }

            @Override
            public void onError(VolleyError error) {
                mNext.hideProgressBar();

                Util.alert(getActivity(), Util.getString(getActivity(), R.string.network_error));

            }
        };

        if (DataVerify.isMobileNO(phone)) {
            // The phone is the only non-empty lookup value passed.
            AccountsModel.show(0, null, null, phone, accountShowResponse);
        } else {
            Util.alert(getActivity(), null,  Util.getString(getActivity(), R.string.alert_phone_format_error), null);
            // Also runs on the silent check, where no spinner was shown.
            mNext.hideProgressBar();
        }
    }

    // 重置验证码
    private void resetCaptcha() {
        // Guarded by mCaptchaUsed, so repeated calls fetch only one image per consumed captcha.
        // The flag stays false until a registration succeeds.
        if (mCaptchaUsed) {
            mCaptchaET.setVisibility(View.VISIBLE);
            mCaptchaImg.setVisibility(View.VISIBLE);

            AccountsModel.getCaptcha_image(getCaptchaResponse);
            mCaptchaUsed = false;
        }
    }

    /**
     * Loads the image from the returned url through the application's shared image loader. A bad
     * reply or a network error leaves the old image in place, with no alert.
     */
    UtilVolley.JsonResponse getCaptchaResponse = new UtilVolley.JsonResponse() {
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            try {
                String url = response.getString("url");
                mCaptchaImg.setImageUrl(url, BaseApplication.getUtilVolley().getImageLoader());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onError(VolleyError error) {

        }
    };

    /**
     * 输入是否为空
     * @param edits
     */
    private boolean emptyCheck(ArrayList<EditText> edits) {
        // Returns true when at least one field is empty and false for an empty list. It checks
        // every field without stopping early.
        boolean isEmpty = false;
        for (EditText edit: edits) {
            if (edit.getText().toString().isEmpty()) {
                isEmpty = true;
            }
        }

        return isEmpty;
    }
}
