// Part of the stand-in of the app's servers (StubServer).
package com.dalrirel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/**
 * The home data: cities, the city's index (tags, stores, ads, geofences), merchants' limits, stores.
 * Data: data/home-cities.json (a city with its geofences, tags, home list, ads and activity pages)
 * and data/home-stores.json (stores with their tasks, images and addresses).
 */
public class Home {

    private final JsonArray mCities;
    private final JsonArray mStores;
    /** U paid out today by each merchant: "<merchant id>/<date>" to amount. */
    private final Map<String, Integer> mPaid = new HashMap<String, Integer>();

    Home() {
        try {
            mCities = StubServer.data("home-cities.json").getAsJsonArray();
            mStores = StubServer.data("home-stores.json").getAsJsonArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void register(final StubServer s) {
        // the pay cities of a name: empty for a city where U can't be used
        s.on("GET", "/pay/cities\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                JsonArray list = new JsonArray();
                JsonObject c = city(req.param("where[name]"));
                String available = req.param("available");
                if (c != null && c.get("pay").getAsBoolean()
                        && (available == null || Boolean.parseBoolean(available) == c.get("available").getAsBoolean())) {
                    JsonObject p = new JsonObject();
                    p.add("id", c.get("id"));
                    p.add("name", c.get("name"));
                    p.add("available", c.get("available"));
                    list.add(p);
                }
                return StubServer.object("pay_cities", list);
            }
        });
        // the home data of a city for a user
        s.on("GET", "/api/index\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                JsonObject c = city(req.param("city"));
                if (c == null) {
                    return StubServer.error("不支持此城市");
                }
                JsonObject city = new JsonObject();
                city.add("name", c.get("name"));
                city.add("image", c.get("image"));
                JsonArray list = new JsonArray();
                for (JsonElement e : c.getAsJsonArray("list")) {
                    JsonObject entry = e.getAsJsonObject().deepCopy();
                    if ("store".equals(entry.get("type").getAsString())) {
                        entry.add("data", listStore(store(entry.getAsJsonObject("data").get("id").getAsInt())));
                    }
                    list.add(entry);
                }
                Accounts.Account user = s.accounts.byId(Integer.parseInt(req.param("user_id")));
                int invitees = user == null ? 0 : s.accounts.invitees(user);
                JsonObject invite = new JsonObject();
                invite.addProperty("invitee_count", invitees);
                invite.addProperty("reached_limit", c.has("invitee_limit") && invitees >= c.get("invitee_limit").getAsInt());
                JsonObject o = new JsonObject();
                o.add("city", city);
                o.add("geofences", c.get("geofences"));
                o.add("multi_tags", c.get("multi_tags"));
                o.add("list", list);
                o.add("advertising", c.get("advertising"));
                o.add("invit_info", invite);
                return o;
            }
        });
        // a merchant's daily limit of U and what it paid out today
        s.on("GET", "/pay/merchants/(\\d+)\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                JsonObject g = geofence(Integer.parseInt(req.group(1)));
                if (g == null) {
                    return StubServer.error("商户不存在");
                }
                JsonObject m = new JsonObject();
                m.add("id", g.get("merchant_id"));
                m.add("name", g.get("merchant_name"));
                m.add("daily_limit", g.get("daily_limit"));
                m.addProperty("daily_used", paidToday(g.get("merchant_id").getAsInt()));
                return StubServer.object("pay_merchant", m);
            }
        });
        // the stores of a city with a tag
        s.on("GET", "/stores\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                String tag = req.param("multi_tags");
                JsonArray list = new JsonArray();
                for (JsonElement e : mStores) {
                    JsonObject st = e.getAsJsonObject();
                    if (st.get("city").getAsString().equals(req.param("city"))
                            && (tag == null || tag.isEmpty() || st.getAsJsonArray("multi_tags").contains(new JsonPrimitive(tag)))) {
                        JsonObject o = new JsonObject();
                        for (String k : new String[]{"id", "name", "title", "tags", "list_image", "tasks"}) {
                            o.add(k, st.get(k));
                        }
                        list.add(o);
                    }
                }
                return list;
            }
        });
        // a store's details
        s.on("GET", "/stores/(\\d+)\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                JsonObject st = store(Integer.parseInt(req.group(1)));
                if (st == null) {
                    return StubServer.error("店铺不存在");
                }
                JsonObject o = st.deepCopy();
                o.remove("city");
                o.remove("merchant_id");
                o.remove("multi_tags");
                return o;
            }
        });
        // a store's map, as the app puts store_map after the ulife host
        s.on("GET", "/stores/(\\d+)/map\\.png", new StubServer.Handler() {
            @Override
            public Object handle(Request req) throws Exception {
                return store(Integer.parseInt(req.group(1))) == null ? Response.status(404, "")
                        : Pages.image(req.path, "");
            }
        });
        // the activity pages that ads and website entries open
        s.on("GET", "/activities/(\\d+)\\.html", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                int id = Integer.parseInt(req.group(1));
                for (JsonElement c : mCities) {
                    for (JsonElement e : c.getAsJsonObject().getAsJsonArray("activities")) {
                        JsonObject a = e.getAsJsonObject();
                        if (a.get("id").getAsInt() == id) {
                            String html = "<html><head><meta charset=\"utf-8\"><title>" + a.get("title").getAsString()
                                    + "</title></head><body><h1>" + a.get("title").getAsString() + "</h1><p>"
                                    + a.get("text").getAsString() + "</p></body></html>";
                            return Response.bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                }
                return Response.status(404, "");
            }
        });
    }

    /** A store row of the home list: only its sign-in and trade tasks. */
    private static JsonObject listStore(JsonObject st) {
        JsonArray tasks = new JsonArray();
        for (JsonElement t : st.getAsJsonArray("tasks")) {
            String type = t.getAsJsonObject().get("type").getAsString();
            if (type.equals("beacon_in") || type.equals("trade")) {
                tasks.add(t);
            }
        }
        JsonObject o = new JsonObject();
        o.add("id", st.get("id"));
        o.add("name", st.get("name"));
        o.add("desc", st.get("title"));
        o.add("tags", st.get("tags"));
        o.add("list_image_url", st.get("list_image"));
        o.add("tasks", tasks);
        return o;
    }

    /** A city of the data by name, or null. */
    public JsonObject city(String name) {
        for (JsonElement e : mCities) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A store of the data (with its city, merchant_id and tasks), or null. */
    public JsonObject store(int id) {
        for (JsonElement e : mStores) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Gives a field of a store of the data another value (JSON text), for a test's case; the value it had. */
    public synchronized String set(int id, String key, String json) {
        JsonObject st = store(id);
        String old = st.get(key).toString();
        st.add(key, JsonParser.parseString(json));
        return old;
    }

    private JsonObject geofence(int merchantId) {
        for (JsonElement c : mCities) {
            for (JsonElement g : c.getAsJsonObject().getAsJsonArray("geofences")) {
                if (g.getAsJsonObject().get("merchant_id").getAsInt() == merchantId) {
                    return g.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** Counts U a merchant paid out (a reward for a task of one of its stores) into its daily use. */
    public synchronized void paid(int merchantId, int amount) {
        mPaid.put(merchantId + "/" + LocalDate.now(), paidToday(merchantId) + amount);
    }

    public synchronized int paidToday(int merchantId) {
        Integer n = mPaid.get(merchantId + "/" + LocalDate.now());
        return n == null ? 0 : n;
    }
}
