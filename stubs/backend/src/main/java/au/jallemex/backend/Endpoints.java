/*
 * STAND-IN for the company's server: the endpoints of the backend stand-in. RequestWrapper method
 * fooBarBaz is POST /api/v1/foo-bar-baz (form body); RequestWrapperV2 uses /api/v2/visit-break/start,
 * /api/v2/visit-break/end and /api/v2/save-tracking-points. Each handler works on the Store.
 */
package au.jallemex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

class Endpoints {

    static class Req {
        String method;
        String path;
        final Map<String, String> params = new LinkedHashMap<>();
        JsonObject json;
        JsonObject user;
        String token;
        /** "http://host:port/" as the caller addressed this server. */
        String base;

        String get(String k) {
            return params.get(k);
        }

        String get(String k, String def) {
            String v = params.get(k);
            return v == null || v.isEmpty() ? def : v;
        }

        int num(String k) {
            String v = params.get(k);
            try {
                return v == null || v.isEmpty() ? 0 : (int) Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        double dbl(String k) {
            String v = params.get(k);
            try {
                return v == null || v.isEmpty() ? 0 : Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        boolean flag(String k) {
            String v = params.get(k);
            return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
        }

        /** A JSON array or object sent as a form field. */
        JsonElement jsonParam(String k) {
            String v = params.get(k);
            if (v == null || v.isBlank()) return new JsonArray();
            try {
                return JsonParser.parseString(v);
            } catch (RuntimeException e) {
                return new JsonArray();
            }
        }

        JsonObject paramsObject() {
            JsonObject o = new JsonObject();
            params.forEach((k, v) -> {
                if (!k.equals("access_token") && !k.equals("password")) o.addProperty(k, v);
            });
            return o;
        }
    }

    static class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        String body;

        static Reply json(int status, Object o) {
            Reply r = new Reply();
            r.status = status;
            r.body = BackendServer.GSON.toJson(o);
            return r;
        }

        static Reply text(String type, String s) {
            Reply r = new Reply();
            r.contentType = type;
            r.body = s;
            return r;
        }
    }

    /** Thrown by a handler to answer with an error reply. */
    static class Fail extends RuntimeException {
        final int status;
        final boolean authorised;

        Fail(int status, boolean authorised, String msg) {
            super(msg);
            this.status = status;
            this.authorised = authorised;
        }
    }

    interface Handler extends Function<Req, Object> {
    }

    private static class Route {
        final boolean needsToken;
        final Handler handler;

        Route(boolean needsToken, Handler handler) {
            this.needsToken = needsToken;
            this.handler = handler;
        }
    }

    private final Store store;
    private final Map<String, Route> routes = new HashMap<>();

    Endpoints(Store store) {
        this.store = store;
        Contractor.register(this, store);
        Customer.register(this, store);
        Fieldworker.register(this, store);
    }

    /** name: the part after /api/v1/ or /api/v2/ */
    void on(String name, boolean needsToken, Handler h) {
        routes.put(name, new Route(needsToken, h));
    }

    Reply dispatch(Req req) {
        String path = req.path;
        String name = null;
        if (path.startsWith("/api/v1/")) name = path.substring(8);
        else if (path.startsWith("/api/v2/")) name = path.substring(8);
        if (name != null && name.endsWith("/")) name = name.substring(0, name.length() - 1);
        Route route = name == null ? null : routes.get(name);
        if (route == null) {
            if (req.method.equals("GET") && name == null) return page(req.path);
            return Reply.json(404, error("unknown endpoint " + path));
        }
        if (name.equals("visit-break/end") && !req.method.equals("PUT")
                || !name.equals("visit-break/end") && !req.method.equals("POST")) {
            return Reply.json(405, error("method " + req.method + " not allowed on " + path));
        }
        req.token = req.get("access_token");
        req.user = store.userByToken(req.token);
        if (route.needsToken && req.user == null) {
            return Reply.json(401, error(req.token == null || req.token.isEmpty()
                    ? "Access token is missing" : "Invalid access token, please log in again"));
        }
        try {
            Object out;
            synchronized (store) {
                out = route.handler.apply(req);
            }
            if (out instanceof Reply) return (Reply) out;
            return Reply.json(200, out);
        } catch (Fail f) {
            JsonObject e = error(f.getMessage());
            e.addProperty("authrezed", f.authorised ? 1 : 0);
            return Reply.json(f.status, e);
        }
    }

    /** The error reply: authrezed 0, type/status "error" and the message under msg and message. */
    static JsonObject error(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("authrezed", 0);
        o.addProperty("type", "error");
        o.addProperty("status", "error");
        o.addProperty("isSuccess", false);
        o.addProperty("msg", msg);
        o.addProperty("message", msg);
        return o;
    }

    /** The success reply that the others extend. */
    static JsonObject ok(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("authrezed", 1);
        o.addProperty("type", "success");
        o.addProperty("status", "success");
        o.addProperty("msg", msg);
        o.addProperty("message", msg);
        return o;
    }

    static Fail notFound(String what) {
        return new Fail(200, true, what + " not found");
    }

    /** Web pages the app opens (sign-up, log-out, office pages): a plain page. */
    private static Reply page(String path) {
        String p = path.replace("&", "&amp;").replace("<", "&lt;");
        // The app closes these pages when the URL it is sent to says the work is done.
        String done = path.startsWith("/settings/user-info/google-calendar/") ? "Sync_successful"
                : path.startsWith("/contractor-service-field-values") || path.startsWith("/settings/user-info/map-areas/") ? "success" : null;
        String link = done == null ? "" : "<p><a href=\"" + p + "?result=" + done + "\">Save</a></p>";
        return Reply.text("text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>Stand-in</title></head>"
                + "<body><h1>Stand-in server</h1><p>Page " + p + " is served by the backend stand-in.</p>" + link + "</body></html>");
    }

    // ---- helpers shared by the endpoint groups ----

    static String now() {
        return LocalDateTime.now(Store.zone).format(Store.DATE_TIME);
    }

    private static final DateTimeFormatter[] TIME_IN = {Store.DATE_TIME, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
            DateTimeFormatter.ISO_LOCAL_DATE_TIME};

    /** A time the app sent, as the app's Gson reads it back ("yyyy-MM-dd HH:mm:ss"); null when unreadable. */
    static String time(String s) {
        if (s == null) return null;
        for (DateTimeFormatter f : TIME_IN) {
            try {
                return LocalDateTime.parse(s.trim(), f).format(Store.DATE_TIME);
            } catch (DateTimeParseException ignored) {
            }
        }
        return null;
    }

    static int intOf(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0;
    }

    static String strOf(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    static JsonArray arr(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonArray()) o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }

    static JsonArray toArray(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o.deepCopy());
        return a;
    }

    static JsonObject findIn(JsonArray a, String key, int id) {
        for (JsonElement e : a) {
            JsonObject o = e.getAsJsonObject();
            if (intOf(o, key) == id) return o;
        }
        return null;
    }

    static List<JsonObject> sortedById(List<JsonObject> list) {
        list.sort(Comparator.comparingInt(o -> intOf(o, "id")));
        return list;
    }

    static List<JsonObject> page(List<JsonObject> all, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }
}
