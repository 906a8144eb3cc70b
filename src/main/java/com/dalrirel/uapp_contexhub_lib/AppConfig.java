/*
 * Central switch between product and develop settings. Every host, document URL and app-key getter
 * passes both values to getValue, which picks the develop value only when BuildConfig.DEBUG is
 * true. The model classes read these getters into static final fields, so the choice is made once
 * per process. The constants hold share texts, format strings and storage keys used by other
 * classes.
 */
package com.dalrirel.uapp_contexhub_lib;

import android.content.Context;

import com.amap.api.location.AMapLocation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AppConfig {

    public static final String SESSION = "_dalrirel_session";
    public static final String USER_ID = "user_id";
    public static final String COIN_NO_OUT_DATE_TIPS = "玩U元宝，赚U元！1U元=1元人民币使用";
    /**
     * Format with the amount first and the days left second, as in
     * String.format(COIN_OUT_DATE_TIPS, 30, 7).
     */
    public static final String COIN_OUT_DATE_TIPS = "您的账户中有%dU元将会在%d天后过期";//%dU元,%d剩余天数
    public static final String MASTER_USER_PHONE = "15000000000";
    public static final String ICON_PATH = "app_icon_share.png";
    /**
     * Takes the invitation code as %s and then two coin amounts as %d, in that order.
     */
    public static final String SHARE_APP_DESC_NEW = "玩U元宝，赚U元。注册时填入我的邀请码：%s，你不但立即赚到%dU元，还能帮我赚%dU元！前往下载：";
    public static final String SHARE_APP_DESC_LIMIT = "玩U元宝，赚U元。前往下载：";
    public static final String SHARE_APP_TITLE = "U元宝分享";

    public static final String SHARE_STORE_TITLE = "U元宝发现好店";
    public static final String SHARE_STORE_DESC = "我用U元宝发现了一个不错的店铺：%s，推荐你一起来看看。前往下载：";

    public static String getMasterUserId() {
        return getValue("282816", "40908");
    }


    public static String getMasterCity() {
        return getValue("福州市", "天津市");
    }

    /**
     * Overwrites the city, latitude and longitude of the location passed in and returns that same
     * object. Only the city name follows the build type; the coordinates are the same in both
     * builds.
     */
    public static AMapLocation getMasterLocation(AMapLocation amap) {
        String city = getMasterCity();
        double la = 26.072759, lo = 119.315934;
        amap.setCity(city);
        amap.setLatitude(la);
        amap.setLongitude(lo);
        return amap;
    }

    public static String getULifeHost() {
        return getValue("http://ulife.example", "http://dulife.example");
    }

    public static String getULifImageServer() {
        return getValue("http://t0.example", "http://dulife.example");
    }

    public static String getApiHost() {
        return getValue("https://www.example", "http://dww.example");
    }

    public static String getApiHostImage() {
        return getValue("http://i0.example/", "http://dww.example");
    }

    public static String getTouchHost() {
        return getValue("http://touch.example", "http://dtouch.example");
    }

    public static String getMQTTHost() {
        return getValue("tcp://mqtt.example:1883", "tcp://dmm.example:1883");
    }

    public static String getVoucherShiyongShuoming() {
        return getValue("http://www.example/data/common/files/464/get", "http://dww.example" +
                "/data/common/files/307/get");
    }

    public static String getLotteryHost() {
        return getValue("http://wx.example", "http://dwx.example");
    }

    public static String getNewVersion() {
        return getValue("http://www.example/data/common/files/137/get", "http://dww.example/data/common/files/207/get");
    }

    public static String getUMall(){
        return getValue("http://www.example/data/common/files/591/get", "http://dww.example/data/common/files/418/get");
    }

    public static String getWXAppKey() {
        return getValue("WX_APP_ID_PLACEHOLDER", "WX_DEBUG_APP_ID_PLACEHOLDER");
    }

    public static String getWeiBoAppKey() {
        return getValue("WEIBO_APP_KEY_PLACEHOLDER", "WEIBO_DEBUG_APP_KEY_PLACEHOLDER");
    }

    /**
     * show downLoadUrl
     */
    public static String getDownloadUrl(String androidId, String invitationCode) {

        String download_url = null;
        String androidIdStr = null;
        String invitationCodeStr = null;

        // Both URL strings are built before getValue chooses one, because Java evaluates arguments
        // first. On UnsupportedEncodingException the error is printed and null is returned, while
        // a null androidId or invitationCode makes URLEncoder.encode throw NullPointerException
        // instead.
        try {
            androidIdStr = URLEncoder.encode(androidId, "UTF-8");
            invitationCodeStr = URLEncoder.encode(invitationCode, "UTF-8");

            download_url = getValue("http://touch.example" +
                    "/ulife/uapp_download?location=" + androidIdStr + "&invitation_code=" + invitationCodeStr, "http://dtouch.example" +
                    "/ulife/uapp_download?location=" + androidIdStr + "&invitation_code=" + URLEncoder.encode(invitationCodeStr,"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return download_url;
    }

    public static String getMQTTTopic(Context context) {
        // Both builds use the same topic: the Dalrirel device id appended to uapp/.
        return getValue("uapp/" + Dalrirel.getDeviceId(context), "uapp/" + Dalrirel.getDeviceId(context));
    }

    public static String getAppId() {
        // The same in both builds; getValue is not consulted.
        return "1";
    }

    public static String getCDN(){
        return getValue("", "dev.");
    }

    public static String getEPMHost() {
        return getValue("http://epm.example", "http://devepm.example");
    }

    public static String getPrivateKey(){
        // Returns a file name, not key data, and the develop build names a different file.
        return getValue("product_private_key.der","debug_private_key.der");
    }

    private static String getValue(String productValue, String developValue) {
        // With DEBUG declared false in BuildConfig, every getter returns its product value.
        return BuildConfig.DEBUG ? developValue : productValue;
    }

}
