/*
 * Turns a JSON array of location payloads into task messages through Gson and MessageFactory and
 * shows each one once, passing isTop on to every message.
 */
package com.dalrirel.helper;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrirel.factory.MessageFactory;
import com.dalrirel.uapp.model.LocationPayload;
import com.dalrirel.uapp.model.TaskMessage;

import java.util.ArrayList;

import org.json.JSONArray;

public class TaskShower {

    public static void showTaskMessages(Context context, JSONArray payloadsResp,boolean isTop) {
        Gson gson = new Gson();
        ArrayList<LocationPayload> payloads = gson.fromJson(payloadsResp.toString(),
                new TypeToken<ArrayList<LocationPayload>>(){}.getType());
        // An empty array creates and shows nothing; messages are shown in array order.
        for (LocationPayload payload : payloads) {
            TaskMessage taskMessage = MessageFactory.createTaskMessage(payload);
            taskMessage.showOnce(context,isTop);
        }
    }

}
