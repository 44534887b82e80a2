package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to the backend stand-in: path parameters, query, form and JSON body, session
 * cookie, and the ways to answer it.
 */
public class Req {

    /** Thrown by a handler to answer with a status and a JSON body {"error": marker, "message": text}. */
    public static class Fail extends RuntimeException {
        final int status;
        final String marker;

        public Fail(int status, String marker, String message) {
            super(message);
            this.status = status;
            this.marker = marker;
        }
    }

    final HttpExchange ex;
    final Map<String, String> params = new HashMap<>();
    final Map<String, String> query;
    private byte[] body;
    private Map<String, String> form;
    Store.Session session;

    Req(HttpExchange ex) {
        this.ex = ex;
        this.query = parsePairs(ex.getRequestURI().getRawQuery());
    }

    public String method() {
        return ex.getRequestMethod();
    }

    public String param(String name) {
        return params.get(name);
    }

    public String query(String name) {
        return query.get(name);
    }

    public Double queryDouble(String name) {
        String v = query.get(name);
        if (v == null || v.isEmpty()) throw new Fail(400, "MISSING_PARAMETER", "Parameter " + name + " is required");
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new Fail(400, "INVALID_PARAMETER", "Parameter " + name + " is not a number");
        }
    }

    public String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    public String cookie(String name) {
        List<String> values = ex.getRequestHeaders().get("Cookie");
        if (values == null) return null;
        for (String line : values) {
            for (String part : line.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
            }
        }
        return null;
    }

    public byte[] body() throws IOException {
        if (body == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            body = out.toByteArray();
        }
        return body;
    }

    public String form(String name) throws IOException {
        if (form == null) form = parsePairs(new String(body(), StandardCharsets.UTF_8));
        return form.get(name);
    }

    public JsonObject json() throws IOException {
        try {
            JsonElement e = JsonParser.parseString(new String(body(), StandardCharsets.UTF_8));
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
        }
        throw new Fail(400, "INVALID_BODY", "A JSON object is expected");
    }

    public void setCookie(String value) {
        ex.getResponseHeaders().add("Set-Cookie", value);
    }

    public void send(int status, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    public void json(int status, JsonElement data) throws IOException {
        send(status, "application/json;charset=UTF-8", data.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void ok() throws IOException {
        send(200, "text/plain", new byte[0]);
    }

    public void error(int status, String marker, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("error", marker);
        o.addProperty("message", message);
        json(status, o);
    }

    static Map<String, String> parsePairs(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception ignored) {
            }
        }
        return map;
    }
}
