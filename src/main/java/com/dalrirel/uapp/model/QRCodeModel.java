/*
 * Builds QR code image URLs from a code and a size, then either requests the image through
 * UtilVolley or returns the URL.
 */
package com.dalrirel.uapp.model;

import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp_contexhub_lib.AppConfig;

public class QRCodeModel extends UtilVolley{

    private static final String url = AppConfig.getApiHost() + "/develop/utility/imagecode/code?type=qrcode&code=";

    public static void getQRCodeImage(String code,JsonResponse jsonResponse){
        // Uses a default size of 256 by 256.
        getQRCodeImage(code, 256, 256, jsonResponse);
    }
    public static void getQRCodeImage(String code,int width,int height,JsonResponse jsonResponse){
        BaseApplication.getUtilVolley().get(url+code+"&width="+width+"&height="+height,jsonResponse);
    }
    public static String getQRCodeUrl(String code){
        // Returns a 720 by 720 URL without sending a request; the code is appended as given.
        return url+code+"&width=720&height=720";
    }
}
