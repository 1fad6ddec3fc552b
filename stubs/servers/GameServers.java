// Stand-in for the game's servers (DAPI, tracking, ZID server, economy receipt check), not the real
// services. One HTTPS server on 127.0.0.1:443 answers for api.studio.example and api.tracking.example;
// runs and tests map those names to 127.0.0.1 (jdk.net.hosts.file=stubs/servers/hosts) and trust its
// certificate (javax.net.ssl.trustStore=stubs/servers/server.p12, password changeit).
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Endpoints (POST):
 * <ul>
 * <li>/ : DAPI, a JSON body {"method","params","appId","snid","authToken","zid"} answered
 * {"success":true,"data":..} or {"success":false,"error":..}. auth.registerDevice, auth.issueToken,
 * auth.getTokenInfo, zids.map; track.* actions need a token this server issued.</li>
 * <li>/zid : the ZID server, form fields action=getMapping|setMapping per ad_id.</li>
 * <li>/economy : receipt check (INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE), answered unpaid.</li>
 * <li>/installtracker : install tracking events, answered "ok".</li>
 * </ul>
 * Every request is recorded under its DAPI method or its path. Start: {@code start()} in a test, or
 * run main() with the compiled classes and android-all (for org.json) on the class path.
 */
public final class GameServers {

    private static final int PORT = 443;
    private static final String KEYSTORE = "stubs/servers/server.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static HttpsServer sServer;
    private static long sNextId = 10000;

    /** userId -> {password, zid} */
    private static final Map<String, String[]> USERS = new HashMap<String, String[]>();
    /** token -> {userId, zid, expires} */
    private static final Map<String, String[]> TOKENS = new HashMap<String, String[]>();
    /** "snid:snuid" -> zid */
    private static final Map<String, String> NETWORK_ZIDS = new HashMap<String, String>();
    /** ad_id -> saved mapping JSON */
    private static final Map<String, String> ZID_MAPPINGS = new HashMap<String, String>();
    /** {key, User-Agent, body} */
    private static final List<String[]> RECEIVED = new ArrayList<String[]>();

