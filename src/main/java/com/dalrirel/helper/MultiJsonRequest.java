/*
 * Wraps an optional JsonResponse, keeps the last response object and array for later reading, and
 * reports success or error to MultiRequest through onReady.
 */
package com.dalrirel.helper;

import com.android.volley.VolleyError;
import com.dalrirel.network.UtilVolley;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiJsonRequest extends MultiRequest implements UtilVolley.JsonResponse {

	private UtilVolley.JsonResponse mJsonResponse;
	private JSONObject responseJsonObject;
	private JSONArray responseJsonArray;

	public JSONObject getResponseJsonObject() {
		return responseJsonObject;
	}

	public JSONArray getResponseJsonArray() {
		return responseJsonArray;
	}

	public MultiJsonRequest(UtilVolley.JsonResponse jsonResponse) {
		mJsonResponse = jsonResponse;
	}

	@Override
	public void onSuccess(JSONObject response, JSONArray responseArray) {
		// The response is stored before the delegate runs, so the getters return it from then on.
		// An exception from the delegate or from reporting success is printed and reported as
		// ERROR instead, and the stored response stays in place.
		try {
			responseJsonObject = response;
			responseJsonArray = responseArray;
			if (mJsonResponse != null) {
				mJsonResponse.onSuccess(response, responseArray);
			}
			onReady(RequestState.SUCCESS);
		} catch (Exception e) {
			e.printStackTrace();
			onReady(RequestState.ERROR);
		}

	}

	@Override
	public void onError(VolleyError error) {
		if (mJsonResponse != null) {
			mJsonResponse.onError(error);
		}
		onReady(RequestState.ERROR);
	}
}
