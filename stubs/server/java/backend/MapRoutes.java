package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import static backend.Store.obj;
import static backend.Store.str;
import static backend.Store.strings;

/**
 * The web map's routes: map layer folders and their layers' data (whole or by visible area),
 * external (WMS) layers, region shapes, and the place search of the geocoding host. Data: the seed's
 * "map" section (folders, layers with their objects, external layers, places, photos put into the
 * photo store at start) and the seed's regions.
 */
final class MapRoutes {

    private MapRoutes() {
    }

    static void register(BackendServer server) {
        Store store = server.store;
        JsonObject map = obj(store.seed, "map");
        seedPhotos(store, map);
        server.route("GET", "map_layers_folder", true, r -> folders(store, map, r));
        server.route("GET", "map_layers/{id}/data", true, r -> layerData(store, map, r));
        server.route("POST", "map_layers/{id}/region_data", true, r -> visibleLayerData(store, map, r));
        server.route("GET", "map_external_layers/enabled", true, r -> externalLayers(store, map, r));
        server.route("GET", "regions/data", true, r -> regionData(store, r));
        server.route("GET", "geocoding/{query}.json", false, r -> geocoding(map, r));
    }

    /** The seeded photos join the uploaded ones, each with a one-colour JPEG as its image. */
    private static void seedPhotos(Store store, JsonObject map) {
        for (JsonElement e : list(map, "photos")) {
            JsonObject photo = e.getAsJsonObject().deepCopy();
            BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.decode(str(photo, "color")));
            g.fillRect(0, 0, 640, 480);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", out);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            photo.remove("color");
            synchronized (store) {
                store.photos.add(photo);
                store.images.put(str(photo, "id"), out.toByteArray());
            }
        }
    }

    private static JsonArray list(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static List<String> permissions(Req r) {
        return strings(r.session.user, "permissions");
    }

    /** The project's layers the user may read: all, the enabled ones, or the user's own. */
    private static boolean mayRead(Req r, JsonObject layer) {
        List<String> p = permissions(r);
        if (!str(layer, "project").equals(BackendServer.projectOf(r))) return false;
        if ("true".equals(r.query("enabled")) && !Store.bool(layer, "enabled")) return false;
        if (p.contains("MAP_LAYER_READ_ALL")) return true;
        if (p.contains("MAP_LAYER_READ_ENABLED")) return Store.bool(layer, "enabled");
        return p.contains("MAP_LAYER_READ_OWN") && str(layer, "owner").equalsIgnoreCase(str(r.session.user, "email"));
    }

    private static void checkLayerPermission(Req r) {
        for (String p : permissions(r)) if (p.startsWith("MAP_LAYER_READ_")) return;
        throw new Req.Fail(403, "FORBIDDEN", "No permission to read map layers");
    }

    private static JsonObject layer(JsonObject map, Req r) {
        for (JsonElement e : list(map, "layers")) {
            JsonObject layer = e.getAsJsonObject();
            if (str(layer, "id").equals(r.param("id")) && mayRead(r, layer)) return layer;
        }
        throw new Req.Fail(404, "NOT_FOUND", "No map layer " + r.param("id"));
    }

    /** A layer as the folder list shows it: its settings without its objects. */
    private static JsonObject layerInfo(JsonObject layer) {
        return BackendServer.copy(layer, "objects", "folder", "owner");
    }

    private static void folders(Store store, JsonObject map, Req r) throws IOException {
        checkLayerPermission(r);
        JsonArray list = new JsonArray();
        for (JsonElement e : list(map, "folders")) {
            JsonObject folder = e.getAsJsonObject();
            if (!str(folder, "project").equals(BackendServer.projectOf(r))) continue;
            list.add(folder(map, r, folder.get("id"), folder.get("name"), str(folder, "id")));
        }
        if ("true".equals(r.query("withNotAssigned"))) {
            JsonObject rest = folder(map, r, JsonNull.INSTANCE, JsonNull.INSTANCE, "");
            if (rest.getAsJsonArray("mapLayers").size() + rest.getAsJsonArray("mapExternalLayers").size() > 0) list.add(rest);
        }
        r.json(200, list);
    }

    private static JsonObject folder(JsonObject map, Req r, JsonElement id, JsonElement name, String folderId) {
        JsonObject o = new JsonObject();
        o.add("id", id);
        o.add("name", name);
        JsonArray layers = new JsonArray(), external = new JsonArray();
        for (JsonElement e : list(map, "layers")) {
            JsonObject layer = e.getAsJsonObject();
            if (str(layer, "folder").equals(folderId) && mayRead(r, layer)) layers.add(layerInfo(layer));
        }
        for (JsonElement e : list(map, "externalLayers")) {
            JsonObject layer = e.getAsJsonObject();
            if (str(layer, "folder").equals(folderId) && mayRead(r, layer)) external.add(layerInfo(layer));
        }
        o.add("mapLayers", layers);
        o.add("mapExternalLayers", external);
        return o;
    }

    /** A whole layer: each object is its geometry with the object's name beside type and coordinates. */
    private static void layerData(Store store, JsonObject map, Req r) throws IOException {
        JsonArray objects = new JsonArray();
        for (JsonElement e : list(layer(map, r), "objects")) {
            JsonObject geometry = obj(e.getAsJsonObject(), "geometry").deepCopy();
            geometry.add("name", e.getAsJsonObject().get("name"));
            objects.add(geometry);
        }
        r.json(200, objects(objects));
    }

    /** The layer's objects that reach into the extent [west, south, east, north] of the body. */
    private static void visibleLayerData(Store store, JsonObject map, Req r) throws IOException {
        JsonObject layer = layer(map, r);
        JsonElement body = JsonParser.parseString(new String(r.body(), StandardCharsets.UTF_8));
        if (!body.isJsonArray() || body.getAsJsonArray().size() != 4) throw new Req.Fail(400, "INVALID_BODY", "The extent [west, south, east, north] is expected");
        double[] extent = new double[4];
        for (int i = 0; i < 4; i++) extent[i] = body.getAsJsonArray().get(i).getAsDouble();
        JsonArray objects = new JsonArray();
        for (JsonElement e : list(layer, "objects")) {
            double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            bounds(obj(e.getAsJsonObject(), "geometry").get("coordinates"), box);
            if (box[0] <= extent[2] && box[2] >= extent[0] && box[1] <= extent[3] && box[3] >= extent[1]) {
                objects.add(e.getAsJsonObject().deepCopy());
            }
        }
        r.json(200, objects(objects));
    }

    /** Widens box [west, south, east, north] by every position in nested coordinate arrays. */
    private static void bounds(JsonElement coordinates, double[] box) {
        JsonArray a = coordinates.getAsJsonArray();
        if (a.size() > 0 && a.get(0).isJsonPrimitive()) {
            double lon = a.get(0).getAsDouble(), lat = a.get(1).getAsDouble();
            box[0] = Math.min(box[0], lon);
            box[1] = Math.min(box[1], lat);
            box[2] = Math.max(box[2], lon);
            box[3] = Math.max(box[3], lat);
        } else {
            for (JsonElement e : a) bounds(e, box);
        }
    }

    private static JsonObject objects(JsonArray objects) {
        JsonObject o = new JsonObject();
        o.add("objects", objects);
        return o;
    }

    private static void externalLayers(Store store, JsonObject map, Req r) throws IOException {
        checkLayerPermission(r);
        JsonArray list = new JsonArray();
        for (JsonElement e : list(map, "externalLayers")) {
            JsonObject layer = e.getAsJsonObject();
            if (Store.bool(layer, "enabled") && mayRead(r, layer)) list.add(layerInfo(layer));
        }
        r.json(200, list);
    }

    /** The project's regions, each area a polygon under "geom" (several areas: a multipolygon). */
    private static void regionData(Store store, Req r) throws IOException {
        if (!permissions(r).contains("REGION_READ_ALL") && !permissions(r).contains("REGION_READ_OWN")) {
            throw new Req.Fail(403, "FORBIDDEN", "No permission to read regions");
        }
        JsonArray objects = new JsonArray();
        for (JsonObject region : store.ofProject("regions", BackendServer.projectOf(r))) {
            JsonArray polygons = new JsonArray();
            for (JsonElement area : region.getAsJsonArray("areas")) {
                JsonArray ring = area.getAsJsonArray().deepCopy();
                if (!ring.get(0).equals(ring.get(ring.size() - 1))) ring.add(ring.get(0).deepCopy());
                JsonArray polygon = new JsonArray();
                polygon.add(ring);
                polygons.add(polygon);
            }
            JsonObject geom = new JsonObject();
            geom.addProperty("type", polygons.size() == 1 ? "Polygon" : "MultiPolygon");
            geom.add("coordinates", polygons.size() == 1 ? polygons.get(0) : polygons);
            JsonObject o = new JsonObject();
            o.add("id", region.get("id"));
            o.add("name", region.get("name"));
            o.add("geom", geom);
            objects.add(o);
        }
        r.json(200, objects(objects));
    }

    /** Places whose name holds every word of the query, best (name starts with it) first, up to limit. */
    private static void geocoding(JsonObject map, Req r) throws IOException {
        // Any non-empty key is accepted here, unlike a real geocoding service, which rejects a key
        // it did not issue.
        if (r.query("key") == null || r.query("key").isEmpty()) throw new Req.Fail(403, "INVALID_KEY", "Invalid key");
        String query = r.param("query").toLowerCase(Locale.ROOT).trim();
        if (query.isEmpty()) throw new Req.Fail(400, "EMPTY_QUERY", "The query is empty");
        int limit = r.query("limit") != null ? Integer.parseInt(r.query("limit")) : 5;
        JsonArray starts = new JsonArray(), contains = new JsonArray();
        for (JsonElement e : list(map, "places")) {
            JsonObject place = e.getAsJsonObject();
            String name = str(place, "place_name").toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : query.split("\\s+")) all &= name.contains(word);
            if (!all) continue;
            JsonObject feature = place.deepCopy();
            feature.addProperty("type", "Feature");
            JsonObject geometry = new JsonObject();
            geometry.addProperty("type", "Point");
            geometry.add("coordinates", place.get("center").deepCopy());
            feature.add("geometry", geometry);
            (name.startsWith(query) ? starts : contains).add(feature);
        }
        starts.addAll(contains);
        JsonArray features = new JsonArray();
        for (int i = 0; i < starts.size() && i < limit; i++) features.add(starts.get(i));
        JsonObject o = new JsonObject();
        o.addProperty("type", "FeatureCollection");
        o.add("features", features);
        JsonArray q = new JsonArray();
        q.add(r.param("query"));
        o.add("query", q);
        r.json(200, o);
    }
}
