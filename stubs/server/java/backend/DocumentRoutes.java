package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static backend.Store.str;
import static backend.Store.strings;

/**
 * The document route of the backend stand-in: POST documents (multipart "file" with the document's
 * name, "latitude", "longitude"). The user needs DOCUMENT_CREATE (403) and, when the user has
 * document types, a file whose type (the name's ending, upper case; ZIP is SHAPEFILE) is one of
 * them (422). Kept documents: the store's "documents" list.
 */
public class DocumentRoutes {

    public static void register(BackendServer server) {
        server.route("POST", "documents", true, r -> create(server.store, r));
    }

    public static JsonArray documents(Store store) {
        if (!store.seed.has("documents")) store.seed.add("documents", new JsonArray());
        return store.seed.getAsJsonArray("documents");
    }

    /** The documents kept for a project. */
    public static List<JsonObject> ofProject(Store store, String projectCode) {
        List<JsonObject> result = new ArrayList<>();
        synchronized (store) {
            documents(store).forEach(e -> {
                if (str(e.getAsJsonObject(), "project").equals(projectCode)) result.add(e.getAsJsonObject());
            });
        }
        return result;
    }

    private static void create(Store store, Req r) throws IOException {
        JsonObject user = r.session.user;
        if (!strings(user, "permissions").contains("DOCUMENT_CREATE")) throw new Req.Fail(403, "ACCESS_DENIED", "The user may not create documents");
        ProtocolRoutes.Part file = null;
        String latitude = null, longitude = null;
        for (ProtocolRoutes.Part part : ProtocolRoutes.multipart(r)) {
            if (part.name.equals("file")) file = part;
            if (part.name.equals("latitude")) latitude = new String(part.data, "UTF-8");
            if (part.name.equals("longitude")) longitude = new String(part.data, "UTF-8");
        }
        if (file == null || file.data.length == 0 || file.fileName == null) throw new Req.Fail(400, "MISSING_FILE", "A file is required");
        double lat, lng;
        try {
            lat = Double.parseDouble(latitude);
            lng = Double.parseDouble(longitude);
        } catch (RuntimeException e) {
            throw new Req.Fail(400, "MISSING_LOCATION", "latitude and longitude are required");
        }
        int dot = file.fileName.lastIndexOf('.');
        String type = dot < 0 ? "" : file.fileName.substring(dot + 1).toUpperCase(Locale.ROOT);
        if (type.equals("ZIP")) type = "SHAPEFILE";
        List<String> allowed = strings(user, "documentTypes");
        if (!allowed.isEmpty() && !allowed.contains(type)) throw new Req.Fail(422, "DOCUMENT_TYPE_NOT_ALLOWED", "The document type is not allowed");
        JsonObject document = new JsonObject();
        document.addProperty("id", UUID.randomUUID().toString());
        document.addProperty("project", str(user, "project"));
        document.addProperty("userEmail", str(user, "email"));
        document.addProperty("name", file.fileName);
        document.addProperty("type", type);
        document.addProperty("latitude", lat);
        document.addProperty("longitude", lng);
        document.addProperty("data", Base64.getEncoder().encodeToString(file.data));
        synchronized (store) {
            documents(store).add(document);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", str(document, "id"));
        r.json(201, answer);
    }
}
