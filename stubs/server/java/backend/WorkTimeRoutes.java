/*
 * Keeps all work-time data in memory, inside the Store's seed JSON under "workTime", which list
 * creates on demand; nothing here writes it back to the data file, so saved entries last only as
 * long as the process, and every read or change of that data holds the Store's lock.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.UUID;

import static backend.Store.bool;
import static backend.Store.obj;
import static backend.Store.str;

/**
 * The work-time routes of the backend stand-in, for users with the work-time module: the
 * project's activities and work-time projects, the current worker with the brigade, and the
 * worker's entries (GET, POST, PUT, DELETE; 409 when an entry overlaps another of the same worker
 * on the same day). Seed and kept entries: the store's "workTime" object (activities, projects,
 * brigades with their workers' user ids, entries).
 */
public class WorkTimeRoutes {

    public static void register(BackendServer server) {
        Store store = server.store;
        server.route("GET", "work_time/activities", true, r -> r.json(200, listed(store, r, "activities")));
        server.route("GET", "work_time/projects", true, r -> r.json(200, listed(store, r, "projects")));
        server.route("GET", "work_time/workers/current", true, r -> worker(store, r));
        server.route("GET", "work_time", true, r -> entries(store, r));
        server.route("POST", "work_time", true, r -> save(store, r, null));
        server.route("PUT", "work_time/{id}", true, r -> save(store, r, r.param("id")));
        server.route("DELETE", "work_time/{id}", true, r -> delete(store, r));
    }

    public static JsonArray list(Store store, String name) {
        JsonObject workTime = obj(store.seed, "workTime");
        if (!workTime.has(name)) workTime.add(name, new JsonArray());
        store.seed.add("workTime", workTime);
        return workTime.getAsJsonArray(name);
    }

    static void checkModule(Req r) {
        if (!bool(r.session.user, "workTimeModuleAvailable")) throw new Req.Fail(403, "WORK_TIME_MODULE_NOT_AVAILABLE", "The work-time module is not available");
    }

    /** Activities or projects of the user's project. */
    static JsonArray listed(Store store, Req r, String name) {
        checkModule(r);
        JsonArray result = new JsonArray();
        synchronized (store) {
            for (JsonElement e : list(store, name)) {
                if (str(e.getAsJsonObject(), "project").equals(BackendServer.projectOf(r))) result.add(BackendServer.copy(e.getAsJsonObject()));
            }
        }
        return result;
    }

    static JsonObject brigadeOf(Store store, JsonObject user) {
        for (JsonElement e : list(store, "brigades")) {
            JsonObject b = e.getAsJsonObject();
            for (JsonElement w : b.getAsJsonArray("workers")) {
                if (w.getAsString().equals(str(user, "id"))) {
                    JsonObject o = new JsonObject();
                    o.add("id", b.get("id"));
                    o.add("name", b.get("name"));
                    return o;
                }
            }
        }
        return null;
    }

    private static void worker(Store store, Req r) throws IOException {
        checkModule(r);
        JsonObject u = r.session.user;
        JsonObject o = new JsonObject();
        o.add("id", u.get("id"));
        o.addProperty("firstName", str(u, "firstName"));
        o.addProperty("lastName", str(u, "lastName"));
        synchronized (store) {
            o.add("brigade", brigadeOf(store, u));
        }
        r.json(200, o);
    }

    static boolean mine(JsonObject entry, Req r) {
        return str(entry, "worker").equals(str(r.session.user, "id"));
    }

    private static void entries(Store store, Req r) throws IOException {
        checkModule(r);
        JsonArray result = new JsonArray();
        synchronized (store) {
            for (JsonElement e : list(store, "entries")) {
                if (mine(e.getAsJsonObject(), r)) result.add(answer(store, e.getAsJsonObject()));
            }
        }
        r.json(200, result);
    }

