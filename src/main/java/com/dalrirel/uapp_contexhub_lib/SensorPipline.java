/*
 * Sends sensor events to the server's events endpoint through one shared instance, letting an
 * optional delegate veto a post, hear before it starts and hear after it succeeds. The event data
 * is stamped with the current time, serialized to JSON under the query_string key and posted with
 * a signature, and the result goes to the caller's handler. A static helper tracks retry counts
 * for stored events.
 */
package com.dalrirel.uapp_contexhub_lib;

import android.annotation.SuppressLint;

import com.android.volley.VolleyError;
import com.dalrirel.model.ContextHubModel;
import com.dalrirel.utils.Log;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SensorPipline pipleline core.
 *
 */
public class SensorPipline {

    private final String TAG = "SensorPipline";
    /**
     * Single shared instance; the private constructor means every caller shares the one delegate
     * and url below.
     */
    public static final SensorPipline instance = new SensorPipline();
    private SensorPiplineDelegate delegate = null;

    public SensorPiplineDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(SensorPiplineDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Built once when the instance is created, so the host is read at class load and is not looked
     * up again.
     */
    private String url = AppConfig.getULifeHost() + "/events.json";

    private SensorPipline() {
    }

    /**
     * send event to the server, consulting the delegate before and after posting
     *
     * @param event   the event you want to send.
     * @param handler indicate whether send succeed.
     */
    @SuppressLint("NewApi")
    public void triggerEvent(final Event event, final CompletionHandler handler) {

        // A null event or null data only logs and returns; the handler is never called in those
        // cases.
        if (event == null) {
            Log.e(TAG, "event argument is null");
            return;
        }
        if (event.getData() == null) {
            Log.e(TAG, "event data null");
            return;
        }
        try {
            Log.d(TAG, "----> SensorPipline delegate :" + delegate);
            final String eventName = event.getData().getName();
            // Stamped before the delegate is asked, so shouldPostEvent and willPostEvent already
            // see the new timestamp.
            event.getData().setTimestamp(UtilHelper.getNow());
            // An empty name skips the post without calling the handler; a null name throws on
            // isEmpty and lands in the catch below. With no delegate, every named event is posted.
            if (!eventName.isEmpty()
                    && (delegate == null || delegate != null && delegate.shouldPostEvent(event))) {

                if (delegate != null) {
                    delegate.willPostEvent(event);
                }

                // The whole event data JSON travels as a single string field.
                Map<String, String> request = new HashMap<String, String>();
                request.put("query_string", event.getData().toJson().toString());

                ContextHubModel.postWithSign(url, request, new ContextHubModel.JsonResponse() {

                    @Override
                    public void onSuccess(JSONObject response, JSONArray array) {
                        if (handler != null) {
                            handler.onSuccess(response, array);
                        }
                        // didPostEvent fires only after success and after the handler has run; on
                        // error the delegate hears nothing.
                        if (delegate != null) {
                            delegate.didPostEvent(event);
                        }

                    }

                    @Override
                    public void onError(VolleyError err) {
                        if (handler != null) {
                            handler.onFailed(err.toString());

                        }
                    }

                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "event name is null");
        }

    }

    /**
     * when upload failed ,count the retry time
     */
    public static boolean countRetryTime(Dao<EventDao, ?> dao, EventDao eventDao) {
        // Each failed upload either bumps and saves the stored retry count, or deletes the row and
        // returns false once the count has reached 2. Example: count 0 becomes 1 and returns true,
        // 1 becomes 2 and returns true, and the next call at 2 deletes the row. Database errors
        // are only printed, so the return value does not show whether the save or delete worked.
        int retryTime = -1;
        if (eventDao.getRetryTime() == 2) { // will delete them
            try {
                dao.delete(eventDao);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            eventDao.setRetryTime(eventDao.getRetryTime() + 1);
            try {
                dao.createOrUpdate(eventDao);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            retryTime = eventDao.getRetryTime();
        }
        // This is false only if the count was below 0 before the bump, e.g. -1 becomes 0.
        return retryTime > 0;
    }

}
