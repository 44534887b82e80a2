package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import static backend.Store.bool;
import static backend.Store.obj;
import static backend.Store.str;
import static backend.Store.strings;

/**
 * Stands in for the app's backend, which can't be had: the project API (over http on 127.0.0.1,
 * the apiurl that project_api hands out) and the fixed https hosts the app names (on
 * 127.0.0.1:443). Written from what the app sends and reads; it works on the data it keeps
 * (Store, seeded from stubs/server/seed.json). A route is one route(...) line plus its handler.
 */
public class BackendServer {

    /** The 401 markers the app looks for in refusal bodies (shared with Tools, /work/tools/markers.txt). */
    static final String INSUFFICIENT_AUTHENTICATION = "INSUFFICIENT_AUTHENTICATION", USER_BLOCKED = "USER_BLOCKED",
            USER_LOCKED = "USER_LOCKED", INCORRECT_MOBILE_ROLE = "INCORRECT_MOBILE_ROLE",
            DEVICE_LIMIT = "DEVICE_LIMIT_REACHED", PROJECT_NOT_ACTIVE = "PROJECT_NOT_ACTIVE",
            LICENSE_EXPIRED = "LICENSE_EXPIRED", NO_ACTIVE_LICENSE = "NO_ACTIVE_LICENSE_FOR_PROJECT",
            NOT_ENOUGH_TIME = "NOT_ENOUGH_TIME_PASSED_TO_SEND_NEW_TOKEN", BAD_CODE = "BAD_VERIFICATION_CODE",
            CODE_EXPIRED = "VERIFICATION_CODE_EXPIRED", AZURE_NOT_CONFIGURED = "AZURE_OAUTH_NOT_CONFIGURED",
            AZURE_GROUP_NOT_FOUND = "AZURE_GROUP_NOT_FOUND", AZURE_ERROR = "AZURE_OAUTH_ERROR";
    static final String COOKIE = "SESSION";
    /** The loopback address it listens on (backend.host, default 127.0.0.1); the hosts file points there. */
    static final String HOST = System.getProperty("backend.host", "127.0.0.1");
    static final List<String> STATUSES = Arrays.asList("BEFORE", "DURING", "AFTER", "NONE", "UNKNOWN");
    static final List<String> FILLINGS = Arrays.asList("FILLED", "NOT_FILLED");

    public interface Handler {
        void handle(Req r) throws Exception;
    }

