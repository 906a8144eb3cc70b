// Part of the stand-in of the app's servers (StubServer).
package com.dalrirel.stubserver;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** Each account's coins ("U") and its transactions; rewards and spending go through here. */
public class Ledger {

    /** The servers' time zone: times are written "yyyy-MM-ddTHH:mm:ss+08:00". */
    public static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Shanghai");

    private final Map<Integer, Integer> mBalances = new HashMap<Integer, Integer>();
    private final Map<Integer, List<JsonObject>> mTransactions = new HashMap<Integer, List<JsonObject>>();
    private int mLastId;

    /**
     * Adds a transaction of the given value (negative to spend) and changes the balance by it.
     * It gets an id, and the current time as created_at unless it has one.
     */
    public synchronized JsonObject add(Accounts.Account a, int value, JsonObject transaction) {
        transaction.addProperty("id", ++mLastId);
        transaction.addProperty("value", value);
        if (!transaction.has("created_at")) {
            transaction.addProperty("created_at", time(System.currentTimeMillis()));
        }
        transactions(a).add(0, transaction);
        mBalances.put(a.id, balance(a) + value);
        return transaction;
    }

    /** Adds a transaction of a name, made now; for tests, which can't hand in Gson objects. */
    public void add(Accounts.Account a, int value, String name) {
        JsonObject transaction = new JsonObject();
        transaction.addProperty("name", name);
        add(a, value, transaction);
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

    /**
     * The coins the account gained (sign 1) or spent (sign -1, as a positive sum) in transactions
     * made from `from` up to before `to` (created_at texts; null for no bound).
     */
    public synchronized int sum(Accounts.Account a, int sign, String from, String to) {
        int sum = 0;
        for (JsonObject t : transactions(a)) {
            int v = t.get("value").getAsInt() * sign;
            String at = t.get("created_at").getAsString();
            if (v > 0 && (from == null || at.compareTo(from) >= 0) && (to == null || at.compareTo(to) < 0)) {
                sum += v;
            }
        }
        return sum;
    }

    /** A time as the servers write it, e.g. "2015-06-01T09:30:00+08:00". */
    public static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        f.setTimeZone(ZONE);
        return f.format(new Date(millis));
    }
}
