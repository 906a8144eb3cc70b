// Part of the stand-in of the app's servers (StubServer).
package com.dalrirel.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Accounts and sessions of the stand-in server, seeded from data/accounts.json; devices and their
 * activation by SMS code, captchas, password reset codes. No SMS is sent: a test reads the codes
 * from the account (activationCode, resetCode) and a captcha's text by its image (captchaText).
 */
public class Accounts {

    public static final String SESSION = "_dalrirel_session";

    public static class Account {
        public int id;
        public String phone;
        public String email;
        public String password;
        public String name;
        /** The last activation code sent to the phone by SMS, until used. */
        public String activationCode;
        /** The last password reset code sent to the phone by SMS, until used. */
        public String resetCode;
        /** The account whose id was given as invite code on registering, or null. */
        public Account referrer;
    }

    /** A phone as the server knows it, by the identifier the app sends. */
    public static class Device {
        public int id;
        public String identifier;
        public String number;
        /** The account the device was activated for, or null. */
        public Account account;
    }

    private final List<Account> mAccounts = new ArrayList<Account>();
    private final Map<String, Device> mDevices = new ConcurrentHashMap<String, Device>();
    private final Map<String, Account> mSessions = new ConcurrentHashMap<String, Account>();
    /** A visitor's session token → the key of its captcha; a captcha's key → its text. */
    private final Map<String, String> mCaptchas = new ConcurrentHashMap<String, String>();
    private final Map<String, String> mCaptchaTexts = new ConcurrentHashMap<String, String>();
    private final Random mRandom = new Random();
    /** Digits of the captcha image, 3 x 5 cells each, row by row. */
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001010010010",
            "111101111101111", "111101111001111"};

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
        on(s, "GET", "/core/sessions\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                Account a = req.account();
                return StubServer.object("current_user", a == null ? JsonNull.INSTANCE : new JsonPrimitive(a.id));
            }
        });
        // log in by e-mail (account[login]) or phone (account[phone])
        on(s, "POST", "/core/sessions\\.json", new StubServer.Handler() {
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
                return StubServer.object("account", account);
            }
        });
        // log out: ends the request's session
        on(s, "DELETE", "/sessions/\\d+\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                endSession(req.cookies.get(SESSION));
                return new JsonObject();
            }
        });
        // a new captcha for the visitor's session: the URL of its image
        on(s, "GET", "/core/accounts/captcha_image\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                String key = UUID.randomUUID().toString().replace("-", "");
                mCaptchas.put(visitor(req), key);
                mCaptchaTexts.put(key, String.format("%04d", mRandom.nextInt(10000)));
                return StubServer.object("url", new JsonPrimitive("https://" + req.host + "/core/accounts/captcha/" + key + ".png"));
            }
        });
        on(s, "GET", "/core/accounts/captcha/(\\w+)\\.png", new StubServer.Handler() {
            @Override
            public Object handle(Request req) throws Exception {
                String text = mCaptchaTexts.get(req.group(1));
                return text == null ? Response.status(404, "not found") : Response.bytes("image/png", captchaPng(text));
            }
        });
        on(s, "POST", "/accounts/validate_captcha\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                return StubServer.object("is_valid", new JsonPrimitive(captchaOk(req)));
            }
        });
        // an account by id, or (id 0) by account[phone]; a free phone is registered only with a captcha
        on(s, "GET", "/core/accounts/(\\d+)\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                int id = Integer.parseInt(req.group(1));
                Account a = id == 0 ? byPhone(req.param("account[phone]")) : byId(id);
                JsonObject o = new JsonObject();
                o.add("account", a == null ? JsonNull.INSTANCE : accountJson(a));
                o.add("need_captcha", a == null ? new JsonPrimitive(true) : JsonNull.INSTANCE);
                return o;
            }
        });
        // register: starts the new account's session
        on(s, "POST", "/core/accounts\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                String phone = req.param("account[phone]");
                String password = req.param("account[password]");
                if (byPhone(phone) != null) {
                    return StubServer.error("该手机号已被注册");
                }
                if (!captchaOk(req)) {
                    return StubServer.error("验证码错误");
                }
                if (password == null || !password.equals(req.param("account[password_confirmation]"))) {
                    return StubServer.error("两次输入的密码不一致");
                }
                mCaptchaTexts.remove(mCaptchas.remove(visitor(req)));
                Account a = add(phone, password, req.param("user[name]"));
                String invite = req.param("account[referrer_id]");
                a.referrer = invite != null && invite.matches("\\d+") ? byId(Integer.parseInt(invite)) : null;
                req.startSession(a);
                return StubServer.object("account", accountJson(a));
            }
        });
        // update: a new password by reset code (no session), or by the old password a new password or phone
        on(s, "PUT", "/core/accounts/(\\d+)\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                Account a = byId(Integer.parseInt(req.group(1)));
                String code = req.param("core_account[reset_code]");
                String password = req.param("core_account[password]");
                String phone = req.param("core_account[new_phone]");
                if (a == null || (code != null ? !code.equals(a.resetCode)
                        : req.account() != a || !a.password.equals(req.param("core_account[old_password]")))) {
                    return StubServer.error(code != null ? "重置码错误" : "旧密码错误");
                }
                if (password != null && (password.length() < 6 || password.length() > 12)) {
                    return StubServer.error("密码长度在6-12位");
                }
                if (phone != null && byPhone(phone) != null) {
                    return StubServer.error("手机号已被绑定");
                }
                if (password != null) {
                    a.password = password;
                    a.resetCode = null;
                }
                if (phone != null) {
                    a.phone = phone;
                }
                return StubServer.object("account", accountJson(a));
            }
        });
        // "sends" a password reset code to the account's phone
        on(s, "POST", "/accounts/reset\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                Account a = byPhone(req.param("account[phone]"));
                if (a == null) {
                    return StubServer.error("手机号未注册");
                }
                a.resetCode = code();
                return new JsonObject();
            }
        });
        on(s, "GET", "/core/accounts/(\\d+)/validate_reset_code\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                Account a = byId(Integer.parseInt(req.group(1)));
                return StubServer.object("is_valid", new JsonPrimitive(a != null && a.resetCode != null && a.resetCode.equals(req.param("reset_code"))));
            }
        });
        // the session's own user name
        on(s, "PUT", "/users/(\\d+)\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                Account a = req.account();
                String name = req.param("user[name]");
                if (a == null || a.id != Integer.parseInt(req.group(1))) {
                    return StubServer.error("请先登录");
                }
                if (name == null || name.isEmpty()) {
                    return StubServer.error("姓名不能为空");
                }
                a.name = name;
                JsonObject user = new JsonObject();
                user.addProperty("id", a.id);
                user.addProperty("name", a.name);
                return StubServer.object("user", user);
            }
        });
        // the device of an identifier as the session's account sees it; core_devices lists the bindings
        // in its way: this device bound to another account, or another device bound to this account
        on(s, "GET", "/core/devices/0\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                Device d = device(req.param("core_device[identifier]"));
                Account a = req.account();
                JsonArray bindings = new JsonArray();
                for (Device o : mDevices.values()) {
                    if (o.account != null && (o == d ? o.account != a : o.account == a)) {
                        bindings.add(deviceJson(o, a));
                    }
                }
                JsonObject o = new JsonObject();
                o.add("core_device", deviceJson(d, a));
                o.add("core_devices", bindings);
                return o;
            }
        });
        // "sends" an activation code to the session account's phone
        on(s, "PUT", "/core/devices/(\\d+)/send_activation_code\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                Account a = req.account();
                if (a == null || a.phone == null || deviceById(req.group(1)) == null) {
                    return StubServer.error("无法发送激活码");
                }
                a.activationCode = code();
                return new JsonObject();
            }
        });
        // the right code activates the device for the session's account
        on(s, "PUT", "/core/devices/(\\d+)/activate\\.json", new StubServer.Handler() {
            @Override
            public Object handle(Request req) {
                Device d = deviceById(req.group(1));
                Account a = req.account();
                if (d == null) {
                    return StubServer.error("设备不存在");
                }
                String code = req.param("core_device[activation_code]");
                if (a != null && a.activationCode != null && a.activationCode.equals(code)) {
                    activateDevice(d.identifier, a);
                    a.activationCode = null;
                }
                return StubServer.object("core_device", deviceJson(d, a));
            }
        });
    }

    /** Registers a route whose handler runs holding this object's lock, as the state is shared. */
    private void on(StubServer s, String method, String path, final StubServer.Handler h) {
        s.on(method, path, new StubServer.Handler() {
            @Override
            public Object handle(Request req) throws Exception {
                synchronized (Accounts.this) {
                    return h.handle(req);
                }
            }
        });
    }

    /** The session token of the visitor, signed in or not; a visitor without one is given one. */
    private String visitor(Request req) {
        String token = req.cookies.get(SESSION);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            req.newSession = token;
            req.cookies.put(SESSION, token);
        }
        return token;
    }

    /** Whether the request's captcha is the text of the visitor's captcha. */
    private boolean captchaOk(Request req) {
        String text = mCaptchaTexts.get(String.valueOf(mCaptchas.get(visitor(req))));
        return text != null && text.equals(req.param("captcha"));
    }

    /** The text a captcha image (by its URL) shows. */
    public String captchaText(String imageUrl) {
        return mCaptchaTexts.get(imageUrl.replaceAll(".*/(\\w+)\\.png$", "$1"));
    }

    private static byte[] captchaPng(String text) throws Exception {
        BufferedImage img = new BufferedImage(16 + text.length() * 24, 42, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(new Color(0x7B3FA0));
        for (int i = 0; i < text.length(); i++) {
            String cells = DIGITS[text.charAt(i) - '0'];
            for (int c = 0; c < cells.length(); c++) {
                if (cells.charAt(c) == '1') {
                    g.fillRect(8 + i * 24 + c % 3 * 5, 6 + c / 3 * 6, 5, 6);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A 6-digit SMS code. */
    private String code() {
        return String.format("%06d", mRandom.nextInt(1000000));
    }

    private static JsonObject accountJson(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("has_phone", a.phone != null);
        return o;
    }

    /** A device; activated means activated for the given account; a bound account's phone is masked. */
    private static JsonObject deviceJson(Device d, Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("number", d.number);
        o.addProperty("activated", d.account != null && d.account == a);
        if (d.account != null) {
            String p = d.account.phone;
            JsonObject account = new JsonObject();
            account.addProperty("id", d.account.id);
            account.addProperty("phone", p == null ? null : p.substring(0, 3) + "****" + p.substring(7));
            o.add("account", account);
        }
        return o;
    }

    private synchronized Device deviceById(String id) {
        for (Device d : mDevices.values()) {
            if (String.valueOf(d.id).equals(id)) {
                return d;
            }
        }
        return null;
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

    /** How many accounts registered with the account's id as invite code. */
    public synchronized int invitees(Account a) {
        int n = 0;
        for (Account o : mAccounts) {
            if (o.referrer == a) {
                n++;
            }
        }
        return n;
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

    /** Frees the device of its account, as the service line does on request. */
    public synchronized void releaseDevice(String identifier) {
        Device d = device(identifier);
        d.account = null;
    }

    /** Marks the device activated for the account. */
    public synchronized void activateDevice(String identifier, Account a) {
        Device d = device(identifier);
        d.account = a;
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
