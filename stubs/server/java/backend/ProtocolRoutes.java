package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static backend.Store.bool;
import static backend.Store.str;

/**
 * The protocol routes of the backend stand-in: typed protocols (multipart), dynamic protocol
 * templates, their dataset items and resource files, dynamic protocols (POST/PUT), the PDF of a
 * stored protocol and the protocol layer's properties. Stored protocols are kept in the store's
 * list "storedProtocols".
 */
public class ProtocolRoutes {

    public static void register(BackendServer server) {
        Store store = server.store;
        server.route("POST", "protocols/type/{type}", true, r -> createTyped(store, r));
        server.route("GET", "protocols/{id}/pdf", true, r -> pdf(store, r));
        server.route("GET", "protocols/type/{type}/layer/all_geometries/properties", true, r -> layer(store, r, false));
        server.route("GET", "protocols/type/{type}/layer/properties", true, r -> layer(store, r, true));
        server.route("GET", "dynamic_protocol/template", true, r -> templates(store, r));
        server.route("POST", "dynamic_protocol/", true, r -> saveDynamic(store, r, null));
        server.route("PUT", "dynamic_protocol/{id}", true, r -> saveDynamic(store, r, r.param("id")));
        server.route("GET", "dynamic_protocol_template_data/{template}/dataset_items", true, r -> datasetItems(store, r));
        server.route("GET", "datasets/resources/{id}", true, r -> resource(store, r));
    }

    static JsonArray stored(Store store) {
        return store.list("storedProtocols");
    }

    /** The stored protocol of this project with the given key and value, or null. */
    static JsonObject storedBy(Store store, String project, String key, String value) {
        for (JsonElement e : stored(store)) {
            JsonObject p = e.getAsJsonObject();
            if (str(p, "project").equals(project) && value != null && value.equals(str(p, key))) return p;
        }
        return null;
    }

    private static void checkType(Store store, Req r, String type) {
        JsonObject project = store.project(BackendServer.projectOf(r));
        if (!Store.strings(project, "protocolTypes").contains(type)) {
            throw new Req.Fail(403, "PROTOCOL_TYPE_NOT_ENABLED", "Protocol type " + type + " is not enabled for the project");
        }
    }

    private static void createTyped(Store store, Req r) throws IOException {
        String type = r.param("type");
        checkType(store, r, type);
        JsonObject fields = new JsonObject();
        JsonObject files = new JsonObject();
        for (Part part : multipart(r)) {
            if (part.fileName != null) {
                if (part.data.length == 0) throw new Req.Fail(400, "EMPTY_FILE", "The file " + part.name + " is empty");
                JsonObject f = new JsonObject();
                f.addProperty("fileName", part.fileName);
                f.addProperty("size", part.data.length);
                files.add(part.name, f);
            } else {
                fields.addProperty(part.name, new String(part.data, StandardCharsets.UTF_8));
            }
        }
        String project = BackendServer.projectOf(r);
        synchronized (store) {
            String localId = str(fields, "localId");
            if (!localId.isEmpty() && storedBy(store, project, "localId", localId) != null) {
                throw new Req.Fail(409, "EXISTS.localId", "A protocol with this localId exists");
            }
            JsonObject p = new JsonObject();
            p.addProperty("id", UUID.randomUUID().toString());
            p.addProperty("project", project);
            p.addProperty("type", type);
            p.addProperty("userEmail", str(r.session.user, "email"));
            p.addProperty("localId", localId);
            p.add("fields", fields);
            p.add("files", files);
            stored(store).add(p);
        }
        r.ok();
    }

    private static void templates(Store store, Req r) throws IOException {
        boolean withForm = "true".equals(r.query("includeTemplateForm"));
        JsonArray list = new JsonArray();
        for (JsonObject t : store.ofProject("protocolTemplates", BackendServer.projectOf(r))) {
            JsonObject o = BackendServer.copy(t, "templateForm");
            if (withForm && t.has("templateForm")) {
                JsonObject form = t.getAsJsonObject("templateForm").deepCopy();
                for (JsonElement f : form.getAsJsonArray("fields")) {
                    JsonObject field = f.getAsJsonObject();
                    if (!field.has("extension")) field.addProperty("extension", "");
                }
                o.add("templateForm", form);
            }
            list.add(o);
        }
        r.json(200, list);
    }

    private static JsonObject template(Store store, String project, String id) {
        for (JsonObject t : store.ofProject("protocolTemplates", project)) {
            if (str(t, "id").equals(id)) return t;
        }
        return null;
    }

