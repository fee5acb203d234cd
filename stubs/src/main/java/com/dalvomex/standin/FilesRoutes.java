/*
 * Stand-in for the DalvoMex file server's calls (public files and private files), part of the stand-in backend
 * (BackendServer): the bytes and folders are held in memory. It is not the real server.
 */
package com.dalvomex.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Public files: PUT files/{name} (raw body) stores the bytes and answers {name, url}; the name is the stored
 * one, {id}_{name}, new for each upload; the url is
 * GET blobs/{id}/{name}, served without the SDK's headers (the SDK fetches it as a plain URL).
 * Private files live in one tree of paths ("/a/b.txt"); a path in the URL is one segment with "/"
 * sent as %2F, so it is taken from the raw path and decoded here.
 */
public class FilesRoutes {

    /** A stored file (bytes set) or folder (bytes null). */
    static class Entry {
        byte[] bytes;
        String contentType;
        String createdAt;
        String updatedAt;

        Entry copy() {
            Entry entry = new Entry();
            entry.bytes = bytes;
            entry.contentType = contentType;
            entry.createdAt = BackendServer.now();
            entry.updatedAt = entry.createdAt;
            return entry;
        }
    }

    private final BackendServer server;
    /** Public files by id. */
    private final Map<String, Entry> blobs = new TreeMap<>();
    /** Private files and folders by path ("/a/b.txt"); the root "/" is always there. */
    final TreeMap<String, Entry> tree = new TreeMap<>();

    FilesRoutes(BackendServer server) {
        this.server = server;
        Entry root = new Entry();
        root.createdAt = BackendServer.now();
        root.updatedAt = root.createdAt;
        tree.put("/", root);
    }

