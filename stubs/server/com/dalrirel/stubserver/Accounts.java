package com.dalrirel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Accounts and sessions of the stand-in server, seeded from data/accounts.json. */
public class Accounts {

    public static final String SESSION = "_dalrirel_session";

    public static class Account {
        public int id;
        public String phone;
        public String email;
        public String password;
        public String name;
    }

    /** A phone as the server knows it, by the identifier the app sends. */
    public static class Device {
        public int id;
        public String identifier;
        public String number;
        public boolean activated;
        /** The account the device was activated for, or null. */
        public Account account;
    }

    private final List<Account> mAccounts = new ArrayList<Account>();
    private final Map<String, Device> mDevices = new ConcurrentHashMap<String, Device>();
    private final Map<String, Account> mSessions = new ConcurrentHashMap<String, Account>();

    Accounts() {
        try {
            JsonArray seed = StubServer.data("accounts.json").getAsJsonArray();
            for (JsonElement e : seed) {
                JsonObject o = e.getAsJsonObject();
                Account a = new Account();
                a.id = o.get("id").getAsInt();
                a.phone = str(o, "phone");
                a.email = str(o, "email");
                a.password = str(o, "password");
                a.name = str(o, "name");
                mAccounts.add(a);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    void register(StubServer s) {
        // login check: current_user is the session's account id, or null
        s.on("GET", "/core/sessions\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                Account a = req.account();
                JsonObject o = new JsonObject();
                o.add("current_user", a == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(a.id));
                return o;
            }
        });
        // log in by e-mail (account[login]) or phone (account[phone])
        s.on("POST", "/core/sessions\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                String login = req.param("account[login]");
                Account a = login != null ? byEmail(login) : byPhone(req.param("account[phone]"));
                if (a == null || !a.password.equals(req.param("account[password]"))) {
                    return StubServer.error("用户名或密码错误");
                }
                req.startSession(a);
                JsonObject account = new JsonObject();
                account.addProperty("id", a.id);
                JsonObject o = new JsonObject();
                o.add("account", account);
                return o;
            }
        });
    }

    public synchronized Account byPhone(String phone) {
        for (Account a : mAccounts) {
            if (phone != null && phone.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    public synchronized Account byEmail(String email) {
        for (Account a : mAccounts) {
            if (email != null && email.equalsIgnoreCase(a.email)) {
                return a;
            }
        }
        return null;
    }

    public synchronized Account byId(int id) {
        for (Account a : mAccounts) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    public synchronized Account add(String phone, String password, String name) {
        Account a = new Account();
        a.id = mAccounts.isEmpty() ? 1 : mAccounts.get(mAccounts.size() - 1).id + 1;
        a.phone = phone;
        a.password = password;
        a.name = name;
        mAccounts.add(a);
        return a;
    }

    /** The device of an identifier, made on first sight. */
    public synchronized Device device(String identifier) {
        Device d = mDevices.get(identifier);
        if (d == null) {
            d = new Device();
            d.id = mDevices.size() + 1;
            d.identifier = identifier;
            d.number = String.format("U%08d", d.id);
            mDevices.put(identifier, d);
        }
        return d;
    }

    /** Marks the device activated for the account. */
    public synchronized void activateDevice(String identifier, Account a) {
        Device d = device(identifier);
        d.account = a;
        d.activated = true;
    }

    /** A new session of the account: the value of its `_dalrirel_session` cookie. */
    public String session(Account a) {
        return newSession(a);
    }

    Account bySession(String token) {
        return token == null ? null : mSessions.get(token);
    }

    String newSession(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mSessions.put(token, a);
        return token;
    }

    /** Ends a session (logout). */
    public void endSession(String token) {
        if (token != null) {
            mSessions.remove(token);
        }
    }
}
