/*
 * Push and installation calls of the stand-in backend (see BackendServer): installations with their channel
 * operations, and the push-node calls of the SDK's own long-connection push ("gopush"), whose node is the
 * stand-in PushServer. Not the real server.
 */
package com.dalvomex.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public class PushRoutes {

    /** gopush answer codes (the client's PushResponse). */
    static final int ILLEGAL_ARGUMENTS = 65534;

    private static final Map<BackendServer, PushServer> NODES = new IdentityHashMap<BackendServer, PushServer>();

    /** The push node of the backend; it starts listening on 127.0.0.1 when it is first handed out. */
    public static PushServer pushServer(BackendServer server) {
        synchronized (NODES) {
            PushServer node = NODES.get(server);
            if (node == null) {
                node = new PushServer(server);
                NODES.put(server, node);
            }
            return node;
        }
    }

    public static void install(final BackendServer server) {
        server.route("installations", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body,
                                              HttpExchange exchange) throws JSONException {
                String objectId = BackendServer.rest(path, "installations");
                JSONObject stored = objectId == null ? null : server.table("_Installation").get(objectId);
                return server.objects("_Installation", method, objectId, applyOperations(stored, (JSONObject) body));
            }
        });
        // Node lookup: GET gopush/server/get?k=<key>&p=2 (2 = TCP).
        server.route("gopush/server/get", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body,
                                              HttpExchange exchange) throws JSONException, IOException {
                if (isEmpty(query.get("k")) || !"2".equals(query.get("p"))) return answer(ILLEGAL_ARGUMENTS, null);
                String node = pushServer(server).start().address();
                return answer(0, new JSONObject().put("server", new JSONArray().put(node)));
            }
        });
        // Offline messages: GET gopush/msg/get?k=<key>&m=<id>, the messages of the key with an id above m.
        server.route("gopush/msg/get", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body,
                                              HttpExchange exchange) throws JSONException {
                String key = query.get("k");
                long m;
                try {
                    m = Long.parseLong(query.get("m"));
                } catch (NumberFormatException e) {
                    return answer(ILLEGAL_ARGUMENTS, null);
                }
                if (isEmpty(key)) return answer(ILLEGAL_ARGUMENTS, null);
                JSONArray messages = pushServer(server).messagesAfter(key, m);
                return answer(0, messages.length() == 0 ? null : new JSONObject().put("msgs", messages));
            }
        });
    }

    private static BackendServer.Reply answer(int ret, JSONObject data) throws JSONException {
        JSONObject json = new JSONObject().put("ret", ret);
        if (data != null) json.put("data", data);
        return new BackendServer.Reply(200, json);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * The body with each field operation {"__op":"Add"|"AddUnique"|"Remove"|"Delete", "objects":[..]} replaced by
     * the value it gives on the stored object (the channels of an installation are saved this way).
     */
    static JSONObject applyOperations(JSONObject stored, JSONObject body) throws JSONException {
        if (body == null) return null;
        JSONObject result = new JSONObject();
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = body.get(key);
            JSONObject operation = value instanceof JSONObject ? (JSONObject) value : null;
            String op = operation == null ? null : operation.optString("__op", null);
            if (op == null) {
                result.put(key, value);
                continue;
            }
            if ("Delete".equals(op)) {
                result.put(key, JSONObject.NULL);
                continue;
            }
            if (!"Add".equals(op) && !"AddUnique".equals(op) && !"Remove".equals(op)) {
                result.put(key, value);
                continue;
            }
            JSONArray current = stored == null ? null : stored.optJSONArray(key);
            JSONArray list = new JSONArray();
            for (int i = 0; current != null && i < current.length(); i++) list.put(current.get(i));
            JSONArray objects = operation.optJSONArray("objects");
            for (int i = 0; objects != null && i < objects.length(); i++) {
                Object item = objects.get(i);
                int at = indexOf(list, item);
                if ("Add".equals(op) || ("AddUnique".equals(op) && at < 0)) {
                    list.put(item);
                } else if ("Remove".equals(op)) {
                    while ((at = indexOf(list, item)) >= 0) list.remove(at);
                }
            }
            result.put(key, list);
        }
        return result;
    }

    private static int indexOf(JSONArray list, Object item) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (String.valueOf(list.get(i)).equals(String.valueOf(item))) return i;
        }
        return -1;
    }
}