    private GameServers() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("GameServers listening on https://127.0.0.1:" + PORT);
    }

    /**
     * Starts the server once per JVM. Under Robolectric each sandbox loads its own copy of this
     * class, so the copy of the system class loader holds the one server and its state.
     */
    public static synchronized void start() throws Exception {
        Class<?> shared = sharedClass();
        if (shared != GameServers.class) {
            shared.getMethod("start").invoke(null);
            return;
        }
        if (sServer != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(System.getProperty("user.dir"), KEYSTORE))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = bind();
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new Handler() {
            @Override
            String answer(HttpExchange exchange, String body) throws Exception {
                return "/".equals(exchange.getRequestURI().getPath()) ? dapi(exchange, body) : null;
            }
        });
        server.createContext("/zid", new Handler() {
            @Override
            String answer(HttpExchange exchange, String body) {
                return zid(exchange, body);
            }
        });
        server.createContext("/economy", new Handler() {
            @Override
            String answer(HttpExchange exchange, String body) {
                record("/economy", exchange, body);
                return "{\"status\":\"unpaid\"}";
            }
        });
        server.createContext("/installtracker", new Handler() {
            @Override
            String answer(HttpExchange exchange, String body) {
                record("/installtracker", exchange, body);
                return "ok";
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        sServer = server;
    }

    /** Binds the port, waiting (up to 3 minutes) while another test run on this machine holds it. */
    private static HttpsServer bind() throws Exception {
        for (int attempt = 1; ; attempt++) {
            try {
                return HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (BindException e) {
                if (attempt == 180) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /**
     * @return the bodies received under key (a DAPI method such as "track.logCount", or a path
     *     such as "/zid"), oldest first
     */
    @SuppressWarnings("unchecked")
    public static synchronized List<String> received(String key) throws Exception {
        Class<?> shared = sharedClass();
        if (shared != GameServers.class) {
            return (List<String>) shared.getMethod("received", String.class).invoke(null, key);
        }
        List<String> bodies = new ArrayList<String>();
        for (String[] entry : RECEIVED) {
            if (entry[0].equals(key)) {
                bodies.add(entry[2]);
            }
        }
        return bodies;
    }

    /**
     * @return the User-Agent of the last request received under key, or null
     */
    public static synchronized String lastUserAgent(String key) throws Exception {
        Class<?> shared = sharedClass();
        if (shared != GameServers.class) {
            return (String) shared.getMethod("lastUserAgent", String.class).invoke(null, key);
        }
        String agent = null;
        for (String[] entry : RECEIVED) {
            if (entry[0].equals(key)) {
                agent = entry[1];
            }
        }
        return agent;
    }

    private static Class<?> sharedClass() {
        try {
            return Class.forName(GameServers.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return GameServers.class;
        }
    }

    private static synchronized void record(String key, HttpExchange exchange, String body) {
        RECEIVED.add(new String[] {key, exchange.getRequestHeaders().getFirst("User-Agent"), body});
    }

    private static synchronized String dapi(HttpExchange exchange, String body) throws JSONException {
        JSONObject request = new JSONObject(body);
        String method = request.optString("method");
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            params = new JSONObject();
        }
        record(method, exchange, body);

        JSONObject data = new JSONObject();
        if ("auth.registerDevice".equals(method)) {
            String password = params.optString("password");
            if (password.isEmpty()) {
                return failure("password required");
            }
            String userId = "user" + (sNextId++);
            String zid = String.valueOf(sNextId++);
            USERS.put(userId, new String[] {password, zid});
            data.put("userId", userId).put("zid", zid);
        } else if ("auth.issueToken".equals(method)) {
            String userId = params.optString("userId");
            String[] user = USERS.get(userId);
            if (user == null || !user[0].equals(params.optString("password"))) {
                return failure("invalid user or password");
            }
            String token = UUID.randomUUID().toString();
            String expires = String.valueOf(System.currentTimeMillis() / 1000 + 24 * 3600);
            TOKENS.put(token, new String[] {userId, user[1], expires});
            data.put("token", token).put("expires", expires).put("zid", user[1]);
        } else if ("auth.getTokenInfo".equals(method)) {
            String[] token = TOKENS.get(request.optString("authToken"));
            if (token == null) {
                return failure("unknown token");
            }
            data.put("userId", token[0]).put("zid", token[1]).put("expires", token[2]);
        } else if ("zids.map".equals(method)) {
            JSONArray snuids = params.optJSONArray("snuids");
            for (int i = 0; snuids != null && i < snuids.length(); i++) {
                String snuid = snuids.optString(i);
                if (!snuid.isEmpty()) {
                    String key = params.optString("snid") + ":" + snuid;
                    if (!NETWORK_ZIDS.containsKey(key)) {
                        NETWORK_ZIDS.put(key, String.valueOf(sNextId++));
                    }
                    data.put(snuid, NETWORK_ZIDS.get(key));
                }
            }
        } else if (method.startsWith("track.")) {
            if (!TOKENS.containsKey(request.optString("authToken"))) {
                return failure("unknown token");
            }
        } else {
            return failure("unknown method " + method);
        }
        return new JSONObject().put("success", true).put("data", data).toString();
    }

    private static String failure(String error) throws JSONException {
        return new JSONObject().put("success", false).put("error", error).toString();
    }

    private static synchronized String zid(HttpExchange exchange, String body) {
        record("/zid", exchange, body);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String adId = form.get("ad_id");
        if ("setMapping".equals(form.get("action")) && adId != null) {
            Map<String, String> mapping = new HashMap<String, String>();
            for (String name : new String[] {"auth_user_hash", "auth_user_id", "auth_zid"}) {
                mapping.put(name, form.get(name) != null ? form.get(name) : "");
            }
            ZID_MAPPINGS.put(adId, new JSONObject(mapping).toString());
            return "ok";
        }
        if ("getMapping".equals(form.get("action")) && adId != null) {
            String saved = ZID_MAPPINGS.get(adId);
            return saved != null ? saved : "null";
        }
        return "error";
    }

    /** Reads the POST body and writes the answer; a null answer is a 404. */
    private abstract static class Handler implements HttpHandler {
        abstract String answer(HttpExchange exchange, String body) throws Exception;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String answer;
                int status;
                try {
                    answer = answer(exchange, request);
                    status = (answer != null) ? 200 : 404;
                } catch (Exception e) {
                    answer = e.toString();
                    status = 400;
                }
                byte[] out = (answer != null ? answer : "not found").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type",
                        (answer != null && answer.startsWith("{")) ? "application/json" : "text/plain");
                exchange.sendResponseHeaders(status, out.length);
                OutputStream body = exchange.getResponseBody();
                body.write(out);
                body.close();
            } finally {
                exchange.close();
            }
        }
    }
}
