// Part of the stand-in of the app's servers (StubServer).
package com.dalrirel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wallet, mall, vouchers and user center: pay users, transactions, tickets, deals, products, the mall file.
 * Data: data/wallet-accounts.json (levels, the monthly limit, each account's spend, seed transactions and
 * tickets, times in days before now), wallet-deals.json, wallet-products.json, and the two static files
 * wallet-mall.json (the malls of each city) and wallet-notes.json (the vouchers' usage notes).
 */
public class Wallet {

    private static final long DAY = 24L * 3600 * 1000;

    private JsonObject mData;
    /** The deals of the data; those ended are no longer offered. */
    private final List<JsonObject> mDeals = new ArrayList<JsonObject>();
    /** Ids of the deals that ended. */
    private final Set<Integer> mEnded = new HashSet<Integer>();
    private JsonArray mProducts;
    private final Map<Integer, List<JsonObject>> mTickets = new HashMap<Integer, List<JsonObject>>();
    /** Club card checkouts: the code of each to its account. */
    private final Map<String, Accounts.Account> mCheckouts = new HashMap<String, Accounts.Account>();
    private int mLastTicket;
    private StubServer mServer;

    void register(final StubServer s) {
        mServer = s;
        try {
            mData = StubServer.data("wallet-accounts.json").getAsJsonObject();
            for (JsonElement e : StubServer.data("wallet-deals.json").getAsJsonArray()) {
                mDeals.add(e.getAsJsonObject());
            }
            mProducts = StubServer.data("wallet-products.json").getAsJsonArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        seed();

        // the pay user: coins, spend and levels
        s.on("GET", "/pay/users/0\\.json", new Handler() {
            @Override
            Object handle(Request req, Accounts.Account a) {
                return StubServer.object("pay_user", payUser(a));
            }
        });
        // the coins the user gained and spent in all
        s.on("GET", "/pay/users/public\\.json", new Handler() {
            @Override
            Object handle(Request req, Accounts.Account a) {
                JsonObject o = new JsonObject();
                o.addProperty("debit_sum", s.ledger.sum(a, 1, null, null));
                o.addProperty("credit_sum", s.ledger.sum(a, -1, null, null));
                return o;
            }
        });
        s.on("GET", "/users/0\\.json", new Handler() {
            @Override
            Object handle(Request req, Accounts.Account a) {
                JsonObject u = new JsonObject();
                u.addProperty("id", a.id);
                u.addProperty("name", a.name);
                return StubServer.object("user", u);
            }
        });
        s.on("GET", "/sessions\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                f.setTimeZone(Ledger.ZONE);
                return StubServer.object("current_time", new JsonPrimitive(f.format(new Date())));
            }
        });
        // income (where[value][>]=0) or expense (where[value][<]=0), a page at a time
        s.on("GET", "/pay/transactions\\.json", new Handler() {
            @Override
            Object handle(Request req, Accounts.Account a) {
                String gt = req.param("where[value][>]");
                String lt = req.param("where[value][<]");
                List<JsonObject> list = new ArrayList<JsonObject>();
                synchronized (s.ledger) {
                    for (JsonObject t : s.ledger.transactions(a)) {
                        int v = t.get("value").getAsInt();
                        if ((gt == null || v > Integer.parseInt(gt)) && (lt == null || v < Integer.parseInt(lt))) {
                            list.add(t);
                        }
                    }
                }
                return StubServer.object("pay_transactions", page(list, req));
            }
        });
        s.on("GET", "/pay/tickets\\.json", new Handler() {
            @Override
            Object handle(Request req, Accounts.Account a) {
                return StubServer.object("pay_tickets", page(tickets(a), req));
            }
        });
        // a city's deals; where[gift_limitation]=null keeps those that need no spend to activate
        s.on("GET", "/pay/deals\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                String city = req.param("where[city_id]");
                boolean free = "null".equals(req.param("where[gift_limitation]"));
                JsonArray list = new JsonArray();
                for (JsonObject d : deals()) {
                    if (d.get("city_id").getAsString().equals(city) && (!free || d.get("gift_limitation").isJsonNull())) {
                        list.add(d);
                    }
                }
                return StubServer.object("pay_deals", list);
            }
        });
        // a mall's product ids in stock ({data, count}), or the summaries of some ids (a top-level array)
        s.on("GET", "/products\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                JsonArray list = new JsonArray();
                String ids = req.param("ids");
                if (ids != null) {
                    for (String id : ids.split(",")) {
                        JsonObject p = product(id);
                        if (p != null) {
                            JsonObject sp = new JsonObject();
                            for (String k : new String[]{"id", "major_pic", "brand_name", "discount", "prefix"}) {
                                sp.add(k, p.get(k));
                            }
                            list.add(sp);
                        }
                    }
                    return list;
                }
                String gt = req.param("where[unsold_count][gt]");
                int perPage = Integer.parseInt(req.param("per_page"));
                int count = 0;
                for (JsonObject p : products(req.param("where[mall_id]"))) {
                    if (gt == null || p.get("unsold_count").getAsInt() > Integer.parseInt(gt)) {
                        if (count++ < perPage) {
                            JsonObject id = new JsonObject();
                            id.add("id", p.get("id"));
                            list.add(id);
                        }
                    }
                }
                JsonObject o = new JsonObject();
                o.add("data", list);
                o.addProperty("count", count);
                return o;
            }
        });
        // a club card code for a shop to scan
        s.on("POST", "/pay/checkouts\\.json", new Handler() {
            @Override
            Object handle(Request req, Accounts.Account a) {
                String code;
                synchronized (Wallet.this) {
                    code = a.id + "-" + (mCheckouts.size() + 1);
                    mCheckouts.put(code, a);
                }
                JsonObject c = new JsonObject();
                c.addProperty("url", "https://www.example/pay/checkouts/" + code);
                return StubServer.object("pay_checkout", c);
            }
        });
        // the coins a user gained this month by other than consumption, and the month's limit
        s.on("GET", "/api/u_info\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                Accounts.Account a = s.accounts.byId(Integer.parseInt(req.param("user_id")));
                if (a == null) {
                    return StubServer.error("用户不存在");
                }
                JsonObject o = new JsonObject();
                o.addProperty("current", current(a));
                o.addProperty("limit", limit());
                return o;
            }
        });
        // the static files: the malls of each city, the vouchers' usage notes
        s.on("GET", "/data/common/files/591/get", new StubServer.Handler() {
            @Override
            public Object handle(Request req) throws Exception {
                return StubServer.data("wallet-mall.json");
            }
        });
        s.on("GET", "/data/common/files/464/get", new StubServer.Handler() {
            @Override
            public Object handle(Request req) throws Exception {
                return StubServer.data("wallet-notes.json");
            }
        });

        // the exchange pages of the touch host: a city's deals, a mall's products, one product
        s.on("GET", "/deals", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                JsonObject city = s.home.city(req.param("city"));
                StringBuilder b = new StringBuilder();
                for (JsonObject d : deals()) {
                    if (city != null && d.get("city_id").getAsInt() == city.get("id").getAsInt()) {
                        b.append(offer("deals", d, d.get("name").getAsString(), d.get("price").getAsInt()));
                    }
                }
                return html("U元代金券", b.length() == 0 ? "<p>本城市暂无代金券</p>" : b.toString());
            }
        });
        s.on("GET", "/products", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                StringBuilder b = new StringBuilder();
                for (JsonObject p : products(req.param("where[mall_id]"))) {
                    b.append("<p><a href=\"/products/").append(p.get("id").getAsInt()).append("?from=ulife_app\">")
                            .append(p.get("name").getAsString()).append(" ").append(p.get("discount").getAsInt())
                            .append("U</a></p>");
                }
                return html(req.param("title"), b.toString());
            }
        });
        s.on("GET", "/products/(\\d+)", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                JsonObject p = product(req.group(1));
                if (p == null) {
                    return Response.status(404, "not found");
                }
                return html(p.get("brand_name").getAsString(), p.get("unsold_count").getAsInt() > 0
                        ? offer("products", p, p.get("name").getAsString(), p.get("discount").getAsInt())
                        : "<p>" + p.get("name").getAsString() + " 已兑完</p>");
            }
        });
        // exchanging coins for a deal's or a product's ticket; the answer calls the app's bridge
        s.on("POST", "/(deals|products)/(\\d+)/exchange", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                Accounts.Account a = req.account();
                if (a == null) {
                    return html("兑换", "<p>请先登录</p>");
                }
                boolean deal = req.group(1).equals("deals");
                JsonObject item = deal ? deal(req.group(2)) : product(req.group(2));
                if (item == null) {
                    return Response.status(404, "not found");
                }
                String refused = exchange(a, deal, item);
                if (refused != null) {
                    return html("兑换", "<p>" + refused + "</p><button onclick=\"UAPPJSBridge.goto_ushop_page()\">返回商城</button>");
                }
                return html("兑换成功", "<p>兑换成功</p><button onclick=\"UAPPJSBridge.goto_ticket_page()\">查看我的券</button>"
                        + "<script>UAPPJSBridge.refresh_balance();</script>");
            }
        });
    }

    /** A handler of a signed-in user's request; others are refused. */
    private abstract static class Handler implements StubServer.Handler {
        @Override
        public Object handle(Request req) throws Exception {
            Accounts.Account a = req.account();
            if (a == null) {
                return StubServer.error("请先登录");
            }
            return handle(req, a);
        }

        abstract Object handle(Request req, Accounts.Account a) throws Exception;
    }

    /** Gives the seeded accounts their transactions and tickets, oldest first. */
    private void seed() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, JsonElement> e : mData.getAsJsonObject("accounts").entrySet()) {
            Accounts.Account a = mServer.accounts.byId(Integer.parseInt(e.getKey()));
            JsonObject seed = e.getValue().getAsJsonObject();
            JsonArray ts = seed.getAsJsonArray("transactions");
            for (int i = ts.size() - 1; i >= 0; i--) {
                JsonObject t = ts.get(i).getAsJsonObject().deepCopy();
                int value = t.remove("value").getAsInt();
                t.addProperty("created_at", Ledger.time(now - t.remove("ago").getAsInt() * DAY));
                mServer.ledger.add(a, value, t);
            }
            JsonArray tickets = seed.getAsJsonArray("tickets");
            for (int i = tickets.size() - 1; i >= 0; i--) {
                JsonObject t = tickets.get(i).getAsJsonObject();
                JsonObject ticket = ticket(a, deal(t.get("deal").getAsString()),
                        now - t.get("ago").getAsInt() * DAY, t.get("expires_in").getAsInt());
                if (t.has("applied")) {
                    ticket.addProperty("applied_at", Ledger.time(now - t.get("applied").getAsInt() * DAY));
                }
            }
        }
    }

    /** The coins of the account that expire at this month's end: those gained before it, the oldest spent first. */
    public int expiring(Accounts.Account a) {
        int expiring = mServer.ledger.sum(a, 1, null, monthStart()) - mServer.ledger.sum(a, -1, null, null);
        return Math.min(mServer.ledger.balance(a), Math.max(0, expiring));
    }

    /** The account's pay user: coins now and those left next month, the month's spend and the levels it reaches. */
    private JsonObject payUser(Accounts.Account a) {
        JsonObject seed = mData.getAsJsonObject("accounts").getAsJsonObject(String.valueOf(a.id));
        if (seed == null) {
            seed = mData.getAsJsonObject("newcomer");
        }
        int sum = seed.get("sum").getAsInt();
        int balance = mServer.ledger.balance(a);
        JsonObject u = new JsonObject();
        u.addProperty("id", a.id);
        u.addProperty("phone", a.phone);
        u.addProperty("balance", balance);
        u.addProperty("coming_balance", balance - expiring(a));
        u.addProperty("sum", sum);
        u.add("coming_sum", seed.get("coming_sum"));
        JsonArray levels = mData.getAsJsonArray("levels");
        int n = level(sum);
        u.add("level", levels.get(n));
        u.add("coming_level", levels.get(level(seed.get("coming_sum").getAsInt())));
        u.add("next_level", n + 1 < levels.size() ? levels.get(n + 1) : JsonNull.INSTANCE);
        return u;
    }

    /** The index of the highest level whose limitation the spend reaches. */
    private int level(int spend) {
        JsonArray levels = mData.getAsJsonArray("levels");
        int n = 0;
        while (n + 1 < levels.size() && levels.get(n + 1).getAsJsonObject().get("limitation").getAsInt() <= spend) {
            n++;
        }
        return n;
    }

    /** The first instant of this month, as created_at texts are written. */
    private static String monthStart() {
        Calendar c = Calendar.getInstance(Ledger.ZONE);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return Ledger.time(c.getTimeInMillis());
    }

    /** The monthly limit of coins gained by other than consumption. */
    public int limit() {
        return mData.get("monthly_limit").getAsInt();
    }

    /** The coins the account gained this month by other than consumption (behaviours not in consume_behaviors). */
    public int current(Accounts.Account a) {
        String from = monthStart();
        JsonArray consume = mData.getAsJsonArray("consume_behaviors");
        int sum = 0;
        synchronized (mServer.ledger) {
            for (JsonObject t : mServer.ledger.transactions(a)) {
                JsonElement b = t.get("behavior");
                boolean bought = b != null && !b.isJsonNull() && consume.contains(b.getAsJsonObject().get("id"));
                if (t.get("value").getAsInt() > 0 && !bought && t.get("created_at").getAsString().compareTo(from) >= 0) {
                    sum += t.get("value").getAsInt();
                }
            }
        }
        return sum;
    }

    /** The account's tickets, newest first. */
    public synchronized List<JsonObject> tickets(Accounts.Account a) {
        List<JsonObject> list = mTickets.get(a.id);
        if (list == null) {
            list = new ArrayList<JsonObject>();
            mTickets.put(a.id, list);
        }
        return list;
    }

    /** A new ticket of a deal: active unless the deal asks a spend to activate it. */
    private synchronized JsonObject ticket(Accounts.Account a, JsonObject deal, long at, int days) {
        JsonObject t = new JsonObject();
        t.addProperty("id", ++mLastTicket);
        t.addProperty("url", "https://www.example/pay/tickets/" + mLastTicket);
        t.addProperty("status", deal.get("gift_limitation").isJsonNull() ? "active" : "inactive");
        t.addProperty("created_at", Ledger.time(at));
        t.addProperty("expires_at", Ledger.time(at + days * DAY));
        t.add("applied_at", JsonNull.INSTANCE);
        t.add("deal", deal);
        tickets(a).add(0, t);
        return t;
    }

    /** Spends the coins of a deal or product for its ticket; the reason it can't, or null. */
    private synchronized String exchange(Accounts.Account a, boolean isDeal, JsonObject item) {
        int price = item.get(isDeal ? "price" : "discount").getAsInt();
        if (!isDeal && item.get("unsold_count").getAsInt() <= 0) {
            return "已兑完";
        }
        if (mServer.ledger.balance(a) < price) {
            return "U元不足";
        }
        JsonObject deal = item;
        if (!isDeal) {
            item.addProperty("unsold_count", item.get("unsold_count").getAsInt() - 1);
            deal = new JsonObject();
            deal.add("name", item.get("name"));
            deal.add("gift_limitation", JsonNull.INSTANCE);
            JsonObject pic = new JsonObject();
            pic.add("major_pic", item.get("major_pic"));
            deal.add("product", pic);
        }
        JsonObject t = new JsonObject();
        t.addProperty("name", "兑换" + item.get("name").getAsString());
        t.add("behavior", JsonNull.INSTANCE);
        t.add("store", JsonNull.INSTANCE);
        t.add("merchant", JsonNull.INSTANCE);
        mServer.ledger.add(a, -price, t);
        ticket(a, deal, System.currentTimeMillis(), isDeal ? item.get("days").getAsInt() : mData.get("product_days").getAsInt());
        return null;
    }

    /** Ends a deal, or offers it again: an ended deal is neither listed nor exchanged. */
    public synchronized void end(int id, boolean ended) {
        if (ended) {
            mEnded.add(id);
        } else {
            mEnded.remove(id);
        }
    }

    /** The deals on offer. */
    private synchronized List<JsonObject> deals() {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject d : mDeals) {
            if (!mEnded.contains(d.get("id").getAsInt())) {
                list.add(d);
            }
        }
        return list;
    }

    private JsonObject deal(String id) {
        for (JsonObject d : deals()) {
            if (d.get("id").getAsString().equals(id)) {
                return d;
            }
        }
        return null;
    }

    private JsonObject product(String id) {
        for (JsonElement e : mProducts) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private List<JsonObject> products(String mall) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : mProducts) {
            if (e.getAsJsonObject().get("mall_id").getAsString().equals(mall)) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    /** The page of a list that per_page and page ask for (all of it without them). */
    private static JsonArray page(List<JsonObject> list, Request req) {
        int perPage = req.param("per_page") == null ? list.size() : Integer.parseInt(req.param("per_page"));
        int page = req.param("page") == null ? 1 : Integer.parseInt(req.param("page"));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * perPage; i < list.size() && i < page * perPage; i++) {
            out.add(list.get(i));
        }
        return out;
    }

    /** An offer of an exchange page: its name, price and the form that exchanges it. */
    private static String offer(String kind, JsonObject item, String name, int price) {
        return "<form method=\"post\" action=\"/" + kind + "/" + item.get("id").getAsInt() + "/exchange\"><p>"
                + name + " " + price + "U</p><button type=\"submit\">兑换</button></form>";
    }

    private static Response html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>";
        return Response.bytes("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
