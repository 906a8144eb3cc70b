/*
 * Decides whether the user's city is supported and, if so, gathers the home data, a limit record
 * and a pre-home image before reporting success. startVerify gets a city, fixed for the master
 * user and otherwise from a location fix, then fetches home data. onHomeResponse checks the list
 * for a store entry and then starts the image load and the limit request. goSuccess fires only
 * once both mIsLimitDataLoaded and mPreHomeImgLoaded are set. Results go to the OnCityVerifyResult
 * handler along with the shared mHomeAndLimitJson.
 */
package com.dalrirel.helper;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp.StaticArg;
import com.dalrirel.uapp.model.AccountsModel;
import com.dalrirel.uapp.model.HomeModel;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.utils.DensityHelper;
import com.dalrirel.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityVerifyHelper {
    private static final String TAG = "CityVerifyHelper";
    /**
     * Together with mPreHomeImgLoaded this gates goSuccess; both start false, and the callbacks
     * may set them in either order.
     */
    private boolean mIsLimitDataLoaded =false;
    private boolean mPreHomeImgLoaded =false;
    /**
     * Accumulates the home response under "home" and the limit response under "limit"; the same
     * object is passed to both the success and the error callbacks.
     */
    protected JSONObject mHomeAndLimitJson = new JSONObject();
    protected String mCityName;
    protected Context mContext;
    /**
     * Set true once the home list contains a store entry, and set false on the home-level error
     * paths before goError.
     */
    protected boolean mIsPassed = false;

    public interface OnCityVerifyResult {
        public void onError(String cityName, boolean isPassed, JSONObject data, String msg);
        public void onSuccess(String city, boolean isPassed, JSONObject data);
    }

    protected OnCityVerifyResult mResultHandler;

    public CityVerifyHelper(Context context, OnCityVerifyResult resultHandler) {
        this.mContext = context;
        this.mResultHandler = resultHandler;
    }

    public void startVerify(final int userId) {
        Log.d(TAG, " Start Verify userId" + userId);
        // The id is compared as a string; the master user skips location and uses the configured
        // city, and mCityName is not set on this path, so callbacks get its current value.
        if(("" +userId).equals(AppConfig.getMasterUserId())) {
            HomeModel.fetchHome(AppConfig.getMasterCity(), userId, onHomeResponse);
        }else {
            LocationHelper locationHelper = new LocationHelper(mContext, new LocationHelper.OnLocationListener() {
                @Override
                public void onLocationSuccess(AMapLocation location) {
                    mCityName = location.getCity();

                    Log.i(TAG, "mCityName:" +Uri.encode(mCityName));
                    // With no city only a toast is shown, and the result handler is not called.
                    if(mCityName !=null) {
                        HomeModel.fetchHome(mCityName, userId, onHomeResponse);
                    }else{
                        Toast.makeText(mContext, "定位失败,请检查网络并重试。", Toast.LENGTH_LONG).show();
                    }
                }
            });
            locationHelper.startLocation();
        }
    }

    protected void loadPreHomeImage(String sourceUrl, ImageLoader.ImageListener listener) {
        try {
            int targetSize = DensityHelper.getDisplay().getWidth();
            // The height is turned into a float first so the division is not integer division;
            // e.g. a 1080x1920 display gives 1.78.
            float screenRatio = Float.parseFloat(""+DensityHelper.getDisplay().getHeight()) / DensityHelper.getDisplay().getWidth();
            float imageRatio = 1f;
            if (screenRatio > imageRatio) {
                // A screen taller than wide uses the width times the 1.0 ratio, so on a 1080x1920
                // display targetSize stays 1080.
                targetSize = (int) (DensityHelper.getDisplay().getWidth() * imageRatio);
            }
            Log.d(TAG, " targetSize " + targetSize);

            BaseApplication.getUtilVolley().getImageLoader().get(ImgHelper.genImgUrl(sourceUrl, targetSize), listener);

        } catch (Exception ex) {
            // Exceptions are only printed, and the listener is then never called, so
            // mPreHomeImgLoaded stays false and success is never reported.
            ex.printStackTrace();
        }
    }

    private UtilVolley.JsonResponse onHomeResponse = new UtilVolley.JsonResponse() {
        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {

            try {
                // The home response is stored before any check, so the error callbacks also carry
                // it.
                mHomeAndLimitJson.put("home", response);
                boolean hasCity = false;
                // Any entry of type "store" marks the city as supported; a missing list or type
                // field throws and is reported through goError.
                JSONArray listJson = response.getJSONArray("list");
                for (int i = 0; i < listJson.length(); i++) {
                    JSONObject tmpStoreJson = listJson.getJSONObject(i);

                    if (tmpStoreJson.getString("type").equals("store")) {
                        hasCity = true;
                        break;
                    }
                }

                if (hasCity) {
                    Log.d(TAG, " 支持此城市" + mCityName);

                    mIsPassed =true;
                    // With a city image, success waits for the image listener; without one, the
                    // image step counts as done at once.
                    if(!response.isNull("city") && !response.getJSONObject("city").isNull("image")) {
                        String prehomeImage = response.getJSONObject("city").getString("image");
                        loadPreHomeImage(prehomeImage, new ImageLoader.ImageListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(TAG, " 图片加载失败" + error.getMessage());
                                mPreHomeImgLoaded =true;
                                goSuccess();
                            }

                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                Log.d(TAG, "hasCache" + isImmediate);
                                // Volley's ImageLoader may first call back with no bitmap while
                                // the request is still running, so only a call that carries a
                                // bitmap marks the image done.
                                if(response.getBitmap() !=null) {
                                    mPreHomeImgLoaded = true;
                                    // The bitmap is stored in StaticArg before success is checked.
                                    StaticArg.setBitmapArg(response.getBitmap());
                                    goSuccess();
                                }
                            }
                        });
                    }else {
                        mPreHomeImgLoaded =true;
                        goSuccess();
                    }

                    boolean hasGeofences = !response.isNull("geofences") && response.getJSONArray("geofences").length() > 0;
                    if (hasGeofences) {
                        // Only the first geofence's merchant_id is used for the limit request.
                        String geoId = response.getJSONArray("geofences").getJSONObject(0).getString("merchant_id");
                        loadLimit(geoId);
                    }else {
                        // No limit is loaded, so an image arriving later reports no success.
                        mPreHomeImgLoaded =true;
                        mIsLimitDataLoaded =false;
                        mIsPassed =false;
                        goError("不支持此城市");
                    }

                } else {
                    Log.d(TAG, "不支持此城市 hasCity=" + hasCity + mCityName);
                    mPreHomeImgLoaded = true;
                    mIsPassed = false;

                    goError("不支持此城市");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mPreHomeImgLoaded =true;
                mIsPassed =false;
                goError(e.getMessage());
            }
        }

        @Override
        public void onError(VolleyError error) {
            mPreHomeImgLoaded = true;
            mIsPassed = false;
            // A network error on the home request ends verification with mIsPassed false and the
            // error message passed on.
            goError(error.getMessage());
        }
    };

    /**
     * Called from both the image and the limit callbacks, and whichever finishes last triggers
     * onSuccess; e.g. if the image arrives first nothing happens, and the later limit response
     * fires it.
     */
    protected void goSuccess() {
        if (mIsLimitDataLoaded && mPreHomeImgLoaded) {
            mResultHandler.onSuccess(mCityName, mIsPassed, mHomeAndLimitJson);
        }
    }

    private void goError(String msg) {
        Log.d(TAG, " go Error " + msg);
        mResultHandler.onError(mCityName, mIsPassed, mHomeAndLimitJson, msg);
    }

    private void loadLimit(String geoId) {
        AccountsModel.getLimit(geoId, new UtilVolley.JsonResponse() {
            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {
                Log.d(TAG, "response : " + response.toString());
                try {
                    mHomeAndLimitJson.put("limit", response);
                    mIsLimitDataLoaded = true;
                    goSuccess();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A put failure still marks the limit step as done before the error is
                    // reported.
                    mIsLimitDataLoaded = true;
                    goError(e.getMessage());

                }
            }

            @Override
            public void onError(VolleyError error) {
                // The limit is not loaded, so an image arriving later reports no success after
                // this error.
                mIsLimitDataLoaded = false;
                goError(error.getMessage());
            }
        });
    }
}