    private static class Route {
        final String method;
        final String[] parts;
        final boolean auth;
        final Handler handler;

        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method;
            this.parts = path.split("/", -1);
            this.auth = auth;
            this.handler = handler;
        }
    }

    public final Store store;
    private final List<Route> routes = new ArrayList<>();
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;
    private String url;
    private boolean log;
    /** Test-only: while set, photo uploads wait for it to open (a slow upload). */
    public volatile java.util.concurrent.CountDownLatch holdUploads;

    /**
     * Starts in-process on a free http port. System properties: backend.data (the data file,
     * default stubs/server/seed.json), backend.httpPort, backend.httpsPort (default 443),
     * backend.tlsDir (key and trust store, default target/stub-tls).
     */
    public static BackendServer start() throws Exception {
        return start(Integer.getInteger("backend.httpPort", 0));
    }

    public static BackendServer start(int httpPort) throws Exception {
        BackendServer server = new BackendServer(new Store(new File(System.getProperty("backend.data", "stubs/server/seed.json"))));
        server.listen(httpPort, Integer.getInteger("backend.httpsPort", 443), new File(System.getProperty("backend.tlsDir", "target/stub-tls")));
        return server;
    }

    /** Standalone: java backend.BackendServer [httpPort, default 8080]. */
    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.log = true;
        System.out.println("[backend] project API on " + server.url() + (server.https != null
                ? ", fixed hosts on https://127.0.0.1:" + server.https.getAddress().getPort() : ""));
    }

    BackendServer(Store store) {
        this.store = store;
        routes();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The apiurl handed out for the projects, e.g. http://127.0.0.1:8080 (no trailing slash). */
    public String url() {
        return url;
    }

    public void stop() {
        http.stop(0);
        if (https != null) https.stop(0);
        executor.shutdownNow();
    }

    /** Adds a route: method, path below the root ({name} binds a segment, {name}.png one with that ending), whether a session is needed. */
    public void route(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, path, auth, handler));
    }

    private void routes() {
        route("GET", "project_api/id/{code}", false, this::projectApi);
        route("GET", "users/all_projects", false, this::allProjects);
        route("GET", "settings/supported_client_version", false, this::clientVersion);
        route("POST", "login", false, this::login);
        route("POST", "logout", false, this::logout);
        route("GET", "second-factor", false, this::sendCode);
        route("POST", "second-factor", false, this::checkCode);
        route("GET", "azure/config", false, this::azureConfig);
        route("GET", "{tenant}/oauth2/v2.0/authorize", false, this::signInPage);
        route("POST", "azure/login", false, this::azureLogin);
        route("GET", "users/current", true, r -> r.json(200, userInfo(r.session.user)));
        route("POST", "password_reset", false, this::passwordReset);
        route("POST", "change_password", false, this::changePassword);
        route("PUT", "users/password", true, this::userPassword);
        route("GET", "photo_types", true, this::photoTypes);
        route("GET", "photo_types/icons/{icon}/{status}/{filling}/{name}.png", true, this::photoTypeIcon);
        route("GET", "keywords/v2", true, this::keywords);
        route("GET", "photo_tag_folders", true, this::tagFolders);
        route("POST", "regions/find_regions_located_on_coordinates", true, this::regions);
        route("GET", "map_features/radius", true, this::mapFeatures);
        route("GET", "utils/address", true, this::address);
        route("POST", "photos", true, this::upload);
        route("GET", "photos/basic_data", true, this::photoList);
        route("GET", "photos/{id}/image/{res}", true, this::photoImage);
        ProtocolRoutes.register(this);
        WorkTimeRoutes.register(this);
        MapRoutes.register(this);
        DocumentRoutes.register(this);
    }

    private void listen(int httpPort, int httpsPort, File tlsDir) throws Exception {
        executor = Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "backend");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), httpPort), 50);
        http.createContext("/", this::dispatch);
        http.setExecutor(executor);
        http.start();
        url = "http://" + HOST + ":" + port();
        try {
            https = Tls.create(tlsDir, httpsPort);
            https.createContext("/", this::dispatch);
            https.setExecutor(executor);
            https.start();
        } catch (BindException e) {
            https = null;
            System.err.println("[backend] https port " + httpsPort + " is taken; the fixed hosts are not served by this instance");
        }
    }

    private void dispatch(HttpExchange ex) {
        Req r = new Req(ex);
        try {
            r.body();
            Route route = match(r, ex.getRequestURI().getRawPath());
            if (route == null) throw new Req.Fail(404, "NOT_FOUND", "No route for " + r.method() + " " + ex.getRequestURI().getPath());
            r.session = store.session(r.cookie(COOKIE));
            if (route.auth && r.session == null) throw new Req.Fail(401, "UNAUTHORIZED", "Full authentication is required");
            if (route.auth && !r.session.authenticated) throw new Req.Fail(401, INSUFFICIENT_AUTHENTICATION, "A verification code is required");
            route.handler.handle(r);
        } catch (Req.Fail f) {
            answerError(r, f.status, f.marker, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            answerError(r, 500, "SERVER_ERROR", String.valueOf(e));
        } finally {
            ex.close();
            if (log) System.out.println("[backend] " + r.method() + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
        }
    }

    private static void answerError(Req r, int status, String marker, String message) {
        try {
            r.error(status, marker, message);
        } catch (IOException ignored) {
        }
    }

    /** The matching route with the most literal segments; binds its {name} segments on r. */
    private Route match(Req r, String rawPath) throws IOException {
        String[] segments = (rawPath.startsWith("/") ? rawPath.substring(1) : rawPath).split("/", -1);
        for (int i = 0; i < segments.length; i++) segments[i] = URLDecoder.decode(segments[i].replace("+", "%2B"), "UTF-8");
        Route best = null;
        Map<String, String> bestParams = null;
        int bestScore = -1;
        for (Route route : routes) {
            if (!route.method.equals(r.method()) || route.parts.length != segments.length) continue;
            Map<String, String> params = new HashMap<>();
            int score = 0;
            for (int i = 0; i < segments.length && score >= 0; i++) {
                String part = route.parts[i];
                if (part.startsWith("{")) {
                    String suffix = part.substring(part.indexOf('}') + 1);
                    if (segments[i].length() > suffix.length() && segments[i].endsWith(suffix)) {
                        params.put(part.substring(1, part.indexOf('}')), segments[i].substring(0, segments[i].length() - suffix.length()));
                    } else {
                        score = -1;
                    }
                } else if (part.equals(segments[i])) {
                    score++;
                } else {
                    score = -1;
                }
            }
            if (score > bestScore) {
                best = route;
                bestParams = params;
                bestScore = score;
            }
        }
        if (best != null) r.params.putAll(bestParams);
        return best;
    }

    // ---- helpers -------------------------------------------------------------------------

    static String projectOf(Req r) {
        return str(r.session.user, "project");
    }

    JsonObject projectInfo(JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("number", p.has("number") ? p.get("number").getAsInt() : Integer.parseInt(str(p, "code")));
        o.addProperty("apiurl", p.has("apiurl") ? str(p, "apiurl") : url);
        o.addProperty("weburl", str(p, "weburl"));
        o.addProperty("name", str(p, "name"));
        o.add("protocolTypes", p.has("protocolTypes") ? p.get("protocolTypes").deepCopy() : new JsonArray());
        o.addProperty("isDemoDomain", bool(p, "demo"));
        return o;
    }

    JsonObject userInfo(JsonObject u) {
        JsonObject o = copy(u, "password", "project", "blocked", "locked", "secondFactor", "deviceLimit", "devices", "failedLogins");
        JsonObject p = store.project(str(u, "project"));
        o.addProperty("projectCode", str(u, "project"));
        o.addProperty("projectName", str(p, "name"));
        if (!o.has("hasProjects")) o.addProperty("hasProjects", store.usersByEmail(str(u, "email")).size() > 1);
        o.add("protocolTypes", p != null && p.has("protocolTypes") ? p.get("protocolTypes").deepCopy() : new JsonArray());
        return o;
    }

    /** A copy of the object without the given keys (and never with the seed's project keys). */
    static JsonObject copy(JsonObject source, String... drop) {
        JsonObject o = source.deepCopy();
        o.remove("project");
        o.remove("projects");
        for (String key : drop) o.remove(key);
        return o;
    }

    /** Seed translations {"EN": "..", ...} as the app reads them: [{"language": "EN", "value": ".."}]. */
    static JsonArray translations(JsonObject o) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonElement> e : obj(o, "translations").entrySet()) {
            JsonObject t = new JsonObject();
            t.addProperty("language", e.getKey());
            t.addProperty("value", e.getValue().getAsString());
            list.add(t);
        }
        return list;
    }

    static List<String> passwordRules(String password) {
        List<String> broken = new ArrayList<>();
        String pw = password == null ? "" : password;
        if (pw.length() < 8) broken.add("TOO_SHORT");
        if (!pw.matches("(?s).*[A-Z].*")) broken.add("MUST_CONTAIN_UPPERCASE");
        if (!pw.matches("(?s).*[0-9].*")) broken.add("MUST_CONTAIN_DIGIT");
        if (!pw.matches("(?s).*[^A-Za-z0-9].*")) broken.add("MUST_CONTAIN_SPECIAL");
        return broken;
    }

    static void checkPassword(String password) {
        List<String> broken = passwordRules(password);
        if (!broken.isEmpty()) throw new Req.Fail(400, "INVALID_PASSWORD", String.join(", ", broken));
    }

    static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    int setting(String name, int fallback) {
        JsonObject s = store.settings();
        return s.has(name) ? s.get(name).getAsInt() : fallback;
    }

    // ---- fixed host: projects and versions ---------------------------------------------------

    private void projectApi(Req r) throws IOException {
        JsonObject p = store.project(r.param("code"));
        if (p == null) throw new Req.Fail(404, "PROJECT_NOT_FOUND", "No project " + r.param("code"));
        r.json(200, projectInfo(p));
    }

    private void allProjects(Req r) throws IOException {
        JsonArray list = new JsonArray();
        for (JsonObject u : store.usersByEmail(r.query("mail"))) {
            JsonObject p = store.project(str(u, "project"));
            if (p != null) list.add(projectInfo(p));
        }
        r.json(200, list);
    }

    private void clientVersion(Req r) throws IOException {
        String platform = r.query("platform"), action = r.query("actionType");
        for (JsonElement e : store.list("clientVersions")) {
            JsonObject v = e.getAsJsonObject();
            if (str(v, "platform").equals(platform) && (action == null || str(v, "action").equals(action))) {
                r.json(200, v);
                return;
            }
        }
        throw new Req.Fail(404, "NOT_FOUND", "No version settings for " + platform);
    }

    // ---- login and account -------------------------------------------------------------------

    /** The refusals that apply to every way in, after the credentials were accepted. */
    private void checkAccount(JsonObject user, Req r) {
        if (!strings(store.settings(), "mobileRoles").contains(str(user, "role"))) {
            throw new Req.Fail(401, INCORRECT_MOBILE_ROLE, "Role " + str(user, "role") + " may not use the mobile app");
        }
        JsonObject p = store.project(str(user, "project"));
        if (p == null || !bool(p, "active")) throw new Req.Fail(401, PROJECT_NOT_ACTIVE, "The project is not active");
        if (!Store.hasLicence(p)) throw new Req.Fail(401, NO_ACTIVE_LICENSE, "The project has no licence");
        if (Store.licenceExpired(p)) throw new Req.Fail(401, LICENSE_EXPIRED, "The project's licence has expired");
        String device = r.header("device") != null ? r.header("device") : "unknown";
        synchronized (store) {
            if (!user.has("devices")) user.add("devices", new JsonArray());
            if (!strings(user, "devices").contains(device)) {
                int limit = user.has("deviceLimit") ? user.get("deviceLimit").getAsInt() : 0;
                if (limit > 0 && user.getAsJsonArray("devices").size() >= limit) {
                    throw new Req.Fail(401, DEVICE_LIMIT, "No more devices can be assigned to this account");
                }
                user.getAsJsonArray("devices").add(device);
            }
        }
    }

    private static void checkState(JsonObject user) {
        if (bool(user, "blocked")) throw new Req.Fail(401, USER_BLOCKED, "The account is blocked");
        if (bool(user, "locked")) throw new Req.Fail(401, USER_LOCKED, "The account is locked");
    }

    private Store.Session openSession(Req r, JsonObject user, boolean remember) {
        store.endSession(r.cookie(COOKIE));
        Store.Session s = store.newSession(user);
        r.setCookie(COOKIE + "=" + s.id + "; Path=/; HttpOnly" + (remember ? "; Max-Age=2592000" : ""));
        return s;
    }

    private void login(Req r) throws IOException {
        JsonObject user = r.form("username") == null ? null : store.user(r.form("username"), r.form("project"));
        if (user == null) throw new Req.Fail(401, "BAD_CREDENTIALS", "Bad credentials");
        checkState(user);
        synchronized (store) {
            if (!str(user, "password").equals(r.form("password")) || !user.has("password")) {
                int failed = user.has("failedLogins") ? user.get("failedLogins").getAsInt() + 1 : 1;
                user.addProperty("failedLogins", failed);
                if (failed >= setting("maxFailedLogins", 5)) user.addProperty("locked", true);
                throw new Req.Fail(401, "BAD_CREDENTIALS", "Bad credentials");
            }
            user.addProperty("failedLogins", 0);
        }
        checkAccount(user, r);
        Store.Session s = openSession(r, user, "true".equals(r.form("remember-me")));
        if (bool(user, "secondFactor")) {
            issueCode(s);
            throw new Req.Fail(401, INSUFFICIENT_AUTHENTICATION, "Enter the verification code sent by mail");
        }
        s.authenticated = true;
        r.ok();
    }

    private void logout(Req r) throws IOException {
        store.endSession(r.cookie(COOKIE));
        r.setCookie(COOKIE + "=; Path=/; Max-Age=0");
        r.ok();
    }

    private void issueCode(Store.Session s) {
        long now = System.currentTimeMillis();
        synchronized (s) {
            if (s.code != null && now - s.codeIssued < setting("codeResendSeconds", 30) * 1000L) {
                throw new Req.Fail(401, NOT_ENOUGH_TIME, "Wait before asking for a new code");
            }
            s.code = store.digits(6);
            s.codeIssued = now;
        }
        store.mail(str(s.user, "email"), "Verification code", "Your verification code is " + s.code, "code", s.code);
    }

    private void sendCode(Req r) throws IOException {
        if (r.session == null) throw new Req.Fail(401, "UNAUTHORIZED", "Log in first");
        issueCode(r.session);
        r.send(200, "text/plain", "A new code was sent".getBytes(StandardCharsets.UTF_8));
    }

    private void checkCode(Req r) throws IOException {
        Store.Session s = r.session;
        if (s == null) throw new Req.Fail(401, "UNAUTHORIZED", "Log in first");
        synchronized (s) {
            if (!s.authenticated) {
                if (s.code == null || !s.code.equals(r.query("verificationCode"))) throw new Req.Fail(401, BAD_CODE, "Wrong code");
                if (System.currentTimeMillis() - s.codeIssued > setting("codeValidSeconds", 300) * 1000L) {
                    throw new Req.Fail(401, CODE_EXPIRED, "The code is no longer valid");
                }
                s.authenticated = true;
                s.code = null;
            }
        }
        r.send(200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }

    private void azureConfig(Req r) throws IOException {
        JsonObject azure = obj(store.project(r.query("project")), "azure");
        if (azure.size() == 0) throw new Req.Fail(404, AZURE_NOT_CONFIGURED, "Single sign-on is not set up for this project");
        JsonObject o = new JsonObject();
        o.addProperty("tenantID", str(azure, "tenantID"));
        o.addProperty("clientId", str(azure, "clientId"));
        o.addProperty("redirectUrl", str(azure, "redirectUrl"));
        r.json(200, o);
    }

    /** The sign-in service's authorize page (plain stand-in): asks for the address, then redirects with a code. */
    private void signInPage(Req r) throws IOException {
        JsonObject project = null;
        for (JsonElement e : store.list("projects")) {
            JsonObject azure = obj(e.getAsJsonObject(), "azure");
            // The real endpoint also accepts common, organizations, consumers or a domain name in
            // place of a tenant ID. This stub only matches a project whose stored tenantID,
            // clientId and redirectUrl all equal the request's values exactly, and otherwise
            // answers 400.
            if (str(azure, "tenantID").equals(r.param("tenant")) && str(azure, "clientId").equals(r.query("client_id"))
                    && str(azure, "redirectUrl").equals(r.query("redirect_uri"))) project = e.getAsJsonObject();
        }
        if (project == null) throw new Req.Fail(400, AZURE_ERROR, "Unknown application or redirect address");
        // Unlike Microsoft's authorize endpoint, where login_hint only pre-fills the account name
        // and the user must still sign in, here any login_hint counts as signed in. No password or
        // consent step follows, and a code for that address is issued at once. Only client_id,
        // redirect_uri and state are used; response_type, scope and any other query parameters are
        // not checked, only carried through as hidden form fields.
        String email = r.query("login_hint");
        if (email == null || email.isEmpty()) {
            StringBuilder html = new StringBuilder("<html><body><form method=\"get\">");
            for (Map.Entry<String, String> q : r.query.entrySet()) {
                html.append("<input type=\"hidden\" name=\"").append(escape(q.getKey())).append("\" value=\"").append(escape(q.getValue())).append("\"/>");
            }
            html.append("E-mail <input name=\"login_hint\"/><button type=\"submit\">Sign in</button></form></body></html>");
            r.send(200, "text/html;charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("kind", "sso");
        data.addProperty("email", email);
        data.addProperty("project", str(project, "code"));
        String code = store.issueToken(data, 300);
        String redirect = r.query("redirect_uri");
        // The real endpoint adds state to the redirect only when the request sent one. This stub
        // always appends a state parameter, left empty when none was given.
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&state=" + enc(r.query("state") == null ? "" : r.query("state"));
        r.ex.getResponseHeaders().set("Location", location);
        r.send(302, "text/plain", new byte[0]);
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void azureLogin(Req r) throws IOException {
        JsonObject project = store.project(r.query("project"));
        if (obj(project, "azure").size() == 0) throw new Req.Fail(401, AZURE_NOT_CONFIGURED, "Single sign-on is not set up for this project");
        JsonObject data = store.token(str(r.json(), "code"), "sso", true);
        if (data == null || !str(data, "project").equals(str(project, "code"))) throw new Req.Fail(401, AZURE_ERROR, "The sign-in code is not valid");
        JsonObject user = store.user(str(data, "email"), str(project, "code"));
        if (user == null) throw new Req.Fail(401, AZURE_GROUP_NOT_FOUND, "The signed-in account has no access to this project");
        checkState(user);
        checkAccount(user, r);
        openSession(r, user, false).authenticated = true;
        r.ok();
    }

    private void passwordReset(Req r) throws IOException {
        JsonObject body = r.json();
        JsonObject project = store.project(str(body, "project"));
        if (project == null) throw new Req.Fail(404, "PROJECT_NOT_FOUND", "No such project");
        JsonObject user = store.user(str(body, "email"), str(project, "code"));
        if (user == null) throw new Req.Fail(404, "USER_NOT_FOUND", "No such account");
        if (bool(user, "blocked")) throw new Req.Fail(401, USER_BLOCKED, "The account is blocked");
        JsonObject data = new JsonObject();
        data.addProperty("kind", "reset");
        data.addProperty("userId", str(user, "id"));
        data.addProperty("project", str(project, "code"));
        String token = store.issueToken(data, 24 * 3600);
        String link = str(project, "weburl") + "/reset-password?id=" + enc(str(user, "id")) + "&token=" + token
                + "&mail=" + enc(str(user, "email")) + "&project=" + enc(str(project, "code"));
        store.mail(str(user, "email"), "Password reset", "Open " + link + " to choose a new password", "link", link);
        r.ok();
    }

    private void changePassword(Req r) throws IOException {
        JsonObject body = r.json();
        JsonObject data = store.token(str(body, "token"), "reset", false);
        if (data == null || !str(data, "userId").equals(str(body, "id"))) throw new Req.Fail(404, "INVALID_TOKEN", "The link is not valid");
        checkPassword(str(body, "password"));
        store.token(str(body, "token"), "reset", true);
        for (JsonObject user : store.ofProject("users", str(data, "project"))) {
            if (str(user, "id").equals(str(body, "id"))) {
                synchronized (store) {
                    user.addProperty("password", str(body, "password"));
                    user.addProperty("locked", false);
                    user.addProperty("failedLogins", 0);
                }
            }
        }
        r.ok();
    }

    private void userPassword(Req r) throws IOException {
        JsonObject body = r.json();
        JsonObject user = r.session.user;
        if (!str(user, "password").equals(str(body, "currentPassword"))) throw new Req.Fail(404, "INCORRECT_PASSWORD", "The current password is wrong");
        checkPassword(str(body, "newPassword"));
        synchronized (store) {
            user.addProperty("password", str(body, "newPassword"));
        }
        r.ok();
    }

    // ---- photo wizard data -------------------------------------------------------------------

    private void photoTypes(Req r) throws IOException {
        List<JsonObject> types = store.ofProject("photoTypes", projectOf(r));
        types.sort(Comparator.comparingInt(t -> t.get("orderInProject").getAsInt()));
        JsonArray list = new JsonArray();
        for (JsonObject t : types) {
            JsonObject o = copy(t);
            o.add("translations", translations(t));
            list.add(o);
        }
        r.json(200, list);
    }

    private void photoTypeIcon(Req r) throws IOException {
        boolean known = false;
        for (JsonObject t : store.ofProject("photoTypes", projectOf(r))) known |= str(t, "icon").equals(r.param("icon"));
        File file = new File(store.dataDir, "icons/" + r.param("icon") + "_" + r.param("filling") + ".png");
        if (!known || !STATUSES.contains(r.param("status")) || !FILLINGS.contains(r.param("filling")) || !file.isFile()) {
            throw new Req.Fail(404, "NOT_FOUND", "No such icon");
        }
        r.send(200, "image/png", Files.readAllBytes(file.toPath()));
    }

    private void keywords(Req r) throws IOException {
        JsonArray list = new JsonArray();
        for (JsonObject k : store.ofProject("keywords", projectOf(r))) {
            JsonObject o = copy(k);
            o.addProperty("project_id", projectOf(r));
            list.add(o);
        }
        r.json(200, list);
    }

    private void tagFolders(Req r) throws IOException {
        List<JsonObject> tags = store.ofProject("tags", projectOf(r));
        JsonArray list = new JsonArray();
        for (JsonObject folder : store.ofProject("tagFolders", projectOf(r))) {
            list.add(folder(folder.get("id"), folder.get("name"), tags, str(folder, "id")));
        }
        if ("true".equals(r.query("withNotAssigned"))) {
            JsonObject rest = folder(JsonNull.INSTANCE, JsonNull.INSTANCE, tags, "");
            if (rest.getAsJsonArray("photoTags").size() > 0) list.add(rest);
        }
        r.json(200, list);
    }

    private JsonObject folder(JsonElement id, JsonElement name, List<JsonObject> tags, String folderId) {
        JsonObject o = new JsonObject();
        o.add("id", id);
        o.add("name", name);
        JsonArray photoTags = new JsonArray();
        for (JsonObject t : tags) {
            if (!str(t, "folder").equals(folderId)) continue;
            JsonObject tag = copy(t, "folder", "types", "regions");
            tag.add("translations", translations(t));
            tag.add("statusList", t.has("statusList") ? t.get("statusList") : JsonNull.INSTANCE);
            JsonArray types = null, regions = null;
            for (String typeId : strings(t, "types")) {
                if (types == null) types = new JsonArray();
                JsonObject type = new JsonObject();
                type.addProperty("id", typeId);
                types.add(type);
            }
            for (String regionId : strings(t, "regions")) {
                JsonObject region = store.find("regions", "id", regionId);
                if (regions == null) regions = new JsonArray();
                JsonObject reg = new JsonObject();
                reg.addProperty("id", Integer.parseInt(regionId));
                reg.addProperty("name", str(region, "name"));
                regions.add(reg);
            }
            tag.add("typesList", types != null ? types : JsonNull.INSTANCE);
            tag.add("regionsList", regions != null ? regions : JsonNull.INSTANCE);
            tag.addProperty("hasProjectsAsNull", regions == null);
            photoTags.add(tag);
        }
        o.add("photoTags", photoTags);
        return o;
    }

    private void regions(Req r) throws IOException {
        JsonObject body = r.json();
        if (!body.has("latitude") || !body.has("longitude")) throw new Req.Fail(400, "MISSING_PARAMETER", "latitude and longitude are required");
        double lat = body.get("latitude").getAsDouble(), lon = body.get("longitude").getAsDouble();
        JsonArray list = new JsonArray();
        for (JsonObject region : store.ofProject("regions", projectOf(r))) {
            boolean in = false;
            for (JsonElement ring : region.getAsJsonArray("areas")) in |= Store.inside(ring.getAsJsonArray(), lon, lat);
            if (in) list.add(copy(region, "areas"));
        }
        r.json(200, list);
    }

    private void mapFeatures(Req r) throws IOException {
        double lat = r.queryDouble("lat"), lon = r.queryDouble("lon");
        double radius = r.query("radius") != null ? r.queryDouble("radius") : setting("mapFeatureRadius", 100);
        List<JsonObject> near = new ArrayList<>();
        for (JsonObject f : store.ofProject("mapFeatures", projectOf(r))) {
            double d = Store.distance(lat, lon, f.get("latitude").getAsDouble(), f.get("longitude").getAsDouble());
            if (d > radius) continue;
            JsonObject o = copy(f);
            o.addProperty("distance", Math.round(d * 10) / 10.0);
            near.add(o);
        }
        near.sort(Comparator.comparingDouble(o -> o.get("distance").getAsDouble()));
        JsonArray list = new JsonArray();
        near.forEach(list::add);
        r.json(200, list);
    }

    private void address(Req r) throws IOException {
        double lat = r.queryDouble("latitude"), lon = r.queryDouble("longitude");
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement e : store.list("places")) {
            JsonObject place = e.getAsJsonObject();
            double d = Store.distance(lat, lon, place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble());
            if (d < bestDistance) {
                best = place;
                bestDistance = d;
            }
        }
        if (best == null) throw new Req.Fail(404, "NOT_FOUND", "No address known");
        JsonObject o = copy(best);
        o.addProperty("distance", Math.round(bestDistance));
        r.json(200, o);
    }

    // ---- photos ------------------------------------------------------------------------------

    private void upload(Req r) throws Exception {
        java.util.concurrent.CountDownLatch hold = holdUploads;
        if (hold != null) hold.await(60, java.util.concurrent.TimeUnit.SECONDS);
        JsonObject body = r.json();
        JsonObject photo = obj(body, "photo");
        String code = projectOf(r);
        JsonObject project = store.project(code);
        if (!Store.hasLicence(project) || Store.licenceExpired(project)) throw new Req.Fail(402, LICENSE_EXPIRED, "license expired");
        String localId = str(body, "localId");
        if (localId.isEmpty()) throw new Req.Fail(400, "MISSING_LOCAL_ID", "localId is required");
        synchronized (store) {
            for (JsonObject p : store.photos) {
                if (str(p, "project").equals(code) && str(p, "localId").equals(localId)) throw new Req.Fail(409, "DUPLICATE", "The photo was already uploaded");
            }
            String token = str(photo, "token");
            if (!token.isEmpty() && !token.equals(photoToken(localId, photo, body, r))) throw new Req.Fail(422, "PHOTO_TOKEN_NOT_VALID", "The photo token is not valid");
            String typeId = null;
            for (JsonObject t : store.ofProject("photoTypes", code)) {
                if (str(t, "id").equals(str(photo, "typeId"))) typeId = str(t, "id");
                for (JsonElement name : translations(t)) {
                    if (!str(photo, "type").isEmpty() && str(name.getAsJsonObject(), "value").equalsIgnoreCase(str(photo, "type"))) typeId = str(t, "id");
                }
            }
            if (typeId == null) throw new Req.Fail(422, "PHOTO_TYPE_NOT_EXISTS", "The photo type does not exist");
            int limit = project.has("photoLimit") ? project.get("photoLimit").getAsInt() : 0;
            long count = store.photos.stream().filter(p -> str(p, "project").equals(code)).count();
            if (limit > 0 && count >= limit) throw new Req.Fail(402, "PHOTOS_LIMIT_EXCEEDED", "photos limit exceeded");
            String data = str(body, "base64image");
            byte[] image;
            try {
                image = Base64.getDecoder().decode(data.substring(data.indexOf(',') + 1));
            } catch (IllegalArgumentException e) {
                image = new byte[0];
            }
            if (image.length == 0) throw new Req.Fail(400, "INVALID_IMAGE", "base64image holds no image");
            JsonObject stored = new JsonObject();
            stored.addProperty("id", UUID.randomUUID().toString());
            stored.addProperty("project", code);
            stored.addProperty("userEmail", str(r.session.user, "email"));
            stored.addProperty("typeId", typeId);
            for (String key : Arrays.asList("localId", "originLocalId", "mapFeatureId", "latitude", "longitude", "altitude", "tags", "regionId", "customProperties")) {
                if (body.has(key)) stored.add(key, body.get(key));
            }
            for (String key : Arrays.asList("status", "description", "address", "editedAddress", "creationDate", "accuracy", "direction",
                    "shootType", "device", "measurementId", "localLineId", "imported", "manualLocation", "orientation")) {
                if (photo.has(key)) stored.add(key, photo.get(key));
            }
            stored.addProperty("dateVerified", !"false".equals(r.query("dateVerified")));
            stored.addProperty("uploaded", System.currentTimeMillis());
            store.photos.add(stored);
            store.images.put(str(stored, "id"), image);
            JsonObject answer = new JsonObject();
            answer.addProperty("id", str(stored, "id"));
            r.json(200, answer);
        }
    }

    /** The digest the app sends: uuid|creationDate|latitude|longitude|email|project, SHA-256 in hex. */
    static String photoToken(String localId, JsonObject photo, JsonObject body, Req r) {
        String text = localId + "|" + photo.get("creationDate").getAsLong() + "|" + body.get("latitude").getAsDouble() + "|"
                + body.get("longitude").getAsDouble() + "|" + str(r.session.user, "email") + "|" + projectOf(r);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void photoList(Req r) throws IOException {
        JsonArray list = new JsonArray();
        synchronized (store) {
            for (JsonObject p : store.photos) if (str(p, "project").equals(projectOf(r))) list.add(copy(p));
        }
        r.json(200, list);
    }

    private void photoImage(Req r) throws IOException {
        int size = "min-res".equals(r.param("res")) ? 320 : "mid-res".equals(r.param("res")) ? 1280 : 0;
        byte[] image = null;
        synchronized (store) {
            for (JsonObject p : store.photos) {
                if (str(p, "project").equals(projectOf(r)) && (str(p, "id").equals(r.param("id")) || str(p, "localId").equals(r.param("id")))) {
                    image = store.images.get(str(p, "id"));
                }
            }
        }
        if (image == null || size == 0) throw new Req.Fail(404, "NOT_FOUND", "No such photo");
        r.send(200, "image/jpeg", scaled(image, size));
    }

    /** The image scaled down to fit size x size as JPEG; an image ImageIO can't read is sent as it is. */
    static byte[] scaled(byte[] image, int size) throws IOException {
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(image));
        if (source == null) return image;
        double f = Math.min(1.0, (double) size / Math.max(source.getWidth(), source.getHeight()));
        int w = Math.max(1, (int) Math.round(source.getWidth() * f)), h = Math.max(1, (int) Math.round(source.getHeight() * f));
        BufferedImage target = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = target.createGraphics();
        g.drawImage(source, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(target, "jpg", out);
        return out.toByteArray();
    }
}
