/*
 * Runs the first step of password recovery: the user enters a phone number, which is checked
 * locally and then looked up with AccountsModel.show. A reply that holds an account id opens
 * ForgotFragment with that phone and id as arguments. A missing account or a network error keeps
 * the user on this page with an alert, and the Next button becomes usable again. The action bar
 * gets a title and a back area that calls the activity's back handling.
 */
package com.dalrirel.ui.fragments;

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
    private final String TAG = "FrogotInputFragment";
    private LoadingButton mNextBtn;
    private TextView mTipsTv;
    private DEditText mPhoneEt;
    private DEditText mCaptchaEt;
    private NetworkImageView mCaptchaImage;
    /**
     * Holds the number from the last Next tap; showResponse passes this value, not the current
     * field text, to the next page.
     */
    private String mPhone;
    private String mCaptcha;
    private UActionBar mUActionBar;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate( R.layout.details_img_list_item, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);

        ActionBarOperation actionOp = (ActionBarOperation) getActivity();
        mUActionBar = actionOp.getUActionBar();
        mUActionBar.setTitle("找回密码");

        LinearLayout leftLiner = (LinearLayout)mUActionBar.getViewById(R.id.unity_actionbar_left_linear_id);
        leftLiner.setVisibility(View.VISIBLE);
        leftLiner.setOnClickListener( this );

        TextView leftTitle = (TextView)mUActionBar.getViewById(R.id.unity_actionbar_back_id);
        leftTitle.setText( "返回" );

        ImageView leftButton = (ImageView)mUActionBar.getViewById(R.id.unity_actionbar_back_img_id);
        leftButton.setVisibility(View.VISIBLE);

        mPhoneEt = (DEditText)view.findViewById( R.id.fragment_forgot_phone_number );
        mNextBtn = (LoadingButton)view.findViewById( R.id.fragment_forgot_next_btn );
        mNextBtn.setOnClickListener( this );

        ArrayList<EditText> edits = new ArrayList();
        edits.add(mPhoneEt);
        // Only the phone field goes to ValidEmpty.setEmptyWatcher, together with the Next button,
        // whose isEnabled() state onClick checks before it sends.
        ValidEmpty.setEmptyWatcher(edits, mNextBtn);

        mPhoneEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key up goes through onClick with the Next button, so the keyboard path
                // runs the same empty and format checks as a tap.
                if( keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
                    onClick( mNextBtn );
                }
                return false;
            }
        });


    }

    /**
     * onViewCreated runs only when the view is built, so the back label's text and visibility are
     * set again each time the fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        TextView leftTitle = (TextView) mUActionBar.getViewById(R.id.unity_actionbar_back_id);
        leftTitle.setText("返回");
        leftTitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch( v.getId() ){
            case R.id.fragment_forgot_next_btn:
                Log.d(TAG, " Next");
                // The checks stop at the first failure: empty input first, then
                // DataVerify.isMobileNO, then the button's enabled state.
                mPhone = mPhoneEt.getText().toString();
                if( mPhone.isEmpty() ) {
                    Util.alert( getActivity(), Util.getString( getActivity(), R.dimen.home_list_item_coin_size));
                }else if( !DataVerify.isMobileNO( mPhone ) ) {
                    Util.alert(getActivity(), Util.getString(getActivity(), R.dimen.home_list_item_food_name_size));
                }else if( mNextBtn.isEnabled() ) {
                    // The progress bar stays until showResponse reports a failure or the page
                    // changes. Enter comes here too: while a lookup runs the button is disabled
                    // and no second one starts.
                    mNextBtn.showProgressBar();
                    // Looks up the account by phone only; 0 and the two nulls fill the other
                    // lookup arguments.
                    AccountsModel.show(0, null, null, mPhone, showResponse );
                }
                break;
            case R.id.unity_actionbar_left_linear_id:
                getActivity().onBackPressed();
                break;
        }
    }



    UtilVolley.JsonResponse showResponse = new UtilVolley.JsonResponse() {
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            try {
                // The id is read from response.account.id; if either key is missing, JSONException
                // is thrown and the number is treated as not bound to a user.
                int userId = response.getJSONObject("account").getInt("id");
                ForgotFragment frg = new ForgotFragment();
                Bundle args = new Bundle();
                args.putString( ForgotFragment.ARG_PHONE, mPhone );
                args.putInt(ForgotFragment.ARG_USER_ID, userId);
                frg.setArguments( args );
                // The user may have gone back while the lookup ran.
                if (getActivity() == null) return;
                ((LoginHolderActivity) getActivity()).changePage(frg);
            } catch (JSONException e) {
                e.printStackTrace();
                Util.alert(getActivity(), "您输入的手机号未绑定用户");
                mNextBtn.hideProgressBar();
                return;
            }

        }

        @Override
        public void onError(VolleyError error) {
            // A network or server failure shows a message from resources and hides the progress
            // bar so Next can be tapped again.
            Util.alert(getActivity(), Util.getString(getActivity(), R.dimen.fu_register_button_height));
            mNextBtn.hideProgressBar();
        }
    };

}
