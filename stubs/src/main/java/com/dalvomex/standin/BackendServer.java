/*
 * Stand-in for the DalvoMex cloud backend: a small in-memory replacement of the REST API that the SDK calls,
 * for the tests and the start command. It is not the real server; it does the work of each call it knows.
 */
package com.dalvomex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class BackendServer {

    /** An answer: HTTP status and a JSON body (JSONObject or JSONArray). */
    public static class Reply {
        final int status;
        final Object body;

        public Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    /** A call the server knows, by method and path below "/2.0/". */
    public interface Route {
        Reply handle(String method, String path, Map<String, String> query, Object body, HttpExchange exchange) throws Exception;
    }

    public final String appId;
    public final String clientKey;
    /** Objects by class name, then by objectId, in insertion order. */
    public final Map<String, Map<String, JSONObject>> classes = new LinkedHashMap<>();
    /** The analytics bodies received, in order. */
    public final List<JSONObject> analytics = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Cloud config values the server holds, by name. */
    public final JSONObject cloudConfig = new JSONObject();
    /** "METHOD /path" of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Milliseconds each request waits before it is answered, as on a slow network (0: none). */
    public volatile long delayMillis;

    private final Map<String, Route> routes = new LinkedHashMap<>();
    /** Route prefixes served without the app id and sign check (plain URLs the SDK fetches without its headers). */
    private final java.util.Set<String> unsigned = Collections.synchronizedSet(new java.util.HashSet<String>());
    private HttpServer server;

    public BackendServer(String appId, String clientKey) {
        this.appId = appId;
        this.clientKey = clientKey;
        route("installations", new Route() {
            public Reply handle(String method, String path, Map<String, String> query, Object body, HttpExchange exchange) {
                return objects("_Installation", method, rest(path, "installations"), (JSONObject) body);
            }
        });
        route("cconfigs/keys", new Route() {
            public Reply handle(String method, String path, Map<String, String> query, Object body, HttpExchange exchange) {
                return cloudConfigKeys((JSONObject) body);
            }
        });
        route("ana/at", new Route() {
            public Reply handle(String method, String path, Map<String, String> query, Object body, HttpExchange exchange) {
                analytics.add((JSONObject) body);
                return new Reply(200, new JSONObject());
            }
        });
        FilesRoutes.install(this);
        PayRoutes.install(this);
        PushRoutes.install(this);
        DataRoutes.install(this);
        HelpCenterRoutes.install(this);
        AnalyticsRoutes.install(this);
        SocialRoutes.install(this);
        UsersRoutes.install(this);
    }

    /** Serves the paths of prefix's route without the app id and sign check. */
    public void unsigned(String prefix) {
        unsigned.add(prefix);
    }

    /** Adds or replaces the handler of the paths that start with prefix (the longest prefix wins). */
    public synchronized void route(String prefix, Route route) {
        routes.put(prefix, route);
    }

    public BackendServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** http://127.0.0.1:port, the server part of the SDK's URLs. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized Map<String, JSONObject> table(String className) {
        Map<String, JSONObject> table = classes.get(className);
        if (table == null) {
            table = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
            classes.put(className, table);
        }
        return table;
    }

    public static Reply error(int status, int code, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("errorCode", code);
            json.put("errorMessage", message);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return new Reply(status, json);
    }

    public static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The part of path after prefix and "/", or null when there is none. */
    public static String rest(String path, String prefix) {
        return path.length() > prefix.length() + 1 ? path.substring(prefix.length() + 1) : null;
    }

    /** Create (POST), update (PUT), fetch (GET) and delete (DELETE) of one object of a class. */
    public Reply objects(String className, String method, String objectId, JSONObject body) {
        Map<String, JSONObject> table = table(className);
        try {
            if ("POST".equals(method) && objectId == null) {
                JSONObject object = new JSONObject();
                String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
                String time = now();
                merge(object, body);
                object.put("objectId", id);
                object.put("createdAt", time);
                object.put("updatedAt", time);
                table.put(id, object);
                JSONObject reply = new JSONObject();
                reply.put("objectId", id);
                reply.put("createdAt", time);
                return new Reply(201, reply);
            }
            JSONObject object = objectId == null ? null : table.get(objectId);
            if (object == null) return error(404, 101, "Object not found.");
            if ("GET".equals(method)) return new Reply(200, object);
            if ("PUT".equals(method)) {
                merge(object, body);
                object.put("updatedAt", now());
                JSONObject reply = new JSONObject();
                reply.put("updatedAt", object.get("updatedAt"));
                return new Reply(200, reply);
            }
            if ("DELETE".equals(method)) {
                table.remove(objectId);
                return new Reply(200, new JSONObject().put("number", 1));
            }
        } catch (JSONException e) {
            return error(400, 107, e.getMessage());
        }
        return error(405, 107, "Unsupported method " + method);
    }

    /** Copies the body's fields into the object. */
    protected void merge(JSONObject object, JSONObject body) throws JSONException {
        if (body == null) return;
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            object.put(key, body.get(key));
        }
    }

    private Reply cloudConfigKeys(JSONObject body) {
        JSONArray wanted = body == null ? null : body.optJSONArray("keys");
        JSONArray result = new JSONArray();
        try {
            Iterator<String> names = cloudConfig.keys();
            while (names.hasNext()) {
                String name = names.next();
                boolean asked = wanted == null;
                for (int i = 0; wanted != null && i < wanted.length(); i++) {
                    asked |= name.equals(wanted.optString(i));
                }
                if (asked) result.put(new JSONObject().put("name", name).put("defaultValue", cloudConfig.get(name)));
            }
        } catch (JSONException e) {
            return error(400, 107, e.getMessage());
        }
        return new Reply(200, result);
    }

    /** The request is the app's when its sign is md5(millis + client key) + "," + millis. */
    private boolean signed(HttpExchange exchange) {
        String id = exchange.getRequestHeaders().getFirst("X-LAS-AppId");
        String sign = exchange.getRequestHeaders().getFirst("X-LAS-Request-Sign");
        if (!appId.equals(id) || sign == null || sign.indexOf(',') < 0) return false;
        String millis = sign.substring(sign.indexOf(',') + 1);
        return sign.substring(0, sign.indexOf(',')).equals(md5(millis + clientKey));
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            requests.add(method + " " + path);
            if (delayMillis > 0) Thread.sleep(delayMillis);
            path = path.replaceFirst("^/+2\\.0/+", "").replaceFirst("^/+", "");
            Route route = null;
            String prefix = "";
            synchronized (this) {
                for (Map.Entry<String, Route> entry : routes.entrySet()) {
                    String key = entry.getKey();
                    if ((path.equals(key) || path.startsWith(key + "/")) && key.length() > prefix.length()) {
                        prefix = key;
                        route = entry.getValue();
                    }
                }
            }
            if (route == null) {
                reply = error(404, 404, "No such call: " + method + " " + path);
            } else if (!unsigned.contains(prefix) && !signed(exchange)) {
                reply = error(401, 401, "Unauthorized.");
            } else {
                reply = route.handle(method, path, query(exchange), body(exchange), exchange);
            }
        } catch (Exception e) {
            reply = error(500, 1, String.valueOf(e));
        }
        if (reply == null) return;
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The request body as a JSONObject or JSONArray when it is JSON, else null; the raw body stays readable. */
    private static Object body(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && !type.startsWith("application/json")) return null;
        byte[] raw = bytes(exchange.getRequestBody());
        exchange.setStreams(new ByteArrayInputStream(raw), null);
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        try {
            if (text.startsWith("{")) return new JSONObject(text);
            if (text.startsWith("[")) return new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    /** Command line: BackendServer APP_ID CLIENT_KEY [PORT]; serves until the process ends. */
    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args[0], args[1]).start(args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("backend stand-in at " + server.url());
    }
}
