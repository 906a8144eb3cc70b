/*
 * Shows the activation-code page of the login flow. It reads a phone number and a device id from
 * its arguments, asks the server to send a code for that device, runs a resend countdown and
 * submits the typed code for activation. When the arguments ask for it, the device's bind state is
 * checked first, and a code is sent only after the user chooses to continue. The send paths and
 * the countdown share countSec, mRunnable and mHandler, and initCounting must build the runnable
 * before it is first posted. A successful activation leads to a city check and then to
 * HolderActivity, which replaces the current activity.
 */
package com.dalrirel.ui.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalrirel.helper.BindStatus;
import com.dalrirel.helper.CityVerifyHelper;
import com.dalrirel.helper.LoginHelper;
import com.dalrirel.helper.SupCityVerifyHelper;
import com.dalrirel.helper.UActionBar;
import com.dalrirel.myinterface.ActionBarOperation;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.HolderActivity;
import com.dalrirel.uapp.LoginHolderActivity;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.model.DevicesModel;
import com.dalrirel.uapp.model.UserModel;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.ui.LoadingButton;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;
import com.dalrirel.utils.ValidEmpty;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the countdown label, the submit button and the action bar's back holder;
 * network replies arrive through the four JsonResponse fields below.
 */
public class VerifyFragment extends Fragment implements View.OnClickListener {
    public final static String ARG_PHONE = "arg_phone";
    public final static String ARG_DEVICE_INT_ID = "arg_device_int_id";
     /**
      * When true, DevicesModel.show is called before any code is sent, and sending waits for the
      * user's answer to the bind alert.
      */
     public final static String ARG_NEED_CHECK_BIND = "arg_need_check_if_device_or_phone_can_bind";
    private final String TAG = "VeriftyFragment";
    private LoadingButton mDone;
    private TextView mTips;
    private TextView mCountTV;
    private EditText mCodeET;
    private String mPhone, mCoreDeviceId;

    /**
     * Counted by the first send and by each retry from the error dialog; once it reaches 3,
     * handleSendError stops offering a retry.
     */
    private int mSendCount = 0; //验证码发送次数

    /**
     * Posts the countdown ticks one second apart; mRunnable is the single tick, and it reposts
     * itself.
     */
    private Handler mHandler = new Handler();
    private Runnable mRunnable;

