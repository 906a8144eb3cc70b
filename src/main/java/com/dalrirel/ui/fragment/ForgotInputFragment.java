/*
 * First step of a password reset: the user enters a phone number, which is checked for emptiness
 * and mobile format before the server is asked for the account with that number. When the response
 * carries an account id, a ForgotFragment is built with the phone and id as arguments and shown
 * through LoginHolderActivity.changePage. Otherwise the progress bar is hidden and an alert is
 * shown. The action bar's back holder calls the activity's back press, and onStart restores its
 * left title each time the fragment starts.
 */
package com.dalrirel.ui.fragment;

import android.app.Fragment;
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
import com.android.volley.toolbox.NetworkImageView;
import com.dalrirel.helper.UActionBar;
import com.dalrirel.myinterface.ActionBarOperation;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.LoginHolderActivity;
import com.dalrirel.uapp.R;
import com.dalrirel.uapp.model.AccountsModel;
import com.dalrirel.ui.DEditText;
import com.dalrirel.ui.LoadingButton;
import com.dalrirel.utils.DataVerify;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;
import com.dalrirel.utils.ValidEmpty;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotInputFragment extends Fragment implements View.OnClickListener {


    private NetworkImageView mCaptchaImage;
    private DEditText mPhoneEt;
    private DEditText mCaptchaEt;
    private LoadingButton mNextBtn;
    /**
     * Read from the field on each Next tap and kept so showResponse can pass the same number to
     * the next page.
     */
    private String mPhone;
    private String mCaptcha;
    private TextView mTipsTv;
    private UActionBar mUActionBar;



    private final String TAG = "FrogotInputFragment";



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forgot_input_fragment,null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must implement ActionBarOperation or the cast throws.
        ActionBarOperation actionOp = (ActionBarOperation)getActivity();
        mUActionBar = actionOp.getUActionBar();
        mUActionBar.setTitle("找回密码");

        LinearLayout leftLiner =  (LinearLayout) mUActionBar.getViewById(R.id.caction_back_holder);
        leftLiner.setVisibility(View.VISIBLE);
        leftLiner.setOnClickListener(this);
        ((TextView)mUActionBar.getViewById(R.id.caction_left_title)).setText("返回");

        ImageView leftButton =  (ImageView)mUActionBar.getViewById(R.id.caction_back);
        leftButton.setVisibility(View.VISIBLE);




        mPhoneEt = (DEditText) view.findViewById(R.id.forgot_input_phone);


        mNextBtn = (LoadingButton) view.findViewById(R.id.forgot_input_next);


        mNextBtn.setOnClickListener(this);

        ArrayList<EditText> edits = new ArrayList<>();
        edits.add(mPhoneEt);
        ValidEmpty.setEmptyWatcher(edits,mNextBtn);

        mPhoneEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter key-up is routed through onClick with the Next button, so it passes the
                // same empty and format checks as a tap.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    onClick(mNextBtn);
                }
                return false;
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.caction_back_holder:
                getActivity().onBackPressed();
                break;
            case R.id.forgot_input_next:
                Log.d(TAG, " Next");
                mPhone = mPhoneEt.getText().toString();
                // Empty input gets the empty alert before the format is checked; only a number
                // that DataVerify.isMobileNO accepts reaches the request.
                if(mPhone.isEmpty()){
                    Util.alert(getActivity(), Util.getString(getActivity(), R.string.alert_empty));

                }else if(!DataVerify.isMobileNO(mPhone)){
                    Util.alert(getActivity(), Util.getString(getActivity(), R.string.alert_phone_format_error));
                }else if(mNextBtn.isEnabled()){
                    // Enter comes here too; while a lookup runs the button is disabled and no
                    // second one starts.
                    mNextBtn.showProgressBar();

                    // Looks the account up by phone alone, passing 0 and null for the other lookup
                    // arguments.
                    AccountsModel.show(0,null, null, mPhone,showResponse);
                }
                break;

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so the back label and its visibility are set
        // again whenever the fragment returns.
        TextView leftTitle = (TextView)mUActionBar.getViewById(R.id.caction_left_title);
        leftTitle.setText("返回");
        leftTitle.setVisibility(View.VISIBLE);
    }

    UtilVolley.JsonResponse showResponse = new UtilVolley.JsonResponse(){
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {

            try {
                // A missing account object or a missing id throws JSONException, which is reported
                // as no user bound to the number.
                JSONObject account = response.getJSONObject("account");
                int userId = account.getInt("id");
                //有这个用户
                ForgotFragment frg = new ForgotFragment();
                Bundle args = new Bundle();
                args.putString(ForgotFragment.ARG_PHONE, mPhone);
                args.putInt(ForgotFragment.ARG_USER_ID, userId);
                // The progress bar is not hidden on this path, because the page is replaced
                // instead.
                frg.setArguments(args);
                // The user may have gone back while the lookup ran.
                if (getActivity() == null) return;
                ((LoginHolderActivity)getActivity()).changePage(frg);

            } catch (JSONException e) {
                e.printStackTrace();
                Util.alert(getActivity(),"您输入的手机号未绑定用户");
                mNextBtn.hideProgressBar();
            }

        }

        @Override
        public void onError(VolleyError error) {
            // A failed request hides the progress so the user can tap Next again.
            Util.alert(getActivity(), Util.getString(getActivity(), R.string.network_error));
            mNextBtn.hideProgressBar();
        }
    };
}