    private static void saveDynamic(Store store, Req r, String id) throws IOException {
        JsonObject body = r.json();
        String project = BackendServer.projectOf(r);
        JsonObject template = template(store, project, str(body, "templateId"));
        if (template == null) throw new Req.Fail(404, "TEMPLATE_NOT_FOUND", "No template " + str(body, "templateId"));
        if (bool(template, "archived")) throw new Req.Fail(400, "TEMPLATE_ARCHIVED", "The template is archived");
        JsonArray values = body.has("inputValues") && body.get("inputValues").isJsonArray() ? body.getAsJsonArray("inputValues") : new JsonArray();
        JsonObject byField = new JsonObject();
        for (JsonElement v : values) {
            JsonObject value = v.getAsJsonObject();
            if (value.has("id") && value.has("value")) byField.add(value.get("id").getAsString(), value.get("value"));
        }
        for (JsonElement f : template.getAsJsonObject("templateForm").getAsJsonArray("fields")) {
            JsonObject field = f.getAsJsonObject();
            String fieldId = str(field, "id");
            if (bool(field, "required") && !field.has("dependsOn") && (!byField.has(fieldId) || byField.get(fieldId).getAsString().isEmpty())) {
                throw new Req.Fail(400, "REQUIRED." + fieldId, "The field " + str(field, "label") + " is required");
            }
        }
        synchronized (store) {
            JsonObject p;
            if (id == null) {
                if (storedBy(store, project, "localId", str(body, "localId")) != null) {
                    throw new Req.Fail(400, "EXISTS.localId", "A protocol with this localId exists");
                }
                p = new JsonObject();
                p.addProperty("id", UUID.randomUUID().toString());
                p.addProperty("project", project);
                p.addProperty("type", "DYNAMIC_PROTOCOL");
                p.addProperty("userEmail", str(r.session.user, "email"));
                p.addProperty("version", 1);
                stored(store).add(p);
            } else {
                p = storedBy(store, project, "id", id);
                if (p == null) throw new Req.Fail(404, "NOT_FOUND", "No protocol " + id);
                p.addProperty("version", p.get("version").getAsInt() + 1);
            }
            for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                if (!e.getKey().equals("inputValues")) p.add(e.getKey(), e.getValue());
            }
            p.add("fields", byField);
            JsonObject answer = new JsonObject();
            answer.addProperty("id", str(p, "id"));
            r.json(200, answer);
        }
    }

    private static void datasetItems(Store store, Req r) throws IOException {
        JsonObject template = template(store, BackendServer.projectOf(r), r.param("template"));
        if (template == null) throw new Req.Fail(404, "TEMPLATE_NOT_FOUND", "No template " + r.param("template"));
        JsonObject dataset = template.getAsJsonObject("templateForm").getAsJsonObject("dataset");
        JsonArray list = new JsonArray();
        for (JsonElement e : store.list("datasetItems")) {
            JsonObject item = e.getAsJsonObject();
            if (dataset != null && str(item, "dataset").equals(str(dataset, "id"))) list.add(BackendServer.copy(item, "dataset"));
        }
        r.json(200, list);
    }

    /**
     * Each matching resource is answered with a generated one-page PDF that holds only its file
     * name and modification date, not the file's own content.
     */
    private static void resource(Store store, Req r) throws IOException {
        for (JsonElement e : store.list("datasetItems")) {
            for (JsonElement res : e.getAsJsonObject().getAsJsonArray("resources")) {
                JsonObject resource = res.getAsJsonObject();
                if (str(resource, "id").equals(r.param("id"))) {
                    r.send(200, "application/pdf", pdfBytes(List.of(str(resource, "fileName"), "Modified " + str(resource, "fileModificationDate"))));
                    return;
                }
            }
        }
        throw new Req.Fail(404, "NOT_FOUND", "No resource " + r.param("id"));
    }

    private static void pdf(Store store, Req r) throws IOException {
        JsonObject p = storedBy(store, BackendServer.projectOf(r), "id", r.param("id"));
        if (p == null) throw new Req.Fail(404, "NOT_FOUND", "No protocol " + r.param("id"));
        List<String> lines = new ArrayList<>();
        lines.add("Protocol " + str(p, "id") + " (" + str(p, "type") + ")");
        for (Map.Entry<String, JsonElement> e : p.getAsJsonObject("fields").entrySet()) {
            String value = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString();
            lines.add(e.getKey() + ": " + (value.startsWith("data:") ? "[image]" : value));
        }
        r.send(200, "application/pdf", pdfBytes(lines));
    }

    private static void layer(Store store, Req r, boolean near) throws IOException {
        String type = r.param("type");
        checkType(store, r, type);
        double lat = near ? r.queryDouble("latitude") : 0, lon = near ? r.queryDouble("longitude") : 0;
        JsonArray list = new JsonArray();
        for (JsonObject o : store.ofProject("protocolLayer", BackendServer.projectOf(r))) {
            if (!str(o, "type").equals(type)) continue;
            if (near && Store.distance(lat, lon, o.get("latitude").getAsDouble(), o.get("longitude").getAsDouble())
                    > radius(store)) continue;
            list.add(BackendServer.copy(o, "type"));
        }
        r.json(200, list);
    }

    private static double radius(Store store) {
        JsonObject s = store.settings();
        return s.has("mapFeatureRadius") ? s.get("mapFeatureRadius").getAsDouble() : 100;
    }

    /** A one-page PDF holding the lines as text. */
    static byte[] pdfBytes(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 40 800 Td 14 TL\n");
        for (String line : lines) {
            text.append('(').append(line.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\")
                    .replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static class Part {
        String name, fileName;
        byte[] data;
    }

    /** The parts of a multipart/form-data body. */
    static List<Part> multipart(Req r) throws IOException {
        String type = r.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) throw new Req.Fail(400, "INVALID_BODY", "A multipart body is expected");
        byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = r.body();
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, boundary, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            Part part = new Part();
            for (String header : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                if (!header.toLowerCase().startsWith("content-disposition")) continue;
                for (String attr : header.split(";")) {
                    String a = attr.trim();
                    if (a.startsWith("name=")) part.name = a.substring(5).replace("\"", "");
                    if (a.startsWith("filename=")) part.fileName = a.substring(9).replace("\"", "");
                }
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(body, headersEnd + 4, Math.max(0, next - 2 - (headersEnd + 4)));
            part.data = data.toByteArray();
            if (part.name != null) parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}