    private final int COUNT_SEC = 60;
    /**
     * Starts at COUNT_SEC and is reset to it on each resend from the label; 0 means the countdown
     * has ended and a resend is allowed.
     */
    private int countSec = COUNT_SEC;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_verify_phone, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ActionBarOperation) getActivity()).setTitle(Util.getString(getActivity(), R.string.page_activate));
        UActionBar uActionBar = ((ActionBarOperation) getActivity()).getUActionBar();

        LinearLayout leftLiner = (LinearLayout) uActionBar.getViewById(R.id.caction_back_holder);
        leftLiner.setVisibility(View.VISIBLE);
        leftLiner.setOnClickListener(this);

        ((TextView) uActionBar.getViewById(R.id.caction_left_title)).setText("返回");
        ImageView leftButton = (ImageView) uActionBar.getViewById(R.id.caction_back);
        leftButton.setVisibility(View.VISIBLE);

        mDone = (LoadingButton) view.findViewById(R.id.verify_submit);
        mTips = (TextView) view.findViewById(R.id.verify_tips);
        mCountTV = (TextView) view.findViewById(R.id.verify_counting);
        mCodeET = (EditText) view.findViewById(R.id.verify_code);

        ArrayList<EditText> edits = new ArrayList<EditText>();
        edits.add(mCodeET);
        ValidEmpty.setEmptyWatcher(edits, mDone);

        Bundle arguments = getArguments();
        // getArguments must not be null, so the fragment has to be created with a Bundle;
        // ARG_DEVICE_INT_ID is used by every send and by the activation.
        mPhone = arguments.getString(ARG_PHONE);
        mCoreDeviceId = arguments.getString(ARG_DEVICE_INT_ID);
        // With no phone in the arguments, the number is fetched from the user record and appended
        // when userShowResponse succeeds; with one, it is appended at once.
        if (mPhone == null || mPhone.isEmpty()) {
            Log.e(TAG, " mPhone is null,fetch phone...");
            UserModel.fetchUserInfo(userShowResponse);
        } else {
            mTips.append(mPhone);
        }
        mCountTV.setOnClickListener(this);
        mDone.setOnClickListener(this);

        mCodeET.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release of Enter submits, so one press does not start two submits;
                // returning false lets the EditText handle the key as well.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    onClick(mDone);
                }
                return false;
            }
        });

        // On the bind-check path, initMsgSender waits for the onContinue callback; the other path
        // sends right away.
        if (arguments.getBoolean(ARG_NEED_CHECK_BIND,false)) {
            DevicesModel.show(Dalrirel.getDeviceId(getActivity()), checkBindResponse);
        } else {
            initMsgSender();
        }
    }


    /**
     * Builds the tick runnable, counts this send, asks the server for a code and starts the
     * countdown one second later. It is called from onViewCreated or after the bind alert's
     * continue.
     */
    private void initMsgSender() {
        initCounting();
        ++mSendCount;
        DevicesModel.send_activation_code(mCoreDeviceId, deviceSendActCodeResponse);
        mHandler.postDelayed(mRunnable, 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.verify_counting:
                // A resend is taken only after the countdown has reached zero. The count is reset
                // to 60 and the same runnable is posted again: sixty ticks show 59 down to 0, and
                // the next run shows the resend text and enables the label.
                if (countSec == 0) {
                    mCountTV.setEnabled(false);
                    countSec = COUNT_SEC;
                    DevicesModel.send_activation_code(mCoreDeviceId, deviceSendActCodeResponse);
                    mHandler.postDelayed(mRunnable, 1000);
                } else {
                    mCountTV.setEnabled(false);
                }
                break;
            case R.id.verify_submit:
                String code = mCodeET.getText().toString();
                if (!code.isEmpty()) {
                    // Enter comes here too; while the code is being checked the button is
                    // disabled and no second check starts.
                    if (!mDone.isEnabled()) break;
                    // Every failure path in activateResponse calls hideProgressBar, so the user
                    // can submit again after an error.
                    mDone.showProgressBar();
                    DevicesModel.activate(mCoreDeviceId, code, activateResponse);
                } else {
                    Util.alert(getActivity(), "提示", "请输入激活码", null);
                }
                break;
            case R.id.caction_back_holder:
                // The back holder in the action bar acts like the system back key.
                getActivity().onBackPressed();
                break;

        }

    }

    /**
     * Each run lowers countSec by one, updates the label and reposts itself one second later. At
     * zero it shows the resend text and enables the label instead of reposting, which ends the
     * chain. Example: from 60, the label reads 59 after the first second and 0 after the sixtieth.
     */
    private void initCounting() {
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (countSec > 0) {
                    --countSec;
                    mCountTV.setText(String.format("重新发送(%d)", countSec));
                    if (!mCountTV.isEnabled()) {
                        mCountTV.setEnabled(false);
                    }
                    mHandler.postDelayed(this, 1000);
                } else {
                    mCountTV.setText(" 重新发送 ");
                    mCountTV.setEnabled(true);
                }
            }
        };
    }


    /**
     * Called when a send reply carries an error. Example: the first send sets mSendCount to 1 and
     * fails, so the retry makes it 2. That fails and the retry makes it 3. A third failure then
     * shows only the server-busy alert, with no retry.
     */
    private void handleSendError() {
        if (mSendCount >= 3) {
            Util.alert(getActivity(), Util.getString(getActivity(), R.string.alert_server_busy));
        } else
            Util.alert(getActivity(), null, "验证码发送失败，点击“确定”按钮再次发送", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ++mSendCount;
                    DevicesModel.send_activation_code(mCoreDeviceId, deviceSendActCodeResponse);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

    }

    /**
     * Reply of DevicesModel.show for this device's id, used only when ARG_NEED_CHECK_BIND is set.
     */
    UtilVolley.JsonResponse checkBindResponse = new UtilVolley.JsonResponse() {

        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {

            try {
                String deviceCode = response.getJSONObject("core_device").getString("number");
                // The bind status is computed from the current user id and the device record returned
                // by DevicesModel.show; a reply without core_device has failed on the line above.
                final BindStatus bindStatus = LoginHelper.checkBindStatus(Dalrirel.getUserId(), response);
                // Only onContinue sends a code. Cancel and error confirm return the login holder
                // to its first page, so the host must be a LoginHolderActivity on those paths.
                // onReady does nothing.
                LoginHelper.showStatusAlert(getActivity(), bindStatus.getCode(), deviceCode, bindStatus.getMaskPhone(), new LoginHelper.IBindStatus() {
                    @Override
                    public void onReady() {
                    }

                    @Override
                    public void onCancel() {
                        ((LoginHolderActivity) getActivity()).backToTop();
                    }

                    @Override
                    public void onErrorConfirm() {
                        ((LoginHolderActivity) getActivity()).backToTop();
                    }

                    @Override
                    public void onContinue() {
                        initMsgSender();
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that cannot be parsed is handled like a network error.
                onError(new VolleyError(e));
            }


        }

        @Override
        public void onError(VolleyError error) {
            // Without the bind status no code is sent: the user is told and goes back to the first
            // page, as after a bind error.
            Util.alert(getActivity(), null, Util.getString(getActivity(), R.string.network_error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((LoginHolderActivity) getActivity()).backToTop();
                }
            });
        }
    };


    /**
     * A reply counts as sent only when it is non-null and its error key is missing or JSON null;
     * any other reply goes to handleSendError. The countdown started by the caller keeps running
     * in either case.
     */
    UtilVolley.JsonResponse deviceSendActCodeResponse = new UtilVolley.JsonResponse() {
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            try {
                if (response == null || !response.isNull("error")) {
                    Log.d(TAG, "error:" + (response == null ? null : response.getJSONObject("error")));
                    handleSendError();
                } else {//发送成功，
                    Log.d(TAG, "success");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A network failure of the send is not reported to the user.
        @Override
        public void onError(VolleyError error) {
        }
    };
    /**
     * Reply of DevicesModel.activate. Success means activated is true inside core_device; false,
     * or a reply that cannot be parsed, shows an alert and re-enables submitting.
     */
    UtilVolley.JsonResponse activateResponse = new UtilVolley.JsonResponse() {
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            Log.d(TAG, " response " + response);
            try {
                boolean activated = response.getJSONObject("core_device").getBoolean("activated");
                if (activated) {
                    Log.d(TAG, " 成功 ");
                    // The city check starts only after the user confirms the success alert.
                    Util.alert(getActivity(), null, "验证成功", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Log.d(TAG, "检测城市是否支持...");
                            //检测城市是否支持
                            SupCityVerifyHelper verifyHelper = new SupCityVerifyHelper(getActivity(), new CityVerifyHelper.OnCityVerifyResult() {
                                @Override
                                public void onSuccess(String city, boolean isPassVerify, JSONObject homeJson) {
                                    Log.d(TAG, " 检测城市成功.");
                                    // The user may have gone back while the city was checked.
                                    if (getActivity() == null) return;
                                    Intent intent = new Intent(getActivity(), HolderActivity.class);
                                    // homeJson must be non-null here, since toString is called on
                                    // it.
                                    intent.putExtra("p_home_json", homeJson.toString());
                                    intent.putExtra("p_city", city);
                                    intent.putExtra("p_is_pass_city_verify", isPassVerify);
                                    mDone.showSuccess();
                                    // The current activity is finished after HolderActivity
                                    // starts, so back does not return to this page.
                                    getActivity().startActivity(intent);
                                    getActivity().finish();
                                }

                                @Override
                                public void onError(String city, boolean isPassVerify, JSONObject homeJson, String msg) {
                                    Log.d(TAG, "检测城市出错：" + msg);
                                    // The device is activated all the same: HolderActivity shows
                                    // that the city is not supported, as after a login.
                                    onSuccess(city, isPassVerify, homeJson);
                                }
                            });
                            //执行城市检测
                            verifyHelper.startVerify(Dalrirel.getUserId());

                        }
                    });

                } else {
                    Util.alert(getActivity(), "验证码输入错误\n请重新输入");
                    mDone.hideProgressBar();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Util.alert(getActivity(), "验证出错，请重试");
                mDone.hideProgressBar();
            }


        }

        @Override
        public void onError(VolleyError error) {
            // A network error shows its message in a toast and lets the user submit again.
            Util.toast(getActivity(), "Error:" + error.getMessage());
            mDone.hideProgressBar();
        }
    };

    /**
     * Reply of UserModel.fetchUserInfo, used only when the arguments carry no phone. The pay_user
     * phone is appended to the tips text; parse and network failures leave the text as it was.
     */
    UtilVolley.JsonResponse userShowResponse = new UtilVolley.JsonResponse() {
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            try {
                JSONObject payUser = response.getJSONObject("pay_user");
                mTips.append(payUser.getString("phone"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(VolleyError error) {

        }
    };


}
