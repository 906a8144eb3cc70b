/*
 * Static queries for user data: pay-user info from the API host, and solved-task records and
 * U-coin info from the ULife host. Each method only builds a query string and hands it to the
 * shared UtilVolley, whose JsonResponse callback receives the result.
 */
package com.dalrirel.uapp.model;

import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.utils.Log;

import java.net.URLEncoder;

/**
 * 用户model
 */
public class UserModel extends UtilVolley {

    private static final String TAG = "UserModel";

    private static final String showUrl = AppConfig.getApiHost() + "/pay/users/";
    private static final String queryURMBUrl = AppConfig.getULifeHost() + "/solved_tasks.json?user_id=";
    private static final String solvedUrl = AppConfig.getULifeHost() + "/solved_tasks.json";

    private static final String uInfoUrl = AppConfig.getULifeHost()+"/api/u_info.json";

    public static void fetchUserInfo(JsonResponse response) {
        // The id segment here is always 0, and no user is passed in.
        BaseApplication.getUtilVolley().get(showUrl + "0.json", response);
    }

    /*
     * 查询U元宝收益
     */
    public static void queryURMB(int userId, JsonResponse response) {
        // Only solved tasks with a balance above 0 are requested.
        BaseApplication.getUtilVolley().get(queryURMBUrl + userId + "&balance_gt=0", response);
    }

    public static void queryURMB(int userId, int taskId, String
            from, String to, int showAll, JsonResponse response) {
        // from and to are appended without encoding, so they must already be URL-safe.
        BaseApplication.getUtilVolley().get(queryURMBUrl + userId + "&task_id=" + taskId + "&gt=" + from + "&lt=" + to
                + "&show_all=" + showAll, response);
    }

    /*
     判断任务是否领取过
     */
    public static void checkIsSolved(int userId, String taskId, String from, String to,JsonResponse response) {

        StringBuilder condition = new StringBuilder();
        condition.append(String.format("?user_id=%s&task_id=%s", userId, taskId));

        Log.d(TAG, " from " + from + " to" + to);

        // With both bounds set, the query gets &triggered_at=FROM~TO, with each bound URL-encoded
        // and the tilde left raw between them.
        if (from != null) {
            condition.append("&triggered_at=").append(URLEncoder.encode(from));
            condition.append("~");
        }

        if (to != null) {
            condition.append(URLEncoder.encode(to));
        }

        BaseApplication.getUtilVolley().get(solvedUrl + condition.toString(), response);
    }

    //u币相关
    public static void getUInfo(int user_id,JsonResponse response) {
        BaseApplication.getUtilVolley().get(uInfoUrl + "?user_id="+user_id, response);
    }

}
