/*
 * Static request builders for the pay API's transactions and orders endpoints. Each call hands a
 * URL, and for writes a form map, to the shared UtilVolley from BaseApplication, then returns at
 * once; the result arrives in the JsonResponse callback.
 */
package com.dalrirel.uapp.model;

import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp_contexhub_lib.AppConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 账户和交易
 */
public class TransactionsModel extends UtilVolley {
    /**
     * Built once at class load, so the host chosen by AppConfig stays fixed for the process.
     */
    private static final String url = AppConfig.getApiHost() + "/pay/transactions.json";
    private static final String orderUrl = AppConfig.getApiHost() + "/pay/orders";


    public static void getIncome(JsonResponse response) {
        // Page 1 with a very large page size asks for all rows in one response. Income filters on
        // value greater than 0 and expenses on value less than 0, so a zero-value transaction is
        // in neither list.
        getIncome(1, 9999, response);
    }

    public static void getIncome(int page, int perpage, JsonResponse response) {
        BaseApplication.getUtilVolley().get(url + "?where[value][>]=0&per_page=" + perpage + "&page=" + page, response);
    }

    public static void getExpend(JsonResponse response) {
        getExpend(1, 99999, response);
    }

    public static void getExpend(int page, int perpage, JsonResponse response) {
        BaseApplication.getUtilVolley().get(url + "?where[value][<]=0&per_page=" + perpage + "&page=" + page, response);
    }

    public static void create(String id, String value, String category, JsonResponse response) {
        Map<String, String> request = new HashMap<>();
        request.put("pay_transaction[user_id]", id);
        request.put("pay_transaction[value]", value);
        request.put("pay_transaction[category]", category);
        BaseApplication.getUtilVolley().post(url, request, response);
    }

    public static void exchangeOrder(int order_id, String token, JsonResponse response) {
        Map<String, String> request = new HashMap<>();
        // The request is sent as a POST, and the _method field asks the server to treat it as a
        // PUT on that order; order 12 goes to /pay/orders/12.json.
        request.put("_method", "put");
        request.put("token", token);
        BaseApplication.getUtilVolley().post(orderUrl + "/" + order_id + ".json", request, response);
    }

    public static void fetchOrder(int merchant_user_id, JsonResponse response) {
        BaseApplication.getUtilVolley().get(orderUrl + ".json?merchant_id=" + merchant_user_id, response);
    }
}
