/*
 * Decides whether the user's current city is supported and, if it is, gathers the home data, a
 * pre-home image and a merchant limit into one JSON result for the inherited result handler.
 * startVerify either fetches home directly for the configured master user or locates the device,
 * checks the city against the pay_cities list, and only then fetches home. The home response
 * writes "home" into the shared mHomeAndLimitJson and starts the image and limit requests, which
 * the constructor attached to mMultiRequestManager. The manager's callback turns the reported
 * state into one onSuccess or onError call, using the shared mCityName and mHomeAndLimitJson.
 */
package com.dalrirel.helper;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.StaticArg;
import com.dalrirel.uapp.model.AccountsModel;
import com.dalrirel.uapp.model.HomeModel;
import com.dalrirel.uapp.model.PayCity;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupCityVerifyHelper extends CityVerifyHelper {
    public static final String TAG = "SupCityVerifyHelper";

    /**
     * Reads pay_cities into a PayCity list through Gson and a TypeToken; a non-empty list means
     * the city is supported, so home is fetched next for the same city and user.
     */
    private UtilVolley.JsonResponse onSupportCityResponse = new UtilVolley.JsonResponse() {
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            try {
                JSONArray payCities = response.getJSONArray("pay_cities");
                Gson gson = new Gson();
                ArrayList<PayCity> cities = gson.fromJson(payCities.toString(),
                        new TypeToken<ArrayList<PayCity>>() {
                        }.getType());
                if (cities != null && cities.size() > 0) {
                    HomeModel.fetchHome(mCityName, mUserId, onHomeResponse);
                } else {
                    // An empty list reports the city as unsupported with whatever
                    // mHomeAndLimitJson holds at that point, and no home request starts.
                    mResultHandler.onError(mCityName, false, mHomeAndLimitJson, "不支持此城市");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onError(VolleyError error) {
            // A network failure in the city lookup is reported at once with Volley's error
            // message, before any home data exists.
            mResultHandler.onError(mCityName, false, mHomeAndLimitJson, error.getMessage());
        }
    };

    private UtilVolley.JsonResponse onHomeResponse = new UtilVolley.JsonResponse() {
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            try {
                // Home is stored before either follow-up request starts, so it is already in
                // mHomeAndLimitJson when a result is reported.
                mHomeAndLimitJson.put("home", response);
                // The image is loaded only when home has a non-null city with a non-null image;
                // otherwise the image request is marked SUCCESS so a missing image alone does not
                // fail verification.
                if (!response.isNull("city") && !response.getJSONObject("city").isNull("image")) {
                    String prehomeImage = response.getJSONObject("city").getString("image");
                    loadPreHomeImage(prehomeImage, mMultiPreHomeImageRequest);
                } else {
                    mMultiPreHomeImageRequest.onReady(MultiRequest.RequestState.SUCCESS);
                }
                if (!response.isNull("geofences") && response.getJSONArray("geofences").length() > 0) {
                    // Only the first geofence's merchant_id is used for the limit request; with no
                    // geofences the limit request is marked ERROR instead.
                    String geoId = response.getJSONArray("geofences").getJSONObject(0).getString("merchant_id");
                    AccountsModel.getLimit(geoId, mMultiLimitRequest);
                } else {
                    mMultiLimitRequest.onReady(MultiRequest.RequestState.ERROR);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed home body, such as city not being an object or a geofence without
                // merchant_id, marks both requests failed so the manager still gets a state for
                // each.
                mMultiPreHomeImageRequest.onReady(MultiRequest.RequestState.ERROR);
                mMultiLimitRequest.onReady(MultiRequest.RequestState.ERROR);

            }
        }

        @Override
        public void onError(VolleyError error) {
            // Without home data neither request starts: both are marked as failed, so the error is
            // reported.
            mMultiPreHomeImageRequest.onReady(MultiRequest.RequestState.ERROR);
            mMultiLimitRequest.onReady(MultiRequest.RequestState.ERROR);
        }
    };

    private MultiRequestManager mMultiRequestManager = new MultiRequestManager(
            new MultiRequestManager.IOnReady() {
                @Override
                public void onReady(int id, MultiRequest.RequestState state) {
                    switch (state) {
                        case SUCCESS:
                            mResultHandler.onSuccess(mCityName, true, mHomeAndLimitJson);
                            break;
                        case ERROR:
                            mResultHandler.onError(mCityName, false, mHomeAndLimitJson, "不支持当前城市");
                            break;
                        case DEFAULT:
                            Log.e(TAG, "Default  : onReady");
                            break;
                        default:
                            break;
                    }
                }
            }
    );

    /**
     * Stores the limit body under "limit", next to "home", so a successful result carries both
     * objects.
     */
    private MultiJsonRequest mMultiLimitRequest = new MultiJsonRequest(new UtilVolley.JsonResponse() {
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            Log.d(TAG, "response : " + response.toString());
            try {
                mHomeAndLimitJson.put("limit", response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(VolleyError error) {

        }
    });

    /**
     * Volley's ImageLoader can call onResponse immediately with a null bitmap before the load
     * ends, so only a real bitmap is put into StaticArg.
     */
    private MultiImageRequest mMultiPreHomeImageRequest = new MultiImageRequest(new ImageLoader.ImageListener() {
        @Override
        public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
            if (imageContainer.getBitmap() != null) {
                StaticArg.setBitmapArg(imageContainer.getBitmap());
            }
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {

        }
    });

    public SupCityVerifyHelper(Context context, OnCityVerifyResult handler) {
        super(context, handler);
        // Attaching here ties exactly these two requests to the manager for every verification
        // this helper runs.
        mMultiRequestManager.attach(mMultiLimitRequest);
        mMultiRequestManager.attach(mMultiPreHomeImageRequest);
    }

    @Override
    public void startVerify(int userId) {
        mUserId = userId;
        // The user id is compared as a string with the configured master id; the master user skips
        // location and the city support check.
        if (("" + userId).equals(AppConfig.getMasterUserId())) {
            mCityName = AppConfig.getMasterCity();
            HomeModel.fetchHome(AppConfig.getMasterCity(), userId, onHomeResponse);
        } else {
            // Other users are located first; the located city name drives the support check, and
            // the home fetch reads mUserId later.
            LocationHelper locationHelper = new LocationHelper(mContext, new LocationHelper.OnLocationListener() {
                @Override
                public void onLocationSuccess(AMapLocation location) {
                    mCityName = location.getCity();
                    Log.i(TAG, "mCityName:" + Uri.encode(mCityName));
                    if (mCityName != null) {
                        HomeModel.fetchCity(mCityName, onSupportCityResponse);
                    } else {
                        // With no city name only a toast is shown and the handler is not called.
                        Toast.makeText(mContext, "定位失败,请检查网络并重试。", Toast.LENGTH_LONG).show();
                    }
                }
            });
            locationHelper.startLocation();
        }
    }

    /**
     * Holds -1 until startVerify sets it.
     */
    private int mUserId = -1;

}
