/*
 * Carries a task-complete event as a broadcast. sendEventResult sends ACTION_TASK_COMPLETE, and
 * onReceive parses the P_EVENT_COMPLETE_RESPONSE extra as JSON, checks for a "payloads" entry and
 * whether the app's package is the top activity, then logs that the event arrived.
 */
package com.dalrirel.uapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class EventResultReceiver extends BroadcastReceiver{

  private static final String TAG = EventResultReceiver.class.getSimpleName();
  public final static String ACTION_TASK_COMPLETE = "com.dalrirel.uapp.EventResult";
  public final static String P_EVENT_COMPLETE_RESPONSE = "P_EventCompleteJson";
  
  public EventResultReceiver() {
    super();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
      try {
          // Malformed JSON, or none (sendEventResult sends none: "null"), is logged and swallowed.
          // The log line below runs in either case.
          JSONObject data = new JSONObject(String.valueOf(intent.getStringExtra(P_EVENT_COMPLETE_RESPONSE)));

          // The foreground check is made only when the parsed object has a non-null "payloads"
          // entry.
          if(!data.isNull("payloads")){
              Context ctx = BaseApplication.getContext();
              if(Util.isTopActivity(ctx, ctx.getPackageName())){

              }
          }
      } catch (JSONException e) {
          e.printStackTrace();
      }
      Log.d(TAG, "接收到Task Complete");
  }
  
  public static void sendEventResult(Context context){
	  Log.d(TAG, " Send Event Result ");
	  Intent intent = new Intent();
	  // Only the action is set, with no extra attached, so receivers matching this action get no
	  // P_EVENT_COMPLETE_RESPONSE value.
	  intent.setAction(ACTION_TASK_COMPLETE);
	  context.sendBroadcast(intent);
  }
  

}
