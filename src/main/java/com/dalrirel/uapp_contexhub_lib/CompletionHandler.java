/*
 * Callback pair for asynchronous work: onSuccess gets the JSON results and onFailed gets an error
 * message.
 */
package com.dalrirel.uapp_contexhub_lib;

import org.json.JSONArray;
import org.json.JSONObject;

public interface CompletionHandler {
    void onSuccess(JSONObject object, JSONArray array);
    void onFailed(String errorMsg);
}
