/*
 * Loads the wallet screen's data: the coin balance, a UInfo limit and current value, the server
 * time, the voucher count, and paged income or expense lists. Three requests (pay user, UInfo,
 * server time) are attached to one MultiRequestManager, and each request's own callback renders
 * its part. The manager's ready handler then combines the stored PayUser with the server time to
 * show the current month, its remaining days, and the balance minus the coming balance. The load
 * methods only send requests, so callers must start loadPayUser, loadUInfo and loadServerDate to
 * get the combined status. Vouchers and timelines use independent callbacks.
 */
package com.dalrirel.uapp_mvp.presenters;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dalrirel.adapter.item.TimeLineItem;
import com.dalrirel.helper.MultiJsonRequest;
import com.dalrirel.helper.MultiRequest;
import com.dalrirel.helper.MultiRequestManager;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.model.SessionsModel;
import com.dalrirel.uapp.model.TransactionsModel;
import com.dalrirel.uapp.model.UserModel;
import com.dalrirel.uapp.model.VoucherModel;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.uapp_mvp.interfaces.WalletConst;
import com.dalrirel.uapp_mvp.iviews.IWalletView;
import com.dalrirel.uapp_mvp.models.PayUser;
import com.dalrirel.uapp_mvp.models.ServerSessions;
import com.dalrirel.uapp_mvp.models.UInfo;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletPresenter extends BasePresenter implements WalletConst {
    private IWalletView mWalletView;
    private PayUser mPayUser;
    public WalletPresenter(IWalletView view) {
        this.mWalletView = view;
        // The multiRequestManager field initializer runs before this constructor body, so the
        // manager already exists when initMultiRequest attaches the requests.
        initMultiRequest();

    }

    /**
     * Kept as fields so the load methods can send them and the ready handler can read the server
     * time response.
     */
    MultiJsonRequest mPayUserRequest, mUInfoRequest, mServerTimeRequest;
    MultiRequestManager multiRequestManager = new MultiRequestManager();

    private void initMultiRequest() {
        multiRequestManager.setOnReadyHandler(new MultiRequestManager.IOnReady() {
            @Override
            public void onReady(int id, MultiRequest.RequestState state) {
                // Only the SUCCESS state changes anything; for other states, loading stays
                // visible.
                if(state == MultiRequest.RequestState.SUCCESS) {
                    mWalletView.hideLoading();
                    mWalletView.showUStatus();
                    Gson gson = new Gson();
                    ServerSessions serverSessions=null;
                    // The server time request's own callback is empty, so its body is read here
                    // from the request itself.
                    if(mServerTimeRequest.getResponseJsonObject() != null){
                        serverSessions = gson.fromJson(mServerTimeRequest.getResponseJsonObject().toString(),ServerSessions.class) ;
                    }else{
                        Log.e(TAG, " ServerSession response is null");
                    }


                    // mPayUser is set only by a successful pay-user callback. Without it, or
                    // without a parsed server time, only the loading and status views change.
                    if(mPayUser != null && serverSessions!=null){
                        Calendar calendar =  Util.parseDate(serverSessions.getCurrent_time());
                        int currentMonth = calendar.get(Calendar.MONTH)+1;
                        int currentYear = calendar.get(Calendar.YEAR);
                        int lastDay = Util.getMonthLastDay(currentYear,currentMonth);
                        // Counts the days left including today: on day 28 of a 30-day month, 30 -
                        // 28 + 1 = 3. Any non-positive result is clamped to 0.
                        int remainDayCount = lastDay -calendar.get(Calendar.DAY_OF_MONTH) + 1;
                        if(remainDayCount <= 0){remainDayCount = 0;}

                        // The balance minus the coming balance, never below 0: a balance of 500
                        // and a coming balance of 320 give 180.
                        int outDateCoinCount = mPayUser.getBalance() - mPayUser.getComing_balance();
                        if(outDateCoinCount < 0){
                            outDateCoinCount = 0;
                        }
                        mWalletView.renderUStatusInfo(currentMonth,remainDayCount,outDateCoinCount);
                    }

                }
            }
        });


        mPayUserRequest = new MultiJsonRequest(new UtilVolley.JsonResponse() {
            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {

                try {
                    JSONObject payUser = response.getJSONObject("pay_user");
                    Gson gson = new Gson();
                    // Stored for the ready handler as well as rendered here. Any failure is caught
                    // broadly and leaves mPayUser as it was.
                    mPayUser = gson.fromJson(payUser.toString(), PayUser.class);
                    mWalletView.renderUserCoinCount(mPayUser.getBalance());

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(VolleyError error) {

            }
        });

        mUInfoRequest = new MultiJsonRequest(new UtilVolley.JsonResponse() {
            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {

                Gson gson = new Gson();
                // The whole response maps to UInfo, unlike the pay-user data, which is nested
                // under pay_user.
                UInfo uinfo = gson.fromJson(response.toString(), UInfo.class);
                mWalletView.renderUProgress(uinfo.getLimit(),uinfo.getCurrent());

            }

            @Override
            public void onError(VolleyError error) {

            }
        });

        mServerTimeRequest = new MultiJsonRequest(new UtilVolley.JsonResponse() {
            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {

            }

            @Override
            public void onError(VolleyError error) {

            }
        });
        multiRequestManager.attach(mPayUserRequest);
        multiRequestManager.attach(mUInfoRequest);
        multiRequestManager.attach(mServerTimeRequest);
    }

    public boolean isUStatusLoaded() {
        return multiRequestManager != null? multiRequestManager.isReady():false;
    }

    public void loadPayUser() {
        // Each load call sends one tracked request. loadUInfo uses the current user id from
        // Dalrirel.
        UserModel.fetchUserInfo(mPayUserRequest);
    }

    public void loadUInfo() {
        UserModel.getUInfo(Dalrirel.getUserId(),mUInfoRequest);
    }

    public void loadServerDate() {
        SessionsModel.getSessions(mServerTimeRequest);
    }


    public void loadVoucher() {

        VoucherModel.getIndex(new UtilVolley.JsonResponse() {
            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {
                try {
                    // Only the number of pay_tickets entries is rendered, not their content.
                    JSONArray vouchers =  response.getJSONArray("pay_tickets");
                    mWalletView.renderVoucher(vouchers.length());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }


    public void loadTimeLineList(final int type, final int page) {
        UtilVolley.JsonResponse timelineResponse = new UtilVolley.JsonResponse() {
            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {
                ArrayList<TimeLineItem> timelineList = new ArrayList<TimeLineItem>();
                try {
                    JSONArray timelineJArr = response.getJSONArray("pay_transactions");
                    for (int i = 0; i < timelineJArr.length(); i++) {
                        // Each transaction becomes a TimeLineItem with 0 as its first argument. An
                        // empty array still renders an empty list for that page.
                        timelineList.add(new TimeLineItem(0,timelineJArr.getJSONObject(i)));
                    }
                    // page, PER_PAGE and type are passed back so the view can place the rows in
                    // the right tab and page.
                    mWalletView.renderTimeLineList(timelineList,page,PER_PAGE,type);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // The loading ends as it does when the page is shown.
                mWalletView.hideLoading();
            }

        };

        // Only the income and expense tab types send a request. Any other type does nothing, and
        // no callback fires.
        switch (type) {
            //收入
            case TAB_TYPE_INCOME:
                TransactionsModel.getIncome(page, PER_PAGE, timelineResponse);
                break;
            //支出
            case TAB_TYPE_EXPAND:
                TransactionsModel.getExpend(page, PER_PAGE, timelineResponse);

                break;
        }

    }
}
