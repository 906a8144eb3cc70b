/*
 * Fetches the voucher list and the voucher usage-notes document, each with one GET through the
 * shared UtilVolley.
 */
package com.dalrirel.uapp.model;

import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp_contexhub_lib.AppConfig;

/**
 * 优惠券model
 */
public class VoucherModel extends UtilVolley {
    /**
     * Page 1 with per_page 99999 requests every ticket in a single response.
     */
    private static final String url = AppConfig.getApiHost() + "/pay/tickets.json?per_page=99999&page=1";
    private static final String shiyong_shuoming_url = AppConfig.getVoucherShiyongShuoming();

    public static void getIndex(JsonResponse response) {
        BaseApplication.getUtilVolley().get(url, response);
    }

    public static void getShiyongShuoming(JsonResponse response){
        BaseApplication.getUtilVolley().get(shiyong_shuoming_url, response);
    }
}
