// Stand-in for the app's content server, which can't be had here (see README).
package contentserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's content server, which cannot be had. It answers every ApiClient call
 * from the data in stubs/server-data (catalog.json, users.json, config.json, images/): the app
 * config, store items, search, accounts with sessions (cookie "session" or a bearer token),
 * purchases, subscriptions, notification tokens, analytics events, a web sign-in page for
 * OAuth2Dialog, and each work's content, encrypted as the app reads it. Accounts, sessions and
 * purchases live in memory, starting from users.json.
 *
 * Run: java -cp target/classes:<class path> contentserver.ContentServer [port] (default 8091);
 * the data folder is the system property contentserver.data, default stubs/server-data.
 */
public class ContentServer {
    /** Where OAuth2Dialog expects the web sign-in to end. */
    private static final String OAUTH_REDIRECT = "https://auth.reader.example/callback";

    private static HttpServer server;
    private static ExecutorService executor;

    private final Catalog catalog;
    private final JsonObject config;
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Registered notification tokens, each with language, appId, timezone and user. */
    private final Map<String, JsonObject> notificationTokens = new ConcurrentHashMap<>();
    /** The path and query of each analytics event taken, in order of arrival, across starts. */
    public static final List<String> trackingEvents = Collections.synchronizedList(new ArrayList<String>());

