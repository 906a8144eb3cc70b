/*
 * Turns a message JSON string into a BaseMessage subtype chosen by category id, and builds
 * TaskMessage objects from location payloads. createMessage reads the top-level fields, then
 * parses the nested payloads string as its own JSON object. A task type in a fixed ignore list
 * yields null. Otherwise category 1 gives a TaskMessage, category 2 a RedirectMessage or
 * SimpleMessage depending on whether a target is present, and any other category a SimpleMessage.
 */
package com.dalrirel.factory;

import com.dalrirel.uapp.model.BaseMessage;
import com.dalrirel.uapp.model.LocationPayload;
import com.dalrirel.uapp.model.RedirectMessage;
import com.dalrirel.uapp.model.SimpleMessage;
import com.dalrirel.uapp.model.TargetPage;
import com.dalrirel.uapp.model.TaskMessage;
import com.dalrirel.utils.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageFactory {

    public static final String TAG = "MessageFactory";
    private static ArrayList<String> mEgnoreList;

    public static BaseMessage createMessage(String msgJsonStr) {
        Log.d(TAG, " msgJsonStr " + msgJsonStr);
        BaseMessage message = null;
        String content ="";
        JSONObject payloads = null;
        String taskType = "";
        // These defaults survive a JSONException, because parsing stops at the first bad field but
        // a message is still built below; e.g. a missing "id" leaves messageId and categoryId at
        // -1, content at "", and yields SimpleMessage(-1, -1, "", "").
        int solved_task_id =-1;
        int categoryId =-1;
        String catagoryName ="";
        String tipTitle="";
        int messageId =-1;
        int tipCount =0;
        try {
            JSONObject msgJson = new JSONObject(msgJsonStr);

            if(!msgJson.isNull("category")) {
                catagoryName  = msgJson.getJSONObject("category").getString("name");
            }

            messageId = msgJson.getInt("id");

            content = msgJson.getString("content");

            // A null category_id maps to 0, which falls to the plain SimpleMessage branch below.
            if(msgJson.isNull("category_id")) {
                categoryId = 0;
            }else {
                 categoryId= msgJson.getInt("category_id");
            }

            // payloads is read as a string and parsed again into its own JSONObject, so a failure
            // here leaves payloads null.
            String payloads_str = msgJson.getString("payloads");

            payloads = new JSONObject(payloads_str);
            if(!payloads.isNull("task_name")) {
                tipTitle = payloads.getString("task_name");
            }
            if(!payloads.isNull("pay_amount")) {
                 tipCount = payloads.getInt("pay_amount");
            }
            if(!payloads.isNull("task_type")) {
                taskType = payloads.getString("task_type");
            }

            if(!payloads.isNull("solved_task_id")) {
                solved_task_id = payloads.getInt("solved_task_id");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The ignore check runs before the category checks, so an ignored task type yields null
        // whatever the category; the empty default type is not in the list.
        if(getEgnoreTaskTypeList().contains(taskType)) {
            message = null;
            Log.d(TAG, " 指定类型不需要通知");
        } else if (categoryId == 1) {//categoryId==1 任务
            // solved_task_id becomes the task id that TaskDetector deduplicates on, while
            // task_name and pay_amount give the title and the count.
            message = new TaskMessage(solved_task_id, messageId, categoryId, tipTitle, content, tipCount);
        } else if (categoryId == 2){
            try {
                // payloads is null here if parsing failed before it was assigned, and that case
                // also falls back to a SimpleMessage.
                if (payloads != null && !payloads.isNull("target")) {
                    JSONObject targetJson = payloads.getJSONObject("target");
                    String targetPage, targetUrl;
                    // A missing page becomes an empty string but a missing url becomes null, so
                    // TargetPage can carry a null url.
                    targetPage = targetJson.isNull("page") ? "" : targetJson.getString("page");
                    targetUrl = targetJson.isNull("url") ? null : targetJson.getString("url");
                    TargetPage target = new TargetPage(targetPage, targetUrl);
                    message = new RedirectMessage(messageId, categoryId, catagoryName, content, target);
                } else {
                    Log.e(TAG, "Payload is null");
                    message =  new SimpleMessage(messageId, categoryId, catagoryName, content);
                }
            } catch (JSONException e) {
                // A failure while reading the target leaves message null, so this category can
                // also return null.
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "普通提醒,CategoryId :" + categoryId);
            message =  new SimpleMessage(messageId, categoryId, catagoryName, content);
        }

        return message;
    }

    /**
     * Uses task_name for both the title and the text, and -1 for the message and category ids; a
     * null payload returns null.
     */
    public static TaskMessage createTaskMessage(LocationPayload payload) {
        TaskMessage message =null;
        if(payload !=null) {
            int taskId = payload.getSolved_task_id();
            int pay_amount = payload.getPay_amount();
            String taskTitle = payload.getTask_name();
            String tip = payload.getTask_name();
             message = new TaskMessage(taskId, -1, -1, taskTitle, tip, pay_amount);
        }
        return message;
    }

    /**
     * Built on first use and kept in a static field; createMessage returns null for any task type
     * listed here.
     */
    private static ArrayList<String> getEgnoreTaskTypeList(){
        if(mEgnoreList ==null) {
            mEgnoreList = new ArrayList<String>();
            mEgnoreList.add("beacon_out");
            mEgnoreList.add("link_click");
            mEgnoreList.add("link_share");
            mEgnoreList.add("login");

        }
        return mEgnoreList;
    }
}
