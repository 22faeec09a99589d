package stub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Route table. Paths are regexes relative to /api, matched against the whole path. Literal paths
 * are tried before paths with groups, and fewer groups before more, so "customers/collections"
 * wins over "customers/([^/]+)" whatever the order of registration.
 */
final class Router {
    interface Handler {
        /** Returns the answer body (a JsonElement, a Reply for another status, or null for JSON null). */
        Object handle(Req req, Matcher m);
    }

    /** A body with a status other than 200. */
    record Reply(int status, Object body) { }

    private record Route(String method, Pattern pattern, int groups, int order, Handler handler) { }

    private final List<Route> routes = new ArrayList<>();

    void route(String method, String path, Handler handler) {
        Pattern pattern = Pattern.compile(path);
        routes.add(new Route(method, pattern, pattern.matcher("").groupCount(), routes.size(), handler));
        routes.sort(Comparator.comparingInt(Route::groups).thenComparingInt(Route::order));
    }

    /** Runs the matching route; 404 when no path matches, 405 when the path matches another method. */
    Object dispatch(Req req) {
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(req.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (r.method.equals(req.method)) return r.handler.handle(req, m);
        }
        if (pathKnown) throw new ApiError(405, "Method " + req.method + " is not allowed here");
        throw new ApiError(404, "Not found: " + req.path);
    }

    /** One request: method, path under /api, decoded query, JSON body and the signed-in user. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final JsonObject body;
        final Store.User user;

        Req(String method, String path, Map<String, String> query, JsonObject body, Store.User user) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.user = user;
        }

        String query(String key) {
            String v = query.get(key);
            return v == null ? "" : v.trim();
        }

        /** The signed-in user; 401 when the request carried no valid token. */
        Store.User user() {
            if (user == null) throw new ApiError(401, "Your session has expired. Please sign in again");
            return user;
        }
    }
}
