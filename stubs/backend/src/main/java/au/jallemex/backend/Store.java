/*
 * STAND-IN for the company's server data: the in-memory store of the backend stand-in, seeded from
 * stubs/backend/seed.json. Rows are kept as Gson JSON objects under the keys the app reads, so what
 * the server answers is what it holds. Dates in the seed are moved by whole days so that the seed's
 * "seed_date" becomes the company's today (visits stay current).
 */
package au.jallemex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class Store {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern DATE_TIME_RE = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
    private static final Pattern DATE_RE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    /** The whole seeded data; top-level arrays are the tables. */
    private final JsonObject data;
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final List<JsonObject> trackingPoints = new ArrayList<>();
    private final List<JsonObject> log = new ArrayList<>();
    private final Map<Integer, Set<Integer>> synced = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 10000;

    /** The company's zone (the seed's company.timezone, else this machine's): the server's days and times are the company's. */
    static ZoneId zone = ZoneId.systemDefault();

    public Store(JsonObject data) {
        this.data = data;
        JsonObject company = data.has("company") ? data.getAsJsonObject("company") : new JsonObject();
        if (company.has("timezone")) zone = ZoneId.of(company.get("timezone").getAsString());
        if (data.has("seed_date")) {
            long days = ChronoUnit.DAYS.between(LocalDate.parse(data.get("seed_date").getAsString()), LocalDate.now(zone));
            shiftDates(data, days);
        }
    }

    /** Reads system property backend.seed, else stubs/backend/seed.json, else seed.json. */
    public static Store seeded() {
        try {
            String prop = System.getProperty("backend.seed");
            Path p = prop != null ? Path.of(prop) : Path.of("stubs/backend/seed.json");
            if (!Files.exists(p)) p = Path.of("seed.json");
            String text;
            if (Files.exists(p)) {
                text = Files.readString(p, StandardCharsets.UTF_8);
            } else {
                try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
                    if (in == null) throw new IOException("seed.json not found");
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new Store(JsonParser.parseString(text).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonElement shiftDates(JsonElement el, long days) {
        if (el.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) e.setValue(shiftDates(e.getValue(), days));
        } else if (el.isJsonArray()) {
            JsonArray a = el.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, shiftDates(a.get(i), days));
        } else if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
            String s = el.getAsString();
            if (DATE_TIME_RE.matcher(s).matches()) {
                return new JsonPrimitive(LocalDateTime.parse(s, DATE_TIME).plusDays(days).format(DATE_TIME));
            } else if (DATE_RE.matcher(s).matches()) {
                return new JsonPrimitive(LocalDate.parse(s).plusDays(days).toString());
            }
        }
        return el;
    }

    // ---- tables ----

    /** A seeded table by name (an array of rows); an empty one is created if absent. */
    public synchronized JsonArray table(String name) {
        if (!data.has(name) || !data.get(name).isJsonArray()) data.add(name, new JsonArray());
        return data.getAsJsonArray(name);
    }

    public synchronized List<JsonObject> rows(String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : table(name)) out.add(e.getAsJsonObject());
        return out;
    }

    public synchronized JsonObject object(String name) {
        return data.getAsJsonObject(name);
    }

    public synchronized JsonObject find(String table, String idKey, int id) {
        for (JsonElement e : table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(idKey) && !o.get(idKey).isJsonNull() && o.get(idKey).getAsInt() == id) return o;
        }
        return null;
    }

    public synchronized int newId() {
        return nextId++;
    }

    public List<JsonObject> users() {
        return rows("users");
    }

    public List<JsonObject> bookings() {
        return rows("bookings");
    }

    public JsonObject booking(int id) {
        return find("bookings", "id", id);
    }

    // ---- log-in tokens ----

    public synchronized JsonObject userByLogin(String username, String password) {
        for (JsonObject u : users()) {
            if (u.get("username").getAsString().equalsIgnoreCase(username == null ? "" : username.trim())
                    && u.get("password").getAsString().equals(password)) return u;
        }
        return null;
    }

    /** Hands out a new token for the user; later calls must carry it. */
    public synchronized String issueToken(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    public synchronized JsonObject userByToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    public synchronized void revoke(String token) {
        tokens.remove(token);
    }

    // ---- bookings each user's device holds ----

    /** The user's device reported the booking as stored (post-update-sync). */
    public synchronized void markSynced(int userId, int bookingId) {
        synced.computeIfAbsent(userId, k -> new HashSet<>()).add(bookingId);
    }

    public synchronized boolean isSynced(int userId, int bookingId) {
        return synced.getOrDefault(userId, Set.of()).contains(bookingId);
    }

    /** The booking changed on the server: get-updated-bookings hands it out again until it is synced. */
    public synchronized void markChanged(int bookingId) {
        for (Set<Integer> ids : synced.values()) ids.remove(bookingId);
    }

    // ---- what the app sent ----

    /** An uploaded file, served at /files/NAME. */
    public synchronized void putFile(String name, byte[] data) {
        files.put(name, data);
    }

    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    public synchronized void addTrackingPoint(JsonObject p) {
        trackingPoints.add(p);
    }

    /** Tracking points received through save-tracking-points, in order. */
    public synchronized List<JsonObject> trackingPoints() {
        return Collections.unmodifiableList(new ArrayList<>(trackingPoints));
    }

    /** Calls that change nothing the app reads back (activity log, check-ins, errors) are kept here. */
    public synchronized void record(String what, JsonObject params) {
        JsonObject o = params.deepCopy();
        o.addProperty("_call", what);
        log.add(o);
    }

    public synchronized List<JsonObject> recorded(String what) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : log) if (o.get("_call").getAsString().equals(what)) out.add(o);
        return out;
    }
}
