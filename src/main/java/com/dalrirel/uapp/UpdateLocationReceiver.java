/*
 * Reports the device's current location for a user to the server and shows any task messages the
 * server sends back. sendLocation broadcasts the user id under this receiver's action string.
 * onReceive reads the location from GPSHelper and posts it with the city, time and device id
 * through GeoFenceModel. For each payload in the reply, it builds a TaskMessage and shows it once.
 */
package com.dalrirel.uapp;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amap.api.location.AMapLocation;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrirel.factory.MessageFactory;
import com.dalrirel.location.GPSHelper;
import com.dalrirel.model.ContextHubModel;
import com.dalrirel.model.GeoFenceModel;
import com.dalrirel.uapp.model.LocationPayload;
import com.dalrirel.uapp.model.TaskMessage;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateLocationReceiver extends BroadcastReceiver {

	private static final String ACTION = "com.dalrirel.uapp.updatelocation";
	private static final String USER_ID = "user_id";
	private static final String TAG = "UpdateLocationReceiver";
	@Override
	@TargetApi(9)
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, " receive ");
	
		// The -1 and empty defaults mark values that have not been read. When GPSHelper returns
		// null they stay as they are, and the check below skips the post.
		String city = "";
		long timeMs = -1;
		double latitude = -1;
		 double longitude = -1;
		 double altitude = -1;

			AMapLocation loc = GPSHelper.getLocation(context);

			if (loc != null) {
				timeMs = loc.getTime();
				city = loc.getCity();
				latitude =loc.getLatitude();
				longitude = loc.getLongitude();
				altitude =loc.getAltitude();
			} 
			

		int userId = intent.getIntExtra(USER_ID, -1);
		// Any missing user id, city, time, latitude or longitude stops the post, which is then
		// only logged. A real coordinate of exactly -1 is treated the same way. Altitude is not
		// part of the check.
		if (userId == -1 || city == null || city.isEmpty() || timeMs == -1 || latitude == -1 || longitude == -1 ) {
			Log.e(TAG, "argument error :"+userId+"   "+city+"  " + timeMs+"   la lo al :"+latitude+longitude+altitude);
		}else{
		
		
		// The user id is sent as a string, and the time in milliseconds is converted by
		// Util.minsecToDate before sending.
		GeoFenceModel.postLocation(userId+"", city, Util.minsecToDate(timeMs), latitude, longitude, altitude,Dalrirel.getDeviceId(context), new ContextHubModel.JsonResponse() {
			
			@Override
			public void onSuccess(JSONObject jsonObj, JSONArray jsonArr) {
				Log.d(TAG, "postLocation Success "+jsonObj);
				
				try {
					 
					// getInt and getString throw JSONException when the reply lacks id or
					// nearest_geo_distance. The catch below then drops the whole reply, payloads
					// included.
					String distance ="#"+jsonObj.getInt("id")+"_"+jsonObj.getString("nearest_geo_distance")+"m";
					if (jsonObj.isNull("error")) {
						if (!jsonObj.isNull("payloads")
								&& jsonObj.getJSONArray("payloads").length() > 0) {
							Gson gson = new Gson();
							// The payload array is turned back into JSON text so that Gson can map
							// it into LocationPayload objects through the TypeToken.
							ArrayList<LocationPayload> tasks = gson.fromJson(jsonObj.getJSONArray("payloads").toString(), new TypeToken<ArrayList<LocationPayload>>(){}.getType());		
							if (tasks != null) {
								for (LocationPayload task : tasks) {
									TaskMessage msg = MessageFactory.createTaskMessage(task);
										if (msg != null) {
											Log.d(TAG,
													"xkj udpate loaction show once ");
											// The second argument is whether this app's package
											// holds the top activity, as reported by
											// Util.isTopActivity.
											msg.showOnce(
													context,
													Util.isTopActivity(
															context,
															BaseApplication.getContext().getPackageName()));
									}
								}
							}
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
					
				}
			}
			
			@Override
			public void onError(VolleyError error) {
				Log.d(TAG, "postLocation Error "+error.getMessage());
				
			}
		});
		}
	}
	
	public static void sendLocation(Context context,int userId){
		Log.d(TAG, "sendLocation "+userId);
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION);
        broadcastIntent.putExtra(USER_ID, userId);
        context.sendBroadcast(broadcastIntent);

	}

}
