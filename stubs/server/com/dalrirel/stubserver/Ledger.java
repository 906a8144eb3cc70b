package com.dalrirel.stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Each account's coins ("U") and its transactions; rewards and spending go through here. */
public class Ledger {

    private final Map<Integer, Integer> mBalances = new HashMap<Integer, Integer>();
    private final Map<Integer, List<JsonObject>> mTransactions = new HashMap<Integer, List<JsonObject>>();

    /** Adds a transaction of the given value (negative to spend) and changes the balance by it. */
    public synchronized JsonObject add(Accounts.Account a, int value, JsonObject transaction) {
        transaction.addProperty("value", value);
        transactions(a).add(0, transaction);
        mBalances.put(a.id, balance(a) + value);
        return transaction;
    }

    public synchronized int balance(Accounts.Account a) {
        Integer b = mBalances.get(a.id);
        return b == null ? 0 : b;
    }

    /** The account's transactions, newest first. */
    public synchronized List<JsonObject> transactions(Accounts.Account a) {
        List<JsonObject> list = mTransactions.get(a.id);
        if (list == null) {
            list = new ArrayList<JsonObject>();
            mTransactions.put(a.id, list);
        }
        return list;
    }
}
