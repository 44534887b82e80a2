package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The data the backend stand-in keeps: the seed read from the data file (projects, users, photo
 * types, keywords, tags, regions, map features, places), plus what requests add at run time
 * (sessions, uploaded photos, issued codes and tokens, and an outbox of the mails it "sends").
 */
public class Store {

    /** A login session, named by its cookie; authenticated stays false until a second factor passes. */
    public static class Session {
        final String id;
        final JsonObject user;
        boolean authenticated;
        String code;
        long codeIssued;

        Session(String id, JsonObject user) {
            this.id = id;
            this.user = user;
        }
    }

    final JsonObject seed;
    final File dataDir;
    final Map<String, Session> sessions = new HashMap<>();
    /** Mails the stand-in would send (second-factor codes, reset links): to, subject, text, and the code or link. */
    public final List<JsonObject> outbox = Collections.synchronizedList(new ArrayList<>());
    final List<JsonObject> photos = new ArrayList<>();
    final Map<String, byte[]> images = new HashMap<>();
    /** Issued one-time tokens (password reset, sign-in codes) by value. */
    final Map<String, JsonObject> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Store(File dataFile) throws Exception {
        seed = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        dataDir = dataFile.getAbsoluteFile().getParentFile();
        JsonObject defaults = obj(seed, "userDefaults");
        for (JsonElement e : list("users")) {
            JsonObject u = e.getAsJsonObject();
            for (Map.Entry<String, JsonElement> d : defaults.entrySet()) {
                if (!u.has(d.getKey())) u.add(d.getKey(), d.getValue().deepCopy());
            }
        }
    }

    public JsonArray list(String name) {
        if (!seed.has(name)) seed.add(name, new JsonArray());
        return seed.getAsJsonArray(name);
    }

    public JsonObject settings() {
        return obj(seed, "settings");
    }

    /** Items of a seed list that belong to the project: by "project", by "projects", or to all when neither is set. */
    public List<JsonObject> ofProject(String listName, String projectCode) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : list(listName)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("project")) {
                if (o.get("project").getAsString().equals(projectCode)) result.add(o);
            } else if (o.has("projects")) {
                if (strings(o, "projects").contains(projectCode)) result.add(o);
            } else {
                result.add(o);
            }
        }
        return result;
    }

    public JsonObject find(String listName, String key, String value) {
        for (JsonElement e : list(listName)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equals(value)) return o;
        }
        return null;
    }

    public JsonObject project(String code) {
        return code == null ? null : find("projects", "code", code);
    }

    public JsonObject user(String email, String projectCode) {
        for (JsonElement e : list("users")) {
            JsonObject u = e.getAsJsonObject();
            if (str(u, "email").equalsIgnoreCase(email) && str(u, "project").equals(projectCode)) return u;
        }
        return null;
    }

    public List<JsonObject> usersByEmail(String email) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : list("users")) {
            if (email != null && str(e.getAsJsonObject(), "email").equalsIgnoreCase(email)) result.add(e.getAsJsonObject());
        }
        return result;
    }

    /** The photos uploaded to the project (a copy of the list). */
    public synchronized List<JsonObject> photos(String projectCode) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject p : photos) if (str(p, "project").equals(projectCode)) result.add(p);
        return result;
    }

    /** True unless the project's licence is active and its end date not yet passed. */
    public static boolean licenceExpired(JsonObject project) {
        JsonObject licence = obj(project, "licence");
        if ("EXPIRED".equals(str(licence, "state"))) return true;
        String expires = str(licence, "expires");
        return !expires.isEmpty() && LocalDate.parse(expires).isBefore(LocalDate.now());
    }

    public static boolean hasLicence(JsonObject project) {
        String state = str(obj(project, "licence"), "state");
        return "ACTIVE".equals(state) || "EXPIRED".equals(state);
    }

    synchronized Session newSession(JsonObject user) {
        Session s = new Session(UUID.randomUUID().toString(), user);
        sessions.put(s.id, s);
        return s;
    }

    synchronized Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    synchronized void endSession(String id) {
        if (id != null) sessions.remove(id);
    }

    String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    /** Issues a one-time token holding the given data, valid for the given seconds. */
    synchronized String issueToken(JsonObject data, long seconds) {
        String token = UUID.randomUUID().toString().replace("-", "");
        data.addProperty("expires", System.currentTimeMillis() + seconds * 1000);
        tokens.put(token, data);
        return token;
    }

    /** The data of a token of the given kind if it is known and not expired; take makes it unusable after. */
    synchronized JsonObject token(String token, String kind, boolean take) {
        JsonObject data = token == null ? null : tokens.get(token);
        if (data == null || !kind.equals(str(data, "kind"))) return null;
        if (data.get("expires").getAsLong() < System.currentTimeMillis()) {
            tokens.remove(token);
            return null;
        }
        if (take) tokens.remove(token);
        return data;
    }

    void mail(String to, String subject, String text, String key, String value) {
        JsonObject m = new JsonObject();
        m.addProperty("to", to);
        m.addProperty("subject", subject);
        m.addProperty("text", text);
        m.addProperty(key, value);
        outbox.add(m);
        System.out.println("[backend] mail to " + to + ": " + subject + " - " + text);
    }

    /** The last mail sent to the address, or null. */
    public JsonObject lastMailTo(String email) {
        synchronized (outbox) {
            for (int i = outbox.size() - 1; i >= 0; i--) {
                if (str(outbox.get(i), "to").equalsIgnoreCase(email)) return outbox.get(i);
            }
        }
        return null;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Ray casting over a ring of [longitude, latitude] points. */
    static boolean inside(JsonArray ring, double lon, double lat) {
        boolean in = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            double xi = ring.get(i).getAsJsonArray().get(0).getAsDouble(), yi = ring.get(i).getAsJsonArray().get(1).getAsDouble();
            double xj = ring.get(j).getAsJsonArray().get(0).getAsDouble(), yj = ring.get(j).getAsJsonArray().get(1).getAsDouble();
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    static JsonObject obj(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static boolean bool(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> result = new ArrayList<>();
        if (o != null && o.has(key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) result.add(e.getAsString());
        }
        return result;
    }
}
