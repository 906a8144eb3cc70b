// Stand-in for the app's servers and the push broker, which can't be had here (see the class comment).
package com.dalrirel.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.moquette.BrokerConstants;
import io.moquette.broker.RoutingResults;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers (www, touch, ulife, t0, i0, epm, wx .example), which can't be had here.
 * It answers on 127.0.0.1:80 and :443; the hosts file stubs/hosts points those names at this machine.
 * It keeps in memory what the app's jobs depend on; each area's endpoints are registered by one class.
 * Loaded outside Robolectric's sandbox, so one instance serves every test of a JVM.
 */
public class StubServer {

    public interface Handler {
        Object handle(Request req) throws Exception;
    }

    private static class Route {
        String method;
        Pattern path;
        Handler handler;
    }

    private static StubServer sInstance;

    private final List<Route> mRoutes = new ArrayList<Route>();
    /** Requests whose address (path and query) holds a match answer 500, as a failing server does; null: none. */
    private volatile Pattern mFailing;
    private final Server mBroker = new Server();
    public final Accounts accounts = new Accounts();
    public final Ledger ledger = new Ledger();
    public final Home home = new Home();
    public final Wallet wallet = new Wallet();
    public final Events events = new Events();
    public final Messages messages = new Messages();
    public final Pages pages = new Pages();

    public static synchronized StubServer start() {
        if (sInstance == null) {
            try {
                sInstance = new StubServer();
                sInstance.listen();
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
        return sInstance;
    }

    public static StubServer get() {
        return start();
    }

    private StubServer() {
        accounts.register(this);
        home.register(this);
        wallet.register(this);
        events.register(this);
        messages.register(this);
        pages.register(this);
    }

    /** Registers a handler for a method ("GET", "POST", "PUT", "DELETE") and a path regex; groups reach the handler. */
    public void on(String method, String pathRegex, Handler handler) {
        Route r = new Route();
        r.method = method;
        r.path = Pattern.compile(pathRegex);
        r.handler = handler;
        mRoutes.add(r);
    }

    /** Test switch: from now on requests whose path and query hold a match of the regex fail ("" all, null none). */
    public void fail(String regex) {
        mFailing = regex == null ? null : Pattern.compile(regex);
    }

    private void listen() throws Exception {
        HttpHandler dispatcher = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        };
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", dispatcher);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(store);
        ks.load(in, pass);
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", dispatcher);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        // the MQTT broker of the push messages (mqtt.example:1883)
        Properties p = new Properties();
        p.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        p.setProperty(BrokerConstants.PORT_PROPERTY_NAME, "1883");
        p.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        p.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        p.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        mBroker.startServer(new MemoryConfig(p));
    }

    /** Publishes a push message to an MQTT topic, e.g. "uapp/<deviceId>"; tells whether a subscriber got it. */
    public boolean publish(String topic, String payload) throws Exception {
        RoutingResults r = mBroker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE)
                .payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8))).build(), "stub-server");
        // the broker (0.17) keeps the subscribers it routed to in a field of its own package
        Field routed = RoutingResults.class.getDeclaredField("successedRoutings");
        routed.setAccessible(true);
        return !((List<?>) routed.get(r)).isEmpty();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Response res;
        try {
            Pattern failing = mFailing;
            if (failing != null && failing.matcher(exchange.getRequestURI().toString()).find()) {
                res = Response.status(500, "{\"error\":{\"message\":\"server error\"}}");
            } else {
                res = route(new Request(this, exchange));
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = Response.status(500, e.toString());
        }
        res.send(exchange);
    }

    private Response route(Request req) throws Exception {
        for (Route r : mRoutes) {
            if (!r.method.equals(req.method)) {
                continue;
            }
            Matcher m = r.path.matcher(req.path);
            if (m.matches()) {
                req.match = m;
                Object out = r.handler.handle(req);
                Response res = out instanceof Response ? (Response) out : Response.json(out);
                if (req.newSession != null) {
                    res.header("Set-Cookie", Accounts.SESSION + "=" + req.newSession + "; Path=/");
                }
                return res;
            }
        }
        return Response.status(404, "{\"error\":{\"message\":\"not found\"}}");
    }

    /** {"error":{"message":...}}: a refused request answers 200 with this, as the app reads it. */
    public static JsonObject error(String message) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        return object("error", e);
    }

    /** {key: value}: the one-key object most answers are. */
    public static JsonObject object(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    /** A data file of stubs/server/data. */
    public static JsonElement data(String name) throws IOException {
        String dir = System.getProperty("uapp.stubs", "stubs") + "/server/data/";
        byte[] b = Files.readAllBytes(Paths.get(dir + name));
        return JsonParser.parseString(new String(b, StandardCharsets.UTF_8));
    }

    static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    static void write(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