    private ContentServer(Path dataDir) throws IOException {
        catalog = new Catalog(dataDir);
        config = JsonParser.parseString(Files.readString(dataDir.resolve("config.json"))).getAsJsonObject();
        for (JsonElement user : JsonParser.parseString(Files.readString(dataDir.resolve("users.json"))).getAsJsonArray()) {
            users.put(Catalog.lower(user.getAsJsonObject().get("email").getAsString()), user.getAsJsonObject());
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("content server stand-in on http://127.0.0.1:" + port + "/");
    }

    /** Starts with fresh accounts from users.json; port 0 picks a free one. Returns the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        final ContentServer handler = new ContentServer(Paths.get(System.getProperty("contentserver.data", "stubs/server-data")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", handler::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, error(e.toString()));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String[] p = ex.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        String route = method + " " + p[0] + (p.length > 2 ? "/*/" + p[2] : p.length > 1 ? "/*" : "");
        if (method.equals("GET") && p[0].equals("content") && p.length == 4) {
            // content/<work>/<version>/<file>
            return404OrSend(ex, catalog.content(p[1], p[3]), "application/octet-stream");
            return;
        }
        switch (route) {
            case "GET collections/*": item(ex, p[1], "collection", base); return;
            case "GET categories/*": item(ex, p[1], "category", base); return;
            case "GET bundles/*": item(ex, p[1], "bundle", base); return;
            case "GET series/*": item(ex, p[1], "series", base); return;
            case "GET works/*": item(ex, p[1], "work", base); return;
            case "GET videos/*": item(ex, p[1], "video", base); return;
            case "GET works/*/raw": item(ex, p[1], "work", base); return;
            case "GET works/*/script": script(ex, p[1], base); return;
            case "GET config": send(ex, 200, config); return;
            case "GET search": send(ex, 200, search(Catalog.lower(query.get("q")), base)); return;
            case "GET images/*": return404OrSend(ex, catalog.imageFile(p[1]), "image/png"); return;
            case "POST signin": signIn(ex, json(ex)); return;
            case "POST signup": signUp(ex, json(ex)); return;
            case "POST password/*": resetPassword(ex, json(ex)); return;
            case "GET oauth": oauthLogin(ex, query); return;
            case "POST oauth/*": token(ex, form(body(ex))); return;
            case "POST notifications/*": registerToken(ex, form(body(ex))); return;
        }
        if (p[0].equals("tracking")) {
            // Analytics events (TRACKING_BASE_URL): 204 tells the app an event was taken.
            trackingEvents.add(ex.getRequestURI().toString());
            send(ex, 204, "text/plain", new byte[0]);
            return;
        }
        JsonObject user = user(ex);
        if (user == null && route.equals("GET me/*") && p[1].equals("subscriptions")) {
            // A signed-out user simply holds no subscriptions.
            send(ex, 200, new JsonArray());
            return;
        }
        if (p[0].equals("me") || route.startsWith("POST purchases")) {
            if (user == null) {
                send(ex, 401, error("Please sign in."));
                return;
            }
        }
        switch (route) {
            case "GET me": send(ex, 200, publicUser(user)); return;
            case "GET me/*":
                if (p[1].equals("subscriptions")) {
                    send(ex, 200, user.get("subscriptions"));
                    return;
                } else if (p[1].equals("purchased")) {
                    send(ex, 200, purchased(user, base));
                    return;
                }
                break;
            case "GET purchases": send(ex, 200, purchases(user, query.get("skus"))); return;
            case "POST purchases/*":
                if (p[1].equals("free")) {
                    freePurchase(ex, user, json(ex));
                } else {
                    // A store receipt cannot be checked here, so no store purchase is granted.
                    send(ex, 403, error("The store receipt could not be verified."));
                }
                return;
        }
        send(ex, 404, error("Not found: " + method + " " + ex.getRequestURI().getPath()));
    }

    // -- Store ------------------------------------------------------------------

    private void item(HttpExchange ex, String id, String type, String base) throws IOException {
        JsonObject item = catalog.raw(id);
        if (item == null || !type.equals(item.get("type").getAsString())) {
            send(ex, 404, error("No " + type + " " + id));
        } else {
            send(ex, 200, catalog.full(id, base));
        }
    }

    /** Redirects to the work's script when the work is free or owned. */
    private void script(HttpExchange ex, String id, String base) throws IOException {
        JsonObject work = catalog.raw(id);
        if (work == null || !"work".equals(work.get("type").getAsString())) {
            send(ex, 404, error("No work " + id));
        } else if (!Catalog.isFree(work) && !owns(user(ex), id)) {
            send(ex, 403, error("This work has not been purchased."));
        } else {
            ex.getResponseHeaders().add("Location", base + "content/" + id + "/" + work.get("latestVersion").getAsString() + "/index.json");
            send(ex, 302, new JsonObject());
        }
    }

    /** The works, series, bundles and videos whose name or description holds the query. */
    private JsonObject search(String q, String base) {
        JsonArray found = new JsonArray();
        for (Map.Entry<String, JsonElement> e : catalog.entries()) {
            JsonObject item = e.getValue().getAsJsonObject();
            String text = Catalog.lower(item.get("fullName").getAsString() + " " + item.get("name").getAsString() + " "
                    + (item.has("description") ? item.get("description").getAsString() : ""));
            if (!q.isEmpty() && text.contains(q) && item.get("type").getAsString().matches("work|series|bundle|video")) {
                found.add(catalog.summary(e.getKey(), base));
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("id", "search");
        result.addProperty("type", "collection");
        result.addProperty("name", q);
        result.addProperty("paid", false);
        JsonArray sections = new JsonArray();
        if (found.size() > 0) {
            JsonObject section = new JsonObject();
            section.addProperty("id", "search-results");
            section.addProperty("type", "category");
            section.addProperty("name", "Results");
            section.addProperty("paid", false);
            section.add("objects", found);
            sections.add(section);
        }
        result.add("sections", sections);
        return result;
    }

    // -- Accounts -----------------------------------------------------------------

    private void signIn(HttpExchange ex, JsonObject params) throws IOException {
        JsonObject user = users.get(Catalog.lower(string(params, "email")));
        if (user == null) {
            send(ex, 404, error("No account for this email."));
        } else if (!user.get("password").getAsString().equalsIgnoreCase(string(params, "password"))) {
            send(ex, 401, error("Wrong password."));
        } else {
            startSession(ex, user);
        }
    }

    private void signUp(HttpExchange ex, JsonObject params) throws IOException {
        String email = Catalog.lower(string(params, "email"));
        String password = string(params, "password");
        String name = string(params, "name");
        if (!email.contains("@") || !password.matches("[0-9a-fA-F]{32}") || name.isEmpty()) {
            send(ex, 400, error("Please give a name, an email address and a password."));
            return;
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", "u-" + UUID.randomUUID());
        user.addProperty("name", name);
        user.addProperty("email", email);
        user.addProperty("author", false);
        user.addProperty("password", password);
        user.add("purchases", new JsonArray());
        user.add("subscriptions", new JsonArray());
        if (users.putIfAbsent(email, user) != null) {
            send(ex, 400, error("An account with this email already exists."));
        } else {
            startSession(ex, user);
        }
    }

    private void resetPassword(HttpExchange ex, JsonObject params) throws IOException {
        if (users.containsKey(Catalog.lower(string(params, "email")))) {
            send(ex, 200, new JsonObject());
        } else {
            send(ex, 404, error("No account for this email."));
        }
    }

    private void startSession(HttpExchange ex, JsonObject user) throws IOException {
        String session = UUID.randomUUID().toString();
        sessions.put(session, user.get("email").getAsString());
        ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
        send(ex, 200, publicUser(user));
    }

    /** The user of the request's session cookie or bearer token, or null. */
    private JsonObject user(HttpExchange ex) {
        List<String> keys = new ArrayList<>();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            keys.add(auth.substring(7));
        }
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String cookie : header.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("session")) {
                    keys.add(kv[1]);
                }
            }
        }
        for (String key : keys) {
            if (sessions.containsKey(key)) {
                return users.get(sessions.get(key));
            }
        }
        return null;
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject result = new JsonObject();
        for (String key : new String[]{"id", "name", "email", "author"}) {
            result.add(key, user.get(key));
        }
        return result;
    }

    /** The web sign-in page OAuth2Dialog shows; it ends at OAUTH_REDIRECT with a code. */
    private void oauthPage(HttpExchange ex, String message) throws IOException {
        String html = "<html><body><h3>Sign in</h3><p>" + message + "</p><form method=\"get\" action=\"/oauth\">"
                + "<input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">Sign in</button></form></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The form is sent by GET, whose redirect the dialog's WebView always gets to see. */
    private void oauthLogin(HttpExchange ex, Map<String, String> form) throws Exception {
        JsonObject user = users.get(Catalog.lower(form.get("email")));
        if (user == null || !user.get("password").getAsString().equalsIgnoreCase(md5(form.getOrDefault("password", "")))) {
            oauthPage(ex, form.containsKey("email") ? "Unknown email or wrong password." : "");
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, user.get("email").getAsString());
        ex.getResponseHeaders().add("Location", OAUTH_REDIRECT + "?code=" + code);
        send(ex, 302, new JsonObject());
    }

    /** Exchanges a sign-in code, once, for a bearer token. */
    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String email = form.get("code") == null ? null : codes.remove(form.get("code"));
        if (email == null) {
            send(ex, 400, error("Unknown or used code."));
            return;
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, email);
        JsonObject result = new JsonObject();
        result.addProperty("access_token", token);
        result.addProperty("refresh_token", UUID.randomUUID().toString());
        send(ex, 200, result);
    }

    private void registerToken(HttpExchange ex, Map<String, String> form) throws IOException {
        if (form.get("token") == null || form.get("token").isEmpty()) {
            send(ex, 400, error("No token."));
            return;
        }
        JsonObject entry = new JsonObject();
        for (String key : new String[]{"language", "appId", "timezone"}) {
            entry.addProperty(key, form.get(key));
        }
        JsonObject user = user(ex);
        entry.addProperty("userId", user == null ? null : user.get("id").getAsString());
        notificationTokens.put(form.get("token"), entry);
        send(ex, 200, new JsonObject());
    }

    // -- Purchases ----------------------------------------------------------------

    /** True when the user bought the item, or a bundle that holds it. */
    private boolean owns(JsonObject user, String id) {
        if (user == null) {
            return false;
        }
        for (Map.Entry<String, JsonElement> e : catalog.entries()) {
            JsonObject item = e.getValue().getAsJsonObject();
            boolean holds = e.getKey().equals(id);
            for (String section : Catalog.strings(item, "bundle".equals(item.get("type").getAsString()) ? "sections" : "none")) {
                holds |= Catalog.strings(catalog.raw(section), "objects").contains(id);
            }
            if (holds && !Collections.disjoint(Catalog.strings(user, "purchases"), Catalog.strings(item, "skus"))) {
                return true;
            }
        }
        return false;
    }

    private JsonObject purchased(JsonObject user, String base) {
        JsonObject result = new JsonObject();
        result.add("series", new JsonArray());
        result.add("works", new JsonArray());
        result.add("bundles", new JsonArray());
        List<String> bought = Catalog.strings(user, "purchases");
        for (Map.Entry<String, JsonElement> e : catalog.entries()) {
            String type = e.getValue().getAsJsonObject().get("type").getAsString();
            String key = type.equals("series") ? "series" : type + "s";
            if (result.has(key) && !Collections.disjoint(bought, Catalog.strings(e.getValue().getAsJsonObject(), "skus"))) {
                result.getAsJsonArray(key).add(catalog.summary(e.getKey(), base));
            }
        }
        return result;
    }

    /** The user's purchases among the comma separated skus; none when signed out. */
    private JsonArray purchases(JsonObject user, String skus) {
        JsonArray result = new JsonArray();
        if (user != null && skus != null) {
            for (String sku : skus.split(",")) {
                if (Catalog.strings(user, "purchases").contains(sku.trim())) {
                    result.add(purchase(user, sku.trim()));
                }
            }
        }
        return result;
    }

    private static JsonObject purchase(JsonObject user, String sku) {
        JsonObject data = new JsonObject();
        data.addProperty("id", user.get("id").getAsString() + ":" + sku);
        data.addProperty("userId", user.get("id").getAsString());
        data.addProperty("skuId", sku);
        JsonObject purchase = data.deepCopy();
        purchase.addProperty("type", "purchase");
        purchase.addProperty("json", data.toString());
        // Receipts are signed by the real server's key, which this stand-in does not have.
        purchase.addProperty("receipt", "");
        return purchase;
    }

    /** Grants a free item, found by sku or by its id with '-' as '_', to the signed-in user. */
    private void freePurchase(HttpExchange ex, JsonObject user, JsonObject params) throws IOException {
        String sku = string(params, "sku");
        for (Map.Entry<String, JsonElement> e : catalog.entries()) {
            JsonObject item = e.getValue().getAsJsonObject();
            if (e.getKey().replace('-', '_').equalsIgnoreCase(sku) || Catalog.strings(item, "skus").contains(sku)) {
                if (!Catalog.isFree(item)) {
                    send(ex, 403, error("This item is not free."));
                    return;
                }
                if (!Catalog.strings(user, "purchases").contains(sku)) {
                    user.getAsJsonArray("purchases").add(sku);
                }
                send(ex, 200, purchase(user, sku));
                return;
            }
        }
        send(ex, 404, error("No item for " + sku));
    }

    // -- HTTP helpers -------------------------------------------------------------

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorMessage", message);
        return error;
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonObject json(HttpExchange ex) throws IOException {
        JsonElement body = JsonParser.parseString(body(ex));
        return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static void return404OrSend(HttpExchange ex, byte[] body, String type) throws IOException {
        if (body == null) {
            send(ex, 404, error("Not found: " + ex.getRequestURI().getPath()));
        } else {
            send(ex, 200, type, body);
        }
    }

    private static void send(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
