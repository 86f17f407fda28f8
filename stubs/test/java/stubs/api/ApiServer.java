// Stand-in for the vendor API server, used by the tests and by the README's start command.
// One HTTPS server on 127.0.0.1:443 answers the app's three hosts by the Host header:
// api.nestling.example (/v4/app/mobile/...), api.clife.cn (update check) and app.example
// (pattern and article thumbnails). It does the real work in memory (Store, Records).
// Start it alone with main(); tests use start() / stop() and the helpers below.
package stubs.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static stubs.api.Wire.*;

public final class ApiServer {
    static final String API_HOST = "api.nestling.example", CLIFE_HOST = "api.clife.cn", APP_HOST = "app.example";
    private static final String MOBILE = "/v4/app/mobile/", UPGRADE = "/v1/app/cms/app/upgrade/get";
    private static final String PATTERN_IMAGE = "/v4/app/api/devices/patterns/image", ARTICLE_IMAGE = "/v4/app/api/articles/image";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private interface Handler {
        JsonElement handle(Params p);
    }

    private static final class Route {
        final String method;
        final boolean auth;
        final Handler handler;

        Route(String method, boolean auth, Handler handler) {
            this.method = method;
            this.auth = auth;
            this.handler = handler;
        }
    }

    private final Store store = new Store();
    private final Map<String, Route> routes = new HashMap<>();
    private HttpsServer server;
    private ExecutorService pool;

    private ApiServer() {
        Records rec = store.records;
        // "P" calls: appId + timestamp only.
        route("POST", "account/register", false, store::register);
        route("POST", "login/in", false, store::login);
        route("POST", "login/refresh", false, store::refresh);
        route("POST", "login/out", false, store::logout);
        route("POST", "sms/requestSecurityCode", false, store::requestSecurityCode);
        route("POST", "sms/testSecurityCode", false, store::testSecurityCode);
        route("POST", "sms/register", false, store::smsRegister);
        route("POST", "sms/resetPassword", false, store::smsResetPassword);
        route("GET", "upgrade", false, store::appUpdate);
        // "A" calls: + accessToken.
        route("POST", "clife/auth", true, store::clifeAuth);
        route("POST", "account/auth", true, store::changePassword);
        route("GET", "account/profile/getItem", true, store::getProfile);
        route("POST", "account/profile/updateRecord", true, store::updateProfile);
        route("POST", "account/profile/deleteRecord", true, store::deleteAccount);
        route("GET", "account/notifications/getList", true, store::getNotifications);
        route("GET", "account/notifications/scheduled", true, store::getScheduledNotifications);
        route("GET", "account/notifications/get", true, store::topNotification);
        route("POST", "account/notifications/save", true, store::saveNotification);
        route("POST", "account/notifications/deleteRecord", true, store::deleteNotification);
        route("POST", "devices/register", true, store::registerDevice);
        route("POST", "devices/bind", true, store::bindDevice);
        route("GET", "devices/getList", true, store::getDevices);
        route("POST", "devices/update", true, store::updateDevice);
        route("POST", "devices/del", true, store::deleteDevice);
        route("GET", "devices/patterns/getList", true, store::getPatterns);
        route("GET", "devices/patterns/data", true, store::getPattern);
        route("GET", "babies/getList", true, store::getBabies);
        route("POST", "babies/save", true, store::saveBaby);
        route("POST", "babies/del", true, store::deleteBaby);
        route("GET", "articles/getList", true, store::getArticles);
        for (String kind : Records.KINDS) {
            String base = "records/" + kind + "/";
            route("GET", base + "getList", true, p -> rec.getList(kind, p));
            route("GET", base + "getItem", true, p -> rec.getItem(kind, p));
            route("POST", base + "createRecord", true, p -> rec.create(kind, p));
            route("POST", base + "updateRecord", true, p -> rec.update(kind, p));
            route("POST", base + "deleteRecord", true, p -> rec.delete(kind, p));
        }
        route("GET", "records/graph/pumping", true, rec::pumpingGraph);
        route("GET", "records/graph/bottleFeeding", true, rec::bottleGraph);
        route("GET", "records/graph/growth", true, rec::growthGraph);
    }

    private void route(String method, String path, boolean auth, Handler handler) {
        routes.put(path, new Route(method, auth, handler));
    }

    // ---- start and stop -----------------------------------------------------------------------

    /**
     * Starts the server on 127.0.0.1:443 (system property api.port) with the PKCS12 key store
     * target/tls/server.p12 (property api.keystore), password changeit, default TLS provider.
     */
    public static ApiServer start() {
        ApiServer s = new ApiServer();
        int port = Integer.parseInt(System.getProperty("api.port", "443"));
        String keyStore = System.getProperty("api.keystore", "target/tls/server.p12");
        try {
            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            s.server = HttpsServer.create(new InetSocketAddress(System.getProperty("api.ip", "127.0.0.1"), port), 0);
            s.server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("API stand-in cannot start on 127.0.0.1:" + port + " with " + keyStore, e);
        }
        s.pool = Executors.newCachedThreadPool();
        s.server.setExecutor(s.pool);
        s.server.createContext("/", s::exchange);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Runs the server alone until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        ApiServer s = start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("API stand-in listening on https://127.0.0.1:" + s.server.getAddress().getPort()
                + " for " + API_HOST + ", " + CLIFE_HOST + ", " + APP_HOST);
        Thread.currentThread().join();
    }

    // ---- helpers for tests ------------------------------------------------------------------------