    public static void install(final BackendServer server) {
        final FilesRoutes files = new FilesRoutes(server);
        server.route("files", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body,
                                              HttpExchange exchange) throws Exception {
                return files.upload(method, BackendServer.rest(path, "files"), exchange);
            }
        });
        server.route("blobs", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body,
                                              HttpExchange exchange) throws Exception {
                return files.blob(method, BackendServer.rest(path, "blobs"), exchange);
            }
        });
        server.unsigned("blobs");
        server.route("privateFiles", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body,
                                              HttpExchange exchange) throws Exception {
                synchronized (files) {
                    return files.privateFiles(method, BackendServer.rest(path, "privateFiles"), query, body, exchange);
                }
            }
        });
    }

    private BackendServer.Reply upload(String method, String name, HttpExchange exchange)
            throws IOException, JSONException {
        if (!"PUT".equals(method)) return BackendServer.error(405, 107, "Unsupported method " + method);
        if (name == null) return BackendServer.error(400, 107, "A file name is required.");
        Entry entry = new Entry();
        entry.bytes = BackendServer.bytes(exchange.getRequestBody());
        entry.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String id = UUID.randomUUID().toString().replace("-", "");
        synchronized (this) {
            blobs.put(id, entry);
        }
        return new BackendServer.Reply(200, new JSONObject()
                .put("name", id + "_" + decode(name))
                .put("url", server.url() + "/2.0/blobs/" + id + "/" + name));
    }

    private BackendServer.Reply blob(String method, String rest, HttpExchange exchange) throws IOException {
        Entry entry;
        synchronized (this) {
            entry = rest == null ? null : blobs.get(rest.split("/")[0]);
        }
        if (!"GET".equals(method)) return BackendServer.error(405, 107, "Unsupported method " + method);
        if (entry == null) return BackendServer.error(404, 101, "File not found.");
        send(exchange, entry);
        return null;
    }

    private BackendServer.Reply privateFiles(String method, String rest, Map<String, String> query, Object body,
                                             HttpExchange exchange) throws IOException, JSONException {
        String call = rest == null ? "" : rest;
        String segment = null;
        if (call.indexOf('/') > 0) {
            segment = call.substring(call.indexOf('/') + 1);
            call = call.substring(0, call.indexOf('/'));
        }
        String path = segment == null ? "/" : "/" + decode(segment);
        if ("fileop".equals(call) && segment != null) {
            if ("PUT".equals(method)) return put(path, query, exchange);
            if ("GET".equals(method)) return get(path, exchange);
            if ("DELETE".equals(method)) {
                if (path.equals("/") || !delete(path)) return notFound(path);
                return new BackendServer.Reply(200, new JSONObject());
            }
        } else if ("POST".equals(method) && "createFolder".equals(call) && segment != null) {
            if (tree.containsKey(path)) return exists(path);
            makeFolders(path);
            return new BackendServer.Reply(200, metadata(path));
        } else if ("GET".equals(method) && "metaData".equals(call)) {
            return metaData(path, query);
        } else if ("POST".equals(method) && ("move".equals(call) || "copy".equals(call))) {
            String from = query.get("from_path");
            String to = query.get("to_path");
            String failure = transfer(from, to, "true".equals(query.get("overwrite")), "move".equals(call));
            if (failure == null) return new BackendServer.Reply(200, metadata(to));
            return tree.containsKey(from) ? BackendServer.error(409, 137, failure) : notFound(from);
        } else if ("POST".equals(method) && "statistics".equals(call)) {
            int fileNum = 0;
            long fileCap = 0;
            for (Entry entry : tree.values()) {
                if (entry.bytes == null) continue;
                fileNum++;
                fileCap += entry.bytes.length;
            }
            return new BackendServer.Reply(200, new JSONObject().put("fileNum", fileNum).put("fileCap", fileCap));
        } else if ("POST".equals(method) && ("batchMove".equals(call) || "batchCopy".equals(call))) {
            JSONArray paths = body instanceof JSONObject ? ((JSONObject) body).optJSONArray("paths") : null;
            if (paths == null) return BackendServer.error(400, 107, "paths is required.");
            JSONArray completed = new JSONArray();
            for (int i = 0; i < paths.length(); i++) {
                JSONObject pair = paths.optJSONObject(i);
                if (pair != null && transfer(pair.optString("from", null), pair.optString("to", null), false,
                        "batchMove".equals(call)) == null) {
                    completed.put(pair.getString("from"));
                }
            }
            return new BackendServer.Reply(200, new JSONObject()
                    .put("is_all_completed", completed.length() == paths.length())
                    .put("completed_paths", completed));
        } else if ("POST".equals(method) && "batchDelete".equals(call)) {
            JSONArray paths = body instanceof JSONObject ? ((JSONObject) body).optJSONArray("paths") : null;
            if (paths == null) return BackendServer.error(400, 107, "paths is required.");
            if (paths.length() > 50) return BackendServer.error(400, 107, "At most 50 paths in a batch.");
            JSONArray deleted = new JSONArray();
            for (int i = 0; i < paths.length(); i++) {
                String one = paths.optString(i, null);
                if (one != null && !one.equals("/") && delete(one)) deleted.put(one);
            }
            return new BackendServer.Reply(200, new JSONObject()
                    .put("is_all_deleted", deleted.length() == paths.length())
                    .put("deleted_paths", deleted));
        }
        return BackendServer.error(404, 404, "No such call: " + method + " privateFiles/" + rest);
    }

    /** Stores the raw body at path; refuses an existing file unless overwrite, and a body that does not match hash. */
    private BackendServer.Reply put(String path, Map<String, String> query, HttpExchange exchange)
            throws IOException, JSONException {
        Entry old = tree.get(path);
        if (old != null && (old.bytes == null || !"true".equals(query.get("overwrite")))) return exists(path);
        byte[] bytes = BackendServer.bytes(exchange.getRequestBody());
        String hash = query.get("hash");
        if (hash != null && !hash.equalsIgnoreCase(md5(bytes))) {
            return BackendServer.error(400, 107, "The hash does not match the file.");
        }
        makeFolders(parent(path));
        Entry entry = new Entry();
        entry.bytes = bytes;
        entry.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        entry.createdAt = old == null ? BackendServer.now() : old.createdAt;
        entry.updatedAt = BackendServer.now();
        tree.put(path, entry);
        return new BackendServer.Reply(200, metadata(path));
    }

    private BackendServer.Reply get(String path, HttpExchange exchange) throws IOException {
        Entry entry = tree.get(path);
        if (entry == null) return notFound(path);
        if (entry.bytes == null) return BackendServer.error(400, 107, "Not a file: " + path);
        send(exchange, entry);
        return null;
    }

    private BackendServer.Reply metaData(String path, Map<String, String> query) throws JSONException {
        if (!tree.containsKey(path)) return notFound(path);
        JSONObject meta = metadata(path);
        if ("true".equals(query.get("list")) && tree.get(path).bytes == null) {
            int skip = query.containsKey("skip") ? Integer.parseInt(query.get("skip")) : 0;
            int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 200;
            if (limit > 2000) return BackendServer.error(400, 107, "limit must not be larger than 2000.");
            JSONArray contents = new JSONArray();
            int index = 0;
            for (String child : children(path)) {
                if (index++ < skip || contents.length() >= limit) continue;
                JSONObject childMeta = metadata(child);
                // The client decodes a child's path, so it is sent %-encoded ("/" kept).
                childMeta.put("path", encodePath(child));
                contents.put(childMeta);
            }
            meta.put("contents", contents);
        }
        return new BackendServer.Reply(200, meta);
    }

    /** Moves or copies from (with what lies below it) to to; null when done, else why not. */
    private String transfer(String from, String to, boolean overwrite, boolean move) {
        if (from == null || to == null || from.equals("/") || !tree.containsKey(from)) return "No such file: " + from;
        if (to.equals(from) || to.startsWith(from + "/")) return "Cannot move or copy " + from + " into itself.";
        Entry target = tree.get(to);
        if (target != null && (!overwrite || target.bytes == null || tree.get(from).bytes == null)) {
            return "File already exists: " + to;
        }
        List<String> moved = new ArrayList<>();
        moved.add(from);
        moved.addAll(descendants(from));
        makeFolders(parent(to));
        for (String one : moved) {
            Entry entry = tree.get(one);
            tree.put(to + one.substring(from.length()), move ? entry : entry.copy());
            if (move) tree.remove(one);
        }
        return null;
    }

    private boolean delete(String path) {
        if (!tree.containsKey(path)) return false;
        for (String one : descendants(path)) tree.remove(one);
        tree.remove(path);
        return true;
    }

    private void makeFolders(String path) {
        if (tree.containsKey(path)) return;
        makeFolders(parent(path));
        Entry folder = new Entry();
        folder.createdAt = BackendServer.now();
        folder.updatedAt = folder.createdAt;
        tree.put(path, folder);
    }

    private List<String> descendants(String path) {
        String prefix = path.equals("/") ? "/" : path + "/";
        List<String> result = new ArrayList<>();
        for (String one : tree.tailMap(prefix, true).keySet()) {
            if (!one.startsWith(prefix)) break;
            if (!one.equals(path)) result.add(one);
        }
        return result;
    }

    private List<String> children(String path) {
        List<String> result = new ArrayList<>();
        for (String one : descendants(path)) {
            if (parent(one).equals(path)) result.add(one);
        }
        return result;
    }

    private static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    private JSONObject metadata(String path) throws JSONException {
        Entry entry = tree.get(path);
        JSONObject meta = new JSONObject();
        meta.put("path", path);
        meta.put("is_dir", entry.bytes == null);
        meta.put("bytes", entry.bytes == null ? 0 : entry.bytes.length);
        meta.put("size", (entry.bytes == null ? 0 : entry.bytes.length) + " bytes");
        meta.put("createdAt", entry.createdAt);
        meta.put("updatedAt", entry.updatedAt);
        if (entry.bytes != null) {
            meta.put("hash", md5(entry.bytes));
            if (entry.contentType != null) meta.put("Content-Type", entry.contentType);
        }
        return meta;
    }

    private static BackendServer.Reply notFound(String path) {
        return BackendServer.error(404, 101, "File not found: " + path);
    }

    private static BackendServer.Reply exists(String path) {
        return BackendServer.error(409, 137, "File already exists: " + path);
    }

    private static void send(HttpExchange exchange, Entry entry) throws IOException {
        exchange.getResponseHeaders().set("Content-Type",
                entry.contentType == null ? "application/octet-stream" : entry.contentType);
        exchange.sendResponseHeaders(200, entry.bytes.length == 0 ? -1 : entry.bytes.length);
        OutputStream out = exchange.getResponseBody();
        if (entry.bytes.length > 0) out.write(entry.bytes);
        out.close();
    }

    /** %-decoding of one URL segment ("+" stays "+"). */
    static String decode(String segment) throws UnsupportedEncodingException {
        return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
    }

    private static String encodePath(String path) {
        try {
            return URLEncoder.encode(path, "UTF-8").replace("+", "%20").replace("%2F", "/");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
