/*
 * Mutable holder of the user's id, coin count and name, which start as 0, 0 and a non-null name.
 */
package com.dalrirel.uapp_contexhub_lib;

/**
 * The signed-in user as the app caches it: id, coin balance and name.
 */
public class UserInfo {
    private int mId;
    private int mCoin;
    /**
     * Starts non-null, so the name can be read before setUserName is called. The setter itself
     * accepts null.
     */
    private String mUserName = "";

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getCoin() {
        return mCoin;
    }

    public void setCoin(int coin) {
        mCoin = coin;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    /** The app reads no level back, so none is kept. */
    public void setLevel(String level) {
    }
}
