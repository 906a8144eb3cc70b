/*
 * Binds a phone number to the signed-in account through a chain of three requests, then moves on
 * to VerifyFragment. Tapping next, or pressing Enter in the phone field, checks the number with
 * DataVerify.isMobileNO, puts mNext into its loading state and asks AccountsModel.show about that
 * number. accountShowResponse, accountUpdateResponse and coreDeviceIdResponse each start the next
 * request only on success, and every failure path calls hideProgressBar so the button is enabled
 * again. The host activity must implement ActionBarOperation and be a LoginHolderActivity for the
 * final page change, and the fragment needs an arguments bundle.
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
import com.dalrirel.uapp.model.DevicesModel;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.ui.LoadingButton;
import com.dalrirel.utils.DataVerify;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;
import com.dalrirel.utils.ValidEmpty;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定手机号界面
 * 1. 检测手机号是否被绑定 {@link com.dalrirel.uapp.model.AccountsModel }
 * 2. 获取用户的DeviceId
 * 3. 获取用户的core_device id {@link com.dalrirel.uapp.model.DevicesModel}
 * 4. 跳转到输入短信验证码界面{@link VerifyFragment}
 */

public class BindFragment extends Fragment implements View.OnClickListener {

    private final String TAG = "BindFragment";
    private UActionBar mActionBar;
    private LoadingButton mNext;
    private EditText mPhoneEt;
    /**
     * Filled from the core_device reply and passed on as arg_device_int_id.
     */
    private String mCoreDeviceId;
    /**
     * Argument key for the old password. The fragment must be created with an arguments bundle, or
     * onViewCreated throws. A missing key yields null, which is passed on to AccountsModel.update.
     */
    public static final String ARG_OLD_PWD = "old_password";
    private String mOldPwd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_ attributes are not resolved against the
        // container; the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.activity_bind_phone, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ActionBarOperation) getActivity()).setTitle(Util.getString(getActivity(), R.string.page_bind));
        mActionBar = ((ActionBarOperation) getActivity()).getUActionBar();
        // The action bar's back holder is routed through onClick, whose caction_back_holder case
        // calls onBackPressed.
        LinearLayout leftLiner = (LinearLayout) mActionBar.getViewById(R.id.caction_back_holder);
        leftLiner.setVisibility(View.VISIBLE);
        leftLiner.setOnClickListener(this);
        TextView leftTitle = (TextView) mActionBar.getViewById(R.id.caction_left_title);
        leftTitle.setText("返回");
        ImageView leftButton = (ImageView) mActionBar.getViewById(R.id.caction_back);
        leftButton.setVisibility(View.VISIBLE);

        mNext = (LoadingButton) view.findViewById(R.id.bind_next);
        mPhoneEt = (EditText) view.findViewById(R.id.bind_phone);

        ArrayList<EditText> edits = new ArrayList<EditText>();
        edits.add(mPhoneEt);
        ValidEmpty.setEmptyWatcher(edits, mNext);
        mNext.setOnClickListener(this);

        mOldPwd = getArguments().getString(ARG_OLD_PWD);

        // Releasing Enter in the phone field acts as a tap on mNext; returning false lets the key
        // still reach the EditText's normal handling.
        mPhoneEt.setOnKeyListener(
                new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                            onClick(mNext);
                        }

                        return false;
                    }
                }
        );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.caction_back_holder:
                getActivity().onBackPressed();
                break;
            case R.id.bind_next:
                // If the format check fails, an alert is shown whose button clears the field, and
                // no request is sent.
                if (DataVerify.isMobileNO(mPhoneEt.getText().toString())) {
                    // Enter in the field comes here too: while the chain runs the button stays
                    // disabled, and nothing more starts.
                    if (!mNext.isEnabled()) break;
                    mNext.showProgressBar();
                    // The reply to this lookup by the entered number goes to accountShowResponse.
                    AccountsModel.show(0, null, null, mPhoneEt.getText().toString(), accountShowResponse);
                } else {
                    Util.alert(getActivity(), "提示", "您输入手机号格式有误，请重新输入", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mPhoneEt.setText("");
                            dialog.dismiss();

                        }
                    });
                }
                break;
        }
    }

    UtilVolley.JsonResponse accountShowResponse = new UtilVolley.JsonResponse() {
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            Log.d(TAG, " response " + response);
            try {
                String phone = response.getString("account");
                Log.d(TAG, "account " + phone);
                // A JSON null for account reads back as the text null and counts as not bound, so
                // {"account":null} leads to the update, while any other value raises the
                // already-bound alert. A missing account key throws and only restores the button.
                if (phone == null || phone.equals("null")) {
                    Log.d(TAG, " 更新手机号" + mPhoneEt.getText() + "  userID" + Dalrirel.getUserId());
                    // The update carries the old password from the arguments and the current field
                    // text as the new phone.
                    AccountsModel.update(Dalrirel.getUserId(), null, null, mOldPwd, null, mPhoneEt.getText().toString(), accountUpdateResponse);

                } else {

                    mNext.hideProgressBar();
                    Util.alert(getActivity(), "提示", "手机号已被绑定\n请重新输入新的手机号", null);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                mNext.hideProgressBar();
            }
        }

        @Override
        public void onError(VolleyError error) {
            // A failed lookup only re-enables the button; unlike the later steps, it shows no
            // alert.
            mNext.hideProgressBar();
        }
    };

    UtilVolley.JsonResponse accountUpdateResponse = new UtilVolley.JsonResponse() {
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            Log.d(TAG, " response " + response);
            try {
                // Success is decided by absence: getJSONObject throws when there is no error
                // object, and that catch continues the chain. A reply like {"error":{...}} alerts
                // and stops.
                response.getJSONObject("error");
                mNext.hideProgressBar();
                Util.alert(getActivity(), "绑定手机号码失败，请重试");
            } catch (JSONException e) {
                // The device id from Dalrirel is used to look up the core device record, answered
                // in coreDeviceIdResponse.
                DevicesModel.show(Dalrirel.getDeviceId(getActivity()), coreDeviceIdResponse);
            }
        }

        @Override
        public void onError(VolleyError error) {
            mNext.hideProgressBar();
            Util.alert(getActivity(), "绑定手机号码失败，请重试");
        }
    };

    UtilVolley.JsonResponse coreDeviceIdResponse = new UtilVolley.JsonResponse() {
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            try {
                JSONObject deviceJson = response.getJSONObject("core_device");
                // Stored as text, so an id of 42 becomes "42".
                mCoreDeviceId = "" + deviceJson.getInt("id");
                // No success handler is set on mNext here, and the page change below does not wait
                // for the success animation.
                mNext.showSuccess();
                VerifyFragment frag = new VerifyFragment();
                Bundle args = new Bundle();
                args.putString("arg_phone", mPhoneEt.getText().toString());
                args.putString("arg_device_int_id", mCoreDeviceId);
                args.putBoolean("arg_need_check_if_device_or_phone_can_bind", true);
                frag.setArguments(args);
                // The user may have left the page with back while the chain ran.
                if (getActivity() == null) return;
                ((LoginHolderActivity) getActivity()).changePage(frag);
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply without a core_device object or a numeric id ends the chain with an
                // alert.
                mNext.hideProgressBar();
                Util.alert(getActivity(), "绑定手机号码失败，请重试");
            }
        }

        @Override
        public void onError(VolleyError error) {
            mNext.hideProgressBar();
            Util.alert(getActivity(), "绑定手机号码失败，请重试");

        }
    };
}
