/*
 * StandInServer: a small stand-in for the POS app's backend, for runs and tests on this machine.
 * It is not the real backend. It listens on 127.0.0.1 only, serves JSON under /api, keeps all
 * state in memory (seeded from seed.json beside this class) and computes every answer from that
 * state and the request. Email codes are "sent" by printing them to this process's log.
 *
 *   start:  StandInServer.start(0)   (0 = a free port), then port(), stop(); outage("down"/"503"/"up")
 *   run:    java -cp <gson.jar>:<classes> stub.StandInServer [port]   (default 8765)
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {
    private static final Gson GSON = new Gson();

    private final Store store;
    private final Router router = new Router();
    private HttpServer http;
    private int port;
    private volatile boolean unavailable;
    private final ExecutorService workers;

    private StandInServer(int port) throws IOException {
        store = Store.fromSeed();
        AuthRoutes.register(router, store);
        BusinessRoutes.register(router, store);
        SalesRoutes.register(router, store);
        ShopRoutes.register(router, store);
        ProductPatchRoutes.register(router, store);
        MoreRoutes.register(router, store);
        WorkspaceRoutes.register(router, store);
        CustomerRoutes.register(router, store);
        workers = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        listen(port);
    }

    private void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setExecutor(workers);
        http.createContext("/api", this::serve);
        http.start();
        this.port = http.getAddress().getPort();
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) with fresh state from seed.json. */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException("Stand-in server could not listen on 127.0.0.1:" + port, e);
        }
    }

    public int port() {
        return port;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        workers.shutdownNow();
    }

    /** The last 8-digit code "mailed" to this address, or null; for in-process tests. */
    public String mailedCode(String email) {
        synchronized (store) {
            return email == null ? null : store.mailedCodes.get(email.trim().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * An outage, for runs and tests of the app without its server: "down" closes the port
     * (connections are refused), "503" answers every request 503, "up" serves again on the same
     * port. State is kept throughout.
     */
    public synchronized void outage(String mode) {
        unavailable = mode.equals("503");
        if (mode.equals("down") == (http == null)) return;
        try {
            if (http == null) listen(port);
            else {
                http.stop(0);
                http = null;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StandInServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in server listening on http://127.0.0.1:" + server.port() + "/api/");
        new CountDownLatch(1).await();
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        int status;
        Object body;
        try {
            String path = ex.getRequestURI().getPath().substring("/api".length());
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            JsonObject json = readBody(ex);
            if (unavailable) throw new ApiError(503, "The POS server is down for maintenance. Try again shortly");
            synchronized (store) {
                Store.User user = store.userForToken(bearer(ex));
                guard(path, user);
                Object result = router.dispatch(new Router.Req(method, path, query, json, user));
                if (result instanceof Router.Reply reply) {
                    status = reply.status();
                    body = reply.body();
                } else {
                    status = 200;
                    body = result;
                }
            }
        } catch (ApiError e) {
            status = e.status;
            body = Json.of("detail", e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = Json.of("detail", "The stand-in server failed: " + e);
        }
        JsonElement out = body == null ? JsonNull.INSTANCE : body instanceof JsonElement e ? e : GSON.toJsonTree(body);
        byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        System.out.println("[http] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** /business/* needs shop staff, /customer/* a customer (except registration); the rest is open. */
    private static void guard(String path, Store.User user) {
        boolean business = path.startsWith("/business/");
        boolean customer = path.startsWith("/customer/") && !path.equals("/customer/register");
        if (!business && !customer) return;
        if (user == null) throw new ApiError(401, "Your session has expired. Please sign in again");
        if (business && !user.isStaff()) throw new ApiError(403, "This account is not shop staff");
        if (customer && !"customer".equals(user.role)) throw new ApiError(403, "This is for customer accounts");
    }

    private static String bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        return header.substring(7).trim();
    }

    private static JsonObject readBody(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (!parsed.isJsonObject()) throw new ApiError(400, "The request body must be a JSON object");
            return parsed.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new ApiError(400, "The request body is not valid JSON");
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.put(key, value);
        }
        return query;
    }
}