    /** The last SMS code "sent" to a phone, or null. */
    public synchronized String lastSmsCode(String phone) {
        return store.lastSmsCode(phone);
    }

    /** Makes every access token issued so far expired: the next "A" call answers 200010208. */
    public synchronized void expireAccessTokens() {
        store.expireTokens(false);
    }

    /** Makes every refresh token issued so far expired: login/refresh answers 200010209. */
    public synchronized void expireRefreshTokens() {
        store.expireTokens(true);
    }

    /** The version the update check answers (default 27, "2.0.7", status 1 = optional). */
    public synchronized void setLatestVersion(int mainVersion, String externalVersion, int status, String url, String releaseNote) {
        store.setLatestVersion(mainVersion, externalVersion, status, url, releaseNote);
    }

    /** Seeds a phone (or e-mail) account with a password; returns the user id. No profile yet. */
    public synchronized String addAccount(String phone, String password) {
        return store.addAccount(phone, password).id;
    }

    /** Binds a device code to an account as devices/bind does; returns the device record id. */
    public synchronized String bindDevice(String loginId, String deviceCode, String deviceType) {
        return store.bind(store.requireAccount(loginId), deviceCode, deviceType);
    }

    /** Copies of an account's records of one kind ("pumping", "bottleFeeding", ...), deleted ones too ("deleted"). */
    public synchronized java.util.List<JsonObject> records(String loginId, String kind) {
        java.util.List<JsonObject> out = new java.util.ArrayList<>();
        for (Records.Rec r : store.requireAccount(loginId).records.values()) {
            if (!r.kind.equals(kind)) continue;
            JsonObject o = r.o.deepCopy();
            o.addProperty("deleted", r.deleted);
            out.add(o);
        }
        return out;
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void exchange(HttpExchange ex) {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.US).replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            String route;
            if (host.equals(API_HOST) && path.startsWith(MOBILE)) {
                route = path.substring(MOBILE.length());
            } else if (host.equals(CLIFE_HOST) && path.equals(UPGRADE)) {
                route = "upgrade";
            } else if (host.equals(APP_HOST) && (path.equals(PATTERN_IMAGE) || path.equals(ARTICLE_IMAGE))) {
                int[] colors = path.equals(PATTERN_IMAGE) ? Store.Patterns.COLORS : Store.Articles.COLORS;
                String id = String.valueOf(params.get("id"));
                boolean known = path.equals(PATTERN_IMAGE) ? Store.Patterns.get(id) != null : Store.Articles.exists(id);
                if (!known) {
                    send(ex, 404, "text/plain", ("no image " + id).getBytes(StandardCharsets.UTF_8));
                } else {
                    // Every known id is answered with a generated 64×64 checker in a colour picked
                    // by (id − 1) modulo the palette size, so id 1 takes the first colour, unlike
                    // the real service, which returns the pattern's or article's own picture.
                    send(ex, 200, "image/png", png(64, 64, colors[(Integer.parseInt(id) - 1) % colors.length]));
                }
                return;
            } else if (host.equals(API_HOST) || host.equals(CLIFE_HOST)) {
                route = null;
            } else {
                send(ex, 404, "text/plain", ("unknown host " + host).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.US);
            JsonObject envelope = call(ex.getRequestMethod(), route, params, body, contentType);
            System.out.println("API " + ex.getRequestMethod() + " " + host + path + " -> " + envelope.get("code"));
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the client went away; nothing to answer
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** Runs one API call: {"code": 0, "data": ...} or {"code": <error>, "data": null}. */
    private JsonObject call(String method, String name, Map<String, String> params, byte[] body, String contentType) {
        int code = 0;
        JsonElement data = null;
        Route r = name == null ? null : routes.get(name);
        try {
            if (r == null) throw new ApiError(NO_PATH);
            if (!r.method.equalsIgnoreCase(method)) throw new ApiError(BAD_METHOD);
            String text = new String(body, StandardCharsets.UTF_8);
            if (contentType.contains("json") || text.trim().startsWith("{")) {
                try {
                    for (Map.Entry<String, JsonElement> e : new JsonParser().parse(text).getAsJsonObject().entrySet()) {
                        if (e.getValue().isJsonPrimitive()) params.put(e.getKey(), e.getValue().getAsString());
                    }
                } catch (RuntimeException e) {
                    throw new ApiError(BAD_PARAM);
                }
            } else {
                parseForm(text, params);
            }
            Params p = new Params(params);
            synchronized (this) {
                if (!name.equals("account/register")) {
                    p.req("appId");
                    p.req("timestamp");
                }
                if (r.auth) p.user = store.authenticate(p.req("accessToken"));
                data = r.handler.handle(p);
            }
        } catch (ApiError e) {
            code = e.code;
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = FAILED;
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.add("data", code == 0 ? data : null);
        return envelope;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                if (!key.isEmpty()) into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // a pair that does not decode is left out; a missing key then answers 200010201
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** A small valid PNG: a checker of the colour and a lighter tint of it. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        int light = ((rgb >> 16 & 0xff) + 255) / 2 << 16 | ((rgb >> 8 & 0xff) + 255) / 2 << 8 | ((rgb & 0xff) + 255) / 2;
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < height; y++) {
                z.write(0);
                for (int x = 0; x < width; x++) {
                    int c = ((x / 8 + y / 8) % 2 == 0) ? rgb : light;
                    z.write(c >> 16 & 0xff);
                    z.write(c >> 8 & 0xff);
                    z.write(c & 0xff);
                }
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
