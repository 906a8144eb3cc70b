/*
 * Keeps the attached requests in attach order and hears every answer through onRequestReady. The
 * per-round progress is kept in the requests' own states, not in the manager.
 */
package com.dalrirel.helper;

import com.dalrirel.utils.Log;

import java.util.ArrayList;

/**
 * Waits for all attached requests. Once every one has answered, the handler is told once:
 * SUCCESS if all succeeded, else ERROR. The first answer after that starts a new round, so the
 * same requests can be sent again and are reported again.
 */
public class MultiRequestManager {
    private static final String TAG = "MultiRequestManager";

    public interface IOnReady {
        void onReady(int id, MultiRequest.RequestState state);
    }

    private ArrayList<MultiRequest> mRequests = new ArrayList<MultiRequest>();
    private IOnReady mOnReady;

    public MultiRequestManager() {
    }

    public MultiRequestManager(IOnReady onReady) {
        mOnReady = onReady;
    }

    public void setOnReadyHandler(IOnReady onReady) {
        mOnReady = onReady;
    }

    /**
     * The id is the list size before the add, so ids run 0, 1, 2 in attach order.
     */
    public void attach(MultiRequest request) {
        request.attachTo(this, mRequests.size());
        mRequests.add(request);
    }

    /**
     * True when every attached request has answered in the current round.
     */
    public boolean isReady() {
        // With nothing attached, the manager never counts as ready and never reports.
        if (mRequests.isEmpty()) {
            return false;
        }
        for (MultiRequest request : mRequests) {
            if (request.getState() == MultiRequest.RequestState.DEFAULT) {
                return false;
            }
        }
        return true;
    }

    void onRequestReady(MultiRequest request, MultiRequest.RequestState state) {
        // 上一轮已全部返回: 这是新一轮的第一个结果
        if (isReady()) {
            for (MultiRequest r : mRequests) {
                r.setState(MultiRequest.RequestState.DEFAULT);
            }
        }
        // A second answer from the same request within one round just overwrites its state.
        request.setState(state);
        if (!isReady()) {
            return;
        }
        // Example: A answers SUCCESS and returns early because B is still DEFAULT. B then answers
        // ERROR, all states are set, and the handler gets ERROR with B's id, the request that
        // completed the round.
        MultiRequest.RequestState result = MultiRequest.RequestState.SUCCESS;
        for (MultiRequest r : mRequests) {
            if (r.getState() != MultiRequest.RequestState.SUCCESS) {
                result = MultiRequest.RequestState.ERROR;
            }
        }
        Log.d(TAG, "all requests ready: " + result);
        if (mOnReady != null) {
            mOnReady.onReady(request.getId(), result);
        }
    }
}
