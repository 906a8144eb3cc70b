/*
 * Base for one tracked request. It stores its answer state and, once attached, forwards each
 * answer to its manager, which does the round bookkeeping.
 */
package com.dalrirel.helper;

/**
 * One request watched by a MultiRequestManager. A subclass calls onReady when its answer (or
 * error) has arrived.
 */
public abstract class MultiRequest {

    public enum RequestState {
        DEFAULT, SUCCESS, ERROR
    }

    private int mId;
    /**
     * DEFAULT means there has been no answer in the current round; the manager sets it back when a
     * new round begins.
     */
    private RequestState mState = RequestState.DEFAULT;
    private MultiRequestManager mManager;

    /**
     * Called by MultiRequestManager.attach, where the id is the request's index in the manager's
     * list.
     */
    void attachTo(MultiRequestManager manager, int id) {
        mManager = manager;
        mId = id;
    }

    int getId() {
        return mId;
    }

    RequestState getState() {
        return mState;
    }

    void setState(RequestState state) {
        mState = state;
    }

    public void onReady(RequestState state) {
        if (mManager != null) {
            mManager.onRequestReady(this, state);
        } else {
            // When the request is not attached, the state is only recorded and no handler is told.
            mState = state;
        }
    }
}
