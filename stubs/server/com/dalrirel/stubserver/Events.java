// Part of the stand-in of the app's servers (StubServer).
package com.dalrirel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The context hub: geofences, beacons, signed events and locations, solved tasks and their rewards
 * (an event's paid task is also pushed to the device).
 * Data: the cities' geofences (data/home-cities.json), data/events-beacons.json (each beacon's store
 * and geofence), the tasks of the stores (data/home-stores.json), of the home list's videos, and
 * data/events-tasks.json (the geofences' location tasks).
 */
public class Events {

    /** The wallet's behavior of each type of task (id, name; its icon is /behaviors/<id>.png). */
    private static final String[][] BEHAVIORS = {{"beacon_in", "4", "到店签到"}, {"link_share", "1", "分享好店"},
            {"video", "2", "看视频"}, {"location", "1", "逛商圈"}};

    private final PublicKey mKey;
    private final JsonArray mCities;
    private final JsonArray mBeacons;
    /** Every task an event or a location can solve: {id, type, label, name[, store_id, store_name, merchant_id, geofence_id]}. */
    private final List<JsonObject> mTasks = new ArrayList<JsonObject>();
    private final List<JsonObject> mSolved = new ArrayList<JsonObject>();
    private final List<JsonObject> mEvents = new ArrayList<JsonObject>();
    private int mLocations;
    private StubServer mServer;

    Events() {
        try {
            String dir = System.getProperty("uapp.stubs", "stubs") + "/server/data/";
            mKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Files.readAllBytes(Paths.get(dir + "event_public_key.der"))));
            mCities = StubServer.data("home-cities.json").getAsJsonArray();
            mBeacons = StubServer.data("events-beacons.json").getAsJsonArray();
            for (JsonElement e : StubServer.data("home-stores.json").getAsJsonArray()) {
                JsonObject st = e.getAsJsonObject();
                for (JsonElement t : st.getAsJsonArray("tasks")) {
                    JsonObject task = t.getAsJsonObject().deepCopy();
                    String type = task.get("type").getAsString();
                    String name = st.get("name").getAsString();
                    task.addProperty("name", type.equals("link_share") ? "分享" + name : name + (type.equals("trade") ? "到店消费" : "到店签到"));
                    task.add("store_id", st.get("id"));
                    task.add("store_name", st.get("name"));
                    task.add("merchant_id", st.get("merchant_id"));
                    mTasks.add(task);
                }
            }
            for (JsonElement c : mCities) {
                for (JsonElement e : c.getAsJsonObject().getAsJsonArray("list")) {
                    JsonObject entry = e.getAsJsonObject();
                    if (entry.get("type").getAsString().equals("video")) {
                        JsonObject task = entry.getAsJsonObject("data").getAsJsonObject("task").deepCopy();
                        task.addProperty("type", "video");
                        task.add("name", entry.getAsJsonObject("data").get("desc"));
                        mTasks.add(task);
                    }
                }
            }
            for (JsonElement e : StubServer.data("events-tasks.json").getAsJsonArray()) {
                mTasks.add(e.getAsJsonObject());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void register(StubServer s) {
        mServer = s;
        // the geofences of a city (always an array)
        s.on("GET", "/geofences\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                JsonObject c = city(req.param("city"));
                return c == null ? new JsonArray() : c.get("geofences");
            }
        });
        // the beacons of a geofence or of a store
        s.on("GET", "/beacons\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                String key = req.param("geofence_id") != null ? "geofence_id" : "store_id";
                JsonArray list = new JsonArray();
                for (JsonElement b : mBeacons) {
                    if (b.getAsJsonObject().get(key).getAsString().equals(req.param(key))) {
                        list.add(b);
                    }
                }
                return list;
            }
        });
        // a signed event: the task it solves pays its reward
        s.on("POST", "/events\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                if (!signed(req)) {
                    return answer("签名错误", null);
                }
                JsonObject q = JsonParser.parseString(req.param("query_string")).getAsJsonObject();
                Accounts.Account a = mServer.accounts.byId(q.get("user_id").getAsInt());
                if (a == null) {
                    return answer("用户不存在", null);
                }
                synchronized (Events.this) {
                    q.addProperty("account_id", a.id);
                    mEvents.add(q);
                }
                JsonObject event = q.getAsJsonObject("event");
                String name = event.get("name").getAsString();
                JsonObject data = event.getAsJsonObject("data");
                JsonObject task;
                if (name.equals("beacon_in")) {
                    JsonObject b = beacon(data.getAsJsonObject("beacon"));
                    if (b == null) {
                        return answer("没有找到这个Beacon", null);
                    }
                    task = task("beacon_in", "store_id", b.get("store_id").getAsString());
                } else if (name.equals("geofence_in")) {
                    return fence(data.getAsJsonObject("fence").get("id").getAsInt()) == null
                            ? answer("没有找到这个围栏", null) : answer(null, new JsonArray());
                } else if (name.equals("link_share") || name.equals("link_click")) {
                    String taskId = event.getAsJsonObject("payload").get("task_id").getAsString();
                    task = task(name.equals("link_share") ? "link_share" : "video", "id", taskId);
                } else {
                    task = null; // login: no task of its own
                }
                JsonObject reward = task == null ? null : solve(a, task, data.get("triggered_at").getAsString());
                if (reward == null) {
                    return answer(task == null ? "没有可以完成的任务" : "任务已经完成过了", null);
                }
                push(q, task, reward);
                JsonArray payloads = new JsonArray();
                payloads.add(reward);
                return answer(null, payloads);
            }
        });
        // a signed location report: the location tasks of the geofences it lies in pay their rewards
        s.on("POST", "/user_locations\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                if (!signed(req)) {
                    return answer("签名错误", null);
                }
                JsonObject q = JsonParser.parseString(req.param("query_string")).getAsJsonObject();
                Accounts.Account a = mServer.accounts.byId(q.get("user_id").getAsInt());
                if (a == null) {
                    return answer("用户不存在", null);
                }
                JsonObject loc = q.getAsJsonObject("location");
                JsonObject geo = loc.getAsJsonObject("geo_context");
                JsonObject c = city(loc.get("city").getAsString());
                JsonArray payloads = new JsonArray();
                Long nearest = null;
                for (JsonElement e : c == null ? new JsonArray() : c.getAsJsonArray("geofences")) {
                    JsonObject f = e.getAsJsonObject();
                    long d = Math.round(distance(geo.get("latitude").getAsDouble(), geo.get("longitude").getAsDouble(),
                            f.get("latitude").getAsDouble(), f.get("longitude").getAsDouble()));
                    nearest = nearest == null ? d : Math.min(nearest, d);
                    JsonObject task = task("location", "geofence_id", f.get("id").getAsString());
                    JsonObject reward = d > f.get("radius").getAsInt() || task == null ? null
                            : solve(a, task, loc.get("located_at").getAsString());
                    if (reward != null) {
                        payloads.add(reward);
                    }
                }
                JsonObject o = answer(null, payloads);
                synchronized (Events.this) {
                    o.addProperty("id", ++mLocations);
                }
                o.addProperty("nearest_geo_distance", nearest);
                return o;
            }
        });
        // an account's solved tasks of a task, within triggered_at=from~to if given
        s.on("GET", "/solved_tasks\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                String range = req.param("triggered_at");
                String from = range == null ? "" : range.split("~", -1)[0];
                String to = range == null ? "" : range.split("~", -1)[1];
                JsonArray data = new JsonArray();
                synchronized (Events.this) {
                    for (JsonObject t : mSolved) {
                        String at = t.get("triggered_at").getAsString();
                        if (t.get("user_id").getAsString().equals(req.param("user_id"))
                                && (req.param("task_id") == null || t.get("task_id").getAsString().equals(req.param("task_id")))
                                && at.compareTo(from) >= 0 && (to.isEmpty() || at.compareTo(to) <= 0)) {
                            data.add(t);
                        }
                    }
                }
                return StubServer.object("data", data);
            }
        });
    }

    /** The events of the account the server took, oldest first: their query_string envelopes (JSON text). */
    public synchronized List<String> events(int accountId) {
        List<String> list = new ArrayList<String>();
        for (JsonObject q : mEvents) {
            if (q.get("account_id").getAsInt() == accountId) {
                list.add(q.toString());
            }
        }
        return list;
    }

    /** The form's query_string signed with the app's key (SHA256withRSA, Base64) by app "uapp". */
    private boolean signed(Request req) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(mKey);
            s.update(req.param("query_string").getBytes(StandardCharsets.UTF_8));
            return "uapp".equals(req.param("app")) && s.verify(Base64.getDecoder().decode(req.param("sign")));
        } catch (Exception e) {
            return false;
        }
    }

    /** {error, payloads}: error is the text the app shows, payloads the rewards. */
    private static JsonObject answer(String error, JsonArray payloads) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.add("payloads", payloads == null ? new JsonArray() : payloads);
        return o;
    }

    private JsonObject city(String name) {
        for (JsonElement c : mCities) {
            if (c.getAsJsonObject().get("name").getAsString().equals(name)) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject fence(int id) {
        for (JsonElement c : mCities) {
            for (JsonElement f : c.getAsJsonObject().getAsJsonArray("geofences")) {
                if (f.getAsJsonObject().get("id").getAsInt() == id) {
                    return f.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private JsonObject beacon(JsonObject seen) {
        for (JsonElement e : mBeacons) {
            JsonObject b = e.getAsJsonObject();
            if (b.get("uuid").getAsString().equalsIgnoreCase(seen.get("uuid").getAsString())
                    && b.get("major").getAsInt() == seen.get("major").getAsInt()
                    && b.get("minor").getAsInt() == seen.get("minor").getAsInt()) {
                return b;
            }
        }
        return null;
    }

    /** The first task of a type whose key has the value. */
    private JsonObject task(String type, String key, String value) {
        for (JsonObject t : mTasks) {
            if (t.get("type").getAsString().equals(type) && t.get(key).getAsString().equals(value)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Solves the task for the account and pays its reward (label U) into the ledger, or gives null
     * when it was solved before: once, or once a day for a sign-in (the sign-in popup checks it by day).
     * Past the account's monthly limit the reward says "reached_limit" and pays nothing.
     */
    private synchronized JsonObject solve(Accounts.Account a, JsonObject task, String triggeredAt) {
        String id = task.get("id").getAsString();
        String type = task.get("type").getAsString();
        boolean daily = type.equals("beacon_in");
        for (JsonObject t : mSolved) {
            if (t.get("user_id").getAsInt() == a.id && t.get("task_id").getAsString().equals(id)
                    && (!daily || t.get("triggered_at").getAsString().startsWith(triggeredAt.substring(0, 10)))) {
                return null;
            }
        }
        int pay = Integer.parseInt(task.get("label").getAsString());
        if (mServer.wallet.current(a) + pay > mServer.wallet.limit()) {
            // the account's U of this month reached its limit: nothing is paid
            JsonObject reward = new JsonObject();
            reward.addProperty("pay_amount", 0);
            reward.add("task_name", task.get("name"));
            reward.addProperty("status", "reached_limit");
            return reward;
        }
        JsonObject solved = new JsonObject();
        solved.addProperty("id", mSolved.size() + 1);
        solved.addProperty("user_id", a.id);
        solved.addProperty("task_id", id);
        solved.add("task_name", task.get("name"));
        solved.addProperty("pay_amount", pay);
        solved.addProperty("trade_amount", 0);
        solved.addProperty("triggered_at", triggeredAt);
        mSolved.add(solved);

        JsonObject transaction = new JsonObject();
        transaction.add("name", task.get("name"));
        for (String[] b : BEHAVIORS) {
            if (b[0].equals(type)) {
                JsonObject behavior = new JsonObject();
                behavior.addProperty("id", Integer.parseInt(b[1]));
                behavior.addProperty("icon", "/behaviors/" + b[1] + ".png");
                behavior.addProperty("name", b[2]);
                transaction.add("behavior", behavior);
            }
        }
        transaction.add("store", JsonNull.INSTANCE);
        transaction.add("merchant", JsonNull.INSTANCE);
        if (task.has("store_name")) {
            JsonObject store = new JsonObject();
            store.add("name", task.get("store_name"));
            transaction.add("store", store);
            for (JsonElement c : mCities) {
                for (JsonElement f : c.getAsJsonObject().getAsJsonArray("geofences")) {
                    if (f.getAsJsonObject().get("merchant_id").equals(task.get("merchant_id"))) {
                        JsonObject merchant = new JsonObject();
                        merchant.add("name", f.getAsJsonObject().get("merchant_name"));
                        transaction.add("merchant", merchant);
                    }
                }
            }
            mServer.home.paid(task.get("merchant_id").getAsInt(), pay);
        }
        mServer.ledger.add(a, pay, transaction);

        JsonObject reward = new JsonObject();
        reward.addProperty("solved_task_id", solved.get("id").getAsInt());
        reward.addProperty("pay_amount", pay);
        reward.add("task_name", task.get("name"));
        reward.addProperty("status", "success");
        return reward;
    }

    /**
     * Tells the device that posted the event of a task it was paid for, as the app's push of a solved
     * task (category 1) on its topic "uapp/<deviceId>", one message per solved task.
     */
    private void push(JsonObject q, JsonObject task, JsonObject reward) {
        if (!reward.has("solved_task_id") || !q.has("device_id") || q.get("device_id").isJsonNull()) {
            return;
        }
        JsonObject payloads = new JsonObject();
        payloads.add("task_name", reward.get("task_name"));
        payloads.add("pay_amount", reward.get("pay_amount"));
        payloads.add("task_type", task.get("type"));
        payloads.add("solved_task_id", reward.get("solved_task_id"));
        JsonObject message = new JsonObject();
        message.add("id", reward.get("solved_task_id"));
        message.addProperty("content", "完成任务，获得" + reward.get("pay_amount").getAsInt() + "U元");
        message.add("category", JsonNull.INSTANCE);
        message.addProperty("category_id", 1);
        message.addProperty("payloads", payloads.toString());
        try {
            mServer.publish("uapp/" + q.get("device_id").getAsString(), message.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Metres between two points on the earth. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(h));
    }
}