    /** An entry as the app reads it: project {id}, activities [{id, name}], brigade when it has one. */
    static JsonObject answer(Store store, JsonObject entry) {
        JsonObject o = new JsonObject();
        o.add("id", entry.get("id"));
        for (String key : new String[]{"day", "startTime", "endTime"}) o.add(key, entry.get(key));
        JsonObject project = new JsonObject();
        project.add("id", entry.get("project"));
        o.add("project", project);
        JsonArray activities = new JsonArray();
        for (JsonElement id : entry.getAsJsonArray("activities")) {
            JsonObject a = new JsonObject();
            a.addProperty("id", id.getAsString());
            a.addProperty("name", str(find(store, "activities", "id", id.getAsString()), "name"));
            activities.add(a);
        }
        o.add("activities", activities);
        if (entry.has("brigade")) o.add("brigade", entry.get("brigade"));
        return o;
    }

    static JsonObject find(Store store, String name, String key, String value) {
        for (JsonElement e : list(store, name)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && o.get(key).getAsString().equals(value)) return o;
        }
        return null;
    }

    /** POST (id null) or PUT: checks the fields and the overlap, then stores and answers the entry. */
    private static void save(Store store, Req r, String id) throws IOException {
        checkModule(r);
        JsonObject body = r.json();
        String code = BackendServer.projectOf(r);
        String day = str(body, "day"), start = str(body, "startTime"), end = str(body, "endTime");
        if (day.isEmpty() || !start.matches("\\d\\d:\\d\\d") || !end.matches("\\d\\d:\\d\\d") || start.compareTo(end) >= 0) {
            throw new Req.Fail(400, "INVALID_WORK_TIME", "day, and startTime before endTime (HH:mm), are required");
        }
        synchronized (store) {
            JsonObject project = find(store, "projects", "internalId", str(obj(body, "project"), "internalId"));
            if (project == null || !str(project, "project").equals(code)) throw new Req.Fail(400, "PROJECT_NOT_FOUND", "No such work-time project");
            JsonArray activities = new JsonArray();
            JsonArray sent = body.has("activities") && body.get("activities").isJsonArray() ? body.getAsJsonArray("activities") : new JsonArray();
            for (JsonElement e : sent) {
                JsonObject activity = e.isJsonObject() ? find(store, "activities", "id", str(e.getAsJsonObject(), "id")) : null;
                if (activity == null || !str(activity, "project").equals(code)) throw new Req.Fail(400, "ACTIVITY_NOT_FOUND", "No such activity");
                activities.add(str(activity, "id"));
            }
            if (activities.size() == 0) throw new Req.Fail(400, "INVALID_WORK_TIME", "At least one activity is required");
            JsonObject entry = id == null ? new JsonObject() : find(store, "entries", "id", id);
            if (entry == null || (id != null && !mine(entry, r))) throw new Req.Fail(404, "NOT_FOUND", "No such work-time entry");
            for (JsonElement e : list(store, "entries")) {
                JsonObject other = e.getAsJsonObject();
                if (other != entry && mine(other, r) && str(other, "day").equals(day)
                        && start.compareTo(str(other, "endTime")) < 0 && str(other, "startTime").compareTo(end) < 0) {
                    throw new Req.Fail(409, "WORK_TIME_OVERLAPS", "The hours overlap another entry");
                }
            }
            if (id == null) {
                entry.addProperty("id", UUID.randomUUID().toString());
                entry.add("worker", r.session.user.get("id"));
                JsonObject brigade = brigadeOf(store, r.session.user);
                if (brigade != null) entry.add("brigade", brigade);
                list(store, "entries").add(entry);
            }
            entry.addProperty("day", day);
            entry.addProperty("startTime", start);
            entry.addProperty("endTime", end);
            entry.add("project", project.get("id"));
            entry.add("activities", activities);
            r.json(200, answer(store, entry));
        }
    }

    private static void delete(Store store, Req r) throws IOException {
        checkModule(r);
        synchronized (store) {
            JsonObject entry = find(store, "entries", "id", r.param("id"));
            if (entry == null || !mine(entry, r)) throw new Req.Fail(404, "NOT_FOUND", "No such work-time entry");
            list(store, "entries").remove(entry);
        }
        r.ok();
    }
}
