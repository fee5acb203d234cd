/*
 * Stand-in for the data calls of the DalvoMex cloud backend (objects, queries, batch, relations, field operations,
 * full-text search, cloud functions), in memory. It reads the wire forms exactly as the SDK's data classes write
 * them (MLObject/MLQuery/DataCommandCreator/ESQueryCommandCreator/CloudCommandCreator); it is not the real server.
 */
package com.dalvomex.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

public class DataRoutes {

    /** A cloud function the test or example defines: gets the parameters sent, answers a JSON value. */
    public interface CloudFunction {
        Object run(JSONObject params) throws Exception;
    }

    private static final Map<BackendServer, DataRoutes> INSTANCES =
            Collections.synchronizedMap(new WeakHashMap<BackendServer, DataRoutes>());

    private final BackendServer server;
    private final Map<String, CloudFunction> functions = Collections.synchronizedMap(new HashMap<String, CloudFunction>());
    /** Relation members: "className/objectId/key" → pointers ("className/objectId"). */
    private final Map<String, Set<String>> relations = Collections.synchronizedMap(new HashMap<String, Set<String>>());

    private DataRoutes(BackendServer server) {
        this.server = server;
    }

    /** Defines (or replaces) the cloud function name of this server. */
    public static void defineFunction(BackendServer server, String name, CloudFunction function) {
        INSTANCES.get(server).functions.put(name, function);
    }

    public static void install(final BackendServer server) {
        final DataRoutes data = new DataRoutes(server);
        INSTANCES.put(server, data);
        server.route("classes", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body, HttpExchange exchange) throws Exception {
                // A user is altered only with its own session token, as on users/<id>.
                if ("PUT".equals(method) && path.startsWith("classes/_User/")
                        && !UsersRoutes.holdsToken(BackendServer.rest(path, "classes/_User"), exchange))
                    return BackendServer.error(403, 206, "User cannot be altered without sessionToken.");
                return data.classes(method, path, (JSONObject) body);
            }
        });
        server.route("batch", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body, HttpExchange exchange) throws Exception {
                return data.batch((JSONObject) body);
            }
        });
        server.route("functions", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body, HttpExchange exchange) throws Exception {
                return data.function(BackendServer.rest(path, "functions"), (JSONObject) body);
            }
        });
        server.route("search", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body, HttpExchange exchange) throws Exception {
                return data.search(BackendServer.rest(path, "search"), (JSONObject) body);
            }
        });
    }

    // ---------------------------------------------------------------------------------------- objects

    /** classes/C (POST), classes/C/id (GET, PUT, DELETE), classes/C/query (POST find or count). */
    BackendServer.Reply classes(String method, String path, JSONObject body) throws JSONException {
        String[] parts = path.split("/");
        if (parts.length < 2) return BackendServer.error(404, 404, "No class in " + path);
        String className = parts[1];
        if (parts.length == 3 && "query".equals(parts[2]) && "POST".equals(method)) {
            return query(className, body == null ? new JSONObject() : body);
        }
        return object(method, className, parts.length > 2 ? parts[2] : null, body);
    }

    BackendServer.Reply object(String method, String className, String objectId, JSONObject body) throws JSONException {
        Map<String, JSONObject> table = server.table(className);
        if ("POST".equals(method) && objectId == null) {
            JSONObject object = new JSONObject();
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
            object.put("objectId", id);
            String time = BackendServer.now();
            applyFields(className, id, object, body);
            object.put("createdAt", time);
            object.put("updatedAt", time);
            table.put(id, object);
            return new BackendServer.Reply(201, new JSONObject().put("objectId", id).put("createdAt", time));
        }
        JSONObject object = objectId == null ? null : table.get(objectId);
        if ("GET".equals(method) && object != null) {
            return new BackendServer.Reply(200, sent(className, object));
        }
        if ("PUT".equals(method) && object != null) {
            synchronized (object) {
                applyFields(className, objectId, object, body);
                object.put("updatedAt", BackendServer.now());
                return new BackendServer.Reply(200, new JSONObject().put("updatedAt", object.get("updatedAt")));
            }
        }
        if ("DELETE".equals(method)) {
            // A missing object answers "number":0, which the SDK reports as "Object not found for delete."
            return new BackendServer.Reply(200, new JSONObject().put("number", table.remove(objectId) == null ? 0 : 1));
        }
        if (object == null) return BackendServer.error(404, 101, "Object not found.");
        return BackendServer.error(405, 107, "Unsupported method " + method);
    }

    /** What goes out of a stored object: a user's without its password. */
    private static JSONObject sent(String className, JSONObject object) throws JSONException {
        return "_User".equals(className) ? UsersRoutes.copy(object) : object;
    }

    /** Plain values are stored as sent; {"__op":…} values change the stored one. */
    void applyFields(String className, String objectId, JSONObject object, JSONObject body) throws JSONException {
        if (body == null) return;
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if ("objectId".equals(key) || "createdAt".equals(key) || "updatedAt".equals(key)) continue;
            Object value = body.get(key);
            if (value instanceof JSONObject && ((JSONObject) value).has("__op")) {
                applyOperation(className, objectId, object, key, (JSONObject) value);
            } else {
                object.put(key, value);
            }
        }
    }

    void applyOperation(String className, String objectId, JSONObject object, String key, JSONObject op) throws JSONException {
        String name = op.getString("__op");
        if ("Delete".equals(name)) {
            object.remove(key);
        } else if ("Increment".equals(name)) {
            Object old = object.opt(key);
            Number amount = (Number) op.get("amount");
            double sum = (old instanceof Number ? ((Number) old).doubleValue() : 0) + amount.doubleValue();
            boolean whole = (old == null || old instanceof Integer || old instanceof Long)
                    && (amount instanceof Integer || amount instanceof Long);
            object.put(key, whole ? (Object) (long) sum : (Object) sum);
        } else if ("Add".equals(name) || "AddUnique".equals(name) || "Remove".equals(name)) {
            JSONArray old = object.optJSONArray(key);
            JSONArray objects = op.getJSONArray("objects");
            JSONArray result = new JSONArray();
            for (int i = 0; old != null && i < old.length(); i++) {
                if (!"Remove".equals(name) || indexOf(objects, old.get(i)) < 0) result.put(old.get(i));
            }
            for (int i = 0; !"Remove".equals(name) && i < objects.length(); i++) {
                if ("Add".equals(name) || indexOf(result, objects.get(i)) < 0) result.put(objects.get(i));
            }
            object.put(key, result);
        } else if ("AddRelation".equals(name) || "RemoveRelation".equals(name)) {
            JSONArray objects = op.getJSONArray("objects");
            Set<String> members = relation(className, objectId, key);
            String target = null;
            for (int i = 0; i < objects.length(); i++) {
                JSONObject pointer = objects.getJSONObject(i);
                target = pointer.getString("className");
                String member = target + "/" + pointer.getString("objectId");
                if ("AddRelation".equals(name)) members.add(member); else members.remove(member);
            }
            if (target != null) object.put(key, new JSONObject().put("__type", "Relation").put("className", target));
        } else if ("Batch".equals(name)) {
            JSONArray ops = op.getJSONArray("ops");
            for (int i = 0; i < ops.length(); i++) applyOperation(className, objectId, object, key, ops.getJSONObject(i));
        } else {
            throw new JSONException("Unknown operation " + name);
        }
    }

    private Set<String> relation(String className, String objectId, String key) {
        synchronized (relations) {
            String id = className + "/" + objectId + "/" + key;
            Set<String> members = relations.get(id);
            if (members == null) {
                members = Collections.synchronizedSet(new LinkedHashSet<String>());
                relations.put(id, members);
            }
            return members;
        }
    }

    /** {"requests":[{"method","path":"classes/C[/id]","body"}…]} → one entry per request: its answer, or {"error":…}. */
    BackendServer.Reply batch(JSONObject body) throws JSONException {
        JSONArray requests = body.getJSONArray("requests");
        JSONArray results = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.getJSONObject(i);
            String[] parts = request.getString("path").split("/");
            BackendServer.Reply reply;
            if (parts.length < 2 || !"classes".equals(parts[0])) {
                reply = BackendServer.error(404, 404, "No such call: " + request.getString("path"));
            } else {
                reply = object(request.getString("method"), parts[1], parts.length > 2 ? parts[2] : null,
                        request.optJSONObject("body"));
            }
            if (reply.status / 100 == 2) {
                results.put(reply.body);
            } else {
                results.put(new JSONObject().put("error", reply.body));
            }
        }
        return new BackendServer.Reply(200, results);
    }

    // ---------------------------------------------------------------------------------------- queries

    /** {"where": JSON text or object, "limit", "skip", "order", "keys", "include", "count"}. */
    BackendServer.Reply query(String className, JSONObject body) throws JSONException {
        Object rawWhere = body.opt("where");
        JSONObject where = rawWhere instanceof String ? new JSONObject((String) rawWhere)
                : rawWhere instanceof JSONObject ? (JSONObject) rawWhere : new JSONObject();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject object : new ArrayList<JSONObject>(server.table(className).values())) {
            if (matches(className, object, where)) found.add(object);
        }
        if (body.has("count")) {
            return new BackendServer.Reply(200, new JSONObject().put("count", found.size()));
        }
        sort(found, body.optString("order", null));
        int skip = body.optInt("skip", 0);
        int limit = body.has("limit") ? body.optInt("limit") : 100;
        JSONArray results = new JSONArray();
        Set<String> keys = null;
        if (body.has("keys")) {
            keys = new LinkedHashSet<String>();
            Collections.addAll(keys, body.getString("keys").split(","));
        }
        List<String> includes = new ArrayList<String>();
        if (body.has("include")) Collections.addAll(includes, body.getString("include").split(","));
        for (int i = skip; i < found.size() && results.length() < limit; i++) {
            JSONObject object = new JSONObject(sent(className, found.get(i)).toString());
            if (keys != null) {
                Iterator<String> it = object.keys();
                List<String> drop = new ArrayList<String>();
                while (it.hasNext()) {
                    String key = it.next();
                    if (!keys.contains(key) && !"objectId".equals(key) && !"createdAt".equals(key) && !"updatedAt".equals(key)) drop.add(key);
                }
                for (String key : drop) object.remove(key);
            }
            for (String include : includes) include(object, include.split("\\."), 0);
            results.put(object);
        }
        return new BackendServer.Reply(200, new JSONObject().put("results", results));
    }

    /** Replaces the pointer at path by the whole object ({"__type":"Object","className",…}). */
    private void include(JSONObject object, String[] path, int index) throws JSONException {
        Object value = object.opt(path[index]);
        if (!(value instanceof JSONObject) || !"Pointer".equals(((JSONObject) value).optString("__type"))) return;
        JSONObject pointer = (JSONObject) value;
        JSONObject target = server.table(pointer.getString("className")).get(pointer.getString("objectId"));
        if (target == null) return;
        JSONObject full = new JSONObject(target.toString());
        full.put("__type", "Object");
        full.put("className", pointer.getString("className"));
        object.put(path[index], full);
        if (index + 1 < path.length) include(full, path, index + 1);
    }

    boolean matches(String className, JSONObject object, JSONObject where) throws JSONException {
        Iterator<String> keys = where.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object condition = where.get(key);
            if ("$relatedTo".equals(key)) {
                JSONObject related = (JSONObject) condition;
                JSONObject owner = related.getJSONObject("object");
                Set<String> members = relation(owner.getString("className"), owner.getString("objectId"), related.getString("key"));
                if (!members.contains(className + "/" + object.optString("objectId"))) return false;
                continue;
            }
            if ("$or".equals(key)) {
                JSONArray options = (JSONArray) condition;
                boolean any = false;
                for (int i = 0; i < options.length() && !any; i++) any = matches(className, object, options.getJSONObject(i));
                if (!any) return false;
                continue;
            }
            Object value = object.opt(key);
            if (condition instanceof JSONObject && isOperatorObject((JSONObject) condition)) {
                JSONObject operators = (JSONObject) condition;
                Iterator<String> ops = operators.keys();
                while (ops.hasNext()) {
                    String op = ops.next();
                    if (!matchesOperator(op, operators.get(op), value)) return false;
                }
            } else if (!equalsOrContains(value, condition)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isOperatorObject(JSONObject condition) {
        Iterator<String> keys = condition.keys();
        return keys.hasNext() && keys.next().startsWith("$");
    }

    private boolean matchesOperator(String op, Object argument, Object value) throws JSONException {
        if ("$in".equals(op) || "$nin".equals(op)) {
            JSONArray array = (JSONArray) argument;
            boolean in = false;
            for (int i = 0; i < array.length() && !in; i++) in = equalsOrContains(value, array.get(i));
            return "$in".equals(op) == in;
        }
        if ("$ne".equals(op)) return !equalsOrContains(value, argument);
        if ("$exists".equals(op)) return (value != null) == Boolean.TRUE.equals(argument);
        if ("$all".equals(op)) {
            JSONArray array = (JSONArray) argument;
            for (int i = 0; i < array.length(); i++) if (!equalsOrContains(value, array.get(i))) return false;
            return true;
        }
        if ("$regex".equals(op)) return value instanceof String && java.util.regex.Pattern.compile((String) argument).matcher((String) value).find();
        if (value == null) return false;
        int c = compare(value, argument);
        if ("$lt".equals(op)) return c < 0;
        if ("$lte".equals(op)) return c <= 0;
        if ("$gt".equals(op)) return c > 0;
        if ("$gte".equals(op)) return c >= 0;
        throw new JSONException("Unknown query operator " + op);
    }

    /** A stored array matches a single value it holds; pointers match by class and id; dates by their time. */
    private static boolean equalsOrContains(Object value, Object condition) throws JSONException {
        if (value instanceof JSONArray && !(condition instanceof JSONArray)) {
            return indexOf((JSONArray) value, condition) >= 0;
        }
        return same(value, condition);
    }

    private static int indexOf(JSONArray array, Object item) throws JSONException {
        for (int i = 0; i < array.length(); i++) if (same(array.get(i), item)) return i;
        return -1;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) return a == b || (a == null && b == JSONObject.NULL) || (b == null && a == JSONObject.NULL);
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return canonical(a).equals(canonical(b));
    }

    /** Pointers and full objects as "Pointer:C/id", dates as their iso text, anything else as JSON text. */
    private static String canonical(Object value) {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            String type = json.optString("__type");
            if ("Pointer".equals(type) || "Object".equals(type)) return "Pointer:" + json.optString("className") + "/" + json.optString("objectId");
            if ("Date".equals(type)) return "Date:" + json.optString("iso");
        }
        return String.valueOf(value);
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return canonical(a).compareTo(canonical(b));
    }

    /** "a,-b": ascending a, then descending b; objects without the key come first. */
    static void sort(List<JSONObject> objects, String order) {
        if (order == null || order.length() == 0) return;
        final String[] keys = order.split(",");
        Collections.sort(objects, new Comparator<JSONObject>() {
            public int compare(JSONObject x, JSONObject y) {
                for (String key : keys) {
                    boolean descending = key.startsWith("-");
                    String k = descending ? key.substring(1) : key;
                    Object a = x.opt(k);
                    Object b = y.opt(k);
                    int c = a == null ? (b == null ? 0 : -1) : b == null ? 1 : DataRoutes.compare(a, b);
                    if (c != 0) return descending ? -c : c;
                }
                return 0;
            }
        });
    }

    // ---------------------------------------------------------------------------------------- search, functions

    /**
     * search/C1,C2 with {"query", "size", "from", "sort", "count"}: "match_all" takes every object, {"match":{field:
     * text}} objects whose field contains the text (any case), {"term":{field:value}} equal values. Answers
     * {"total", "hits":[{"doc":{…, "className"}}]}; with "count" only the total.
     */
    BackendServer.Reply search(String classNames, JSONObject body) throws JSONException {
        if (classNames == null) return BackendServer.error(400, 102, "No class to search.");
        JSONObject query = body.optJSONObject("query");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (String className : classNames.split(",")) {
            for (JSONObject object : new ArrayList<JSONObject>(server.table(className).values())) {
                if (searchMatches(object, query)) {
                    JSONObject doc = new JSONObject(object.toString());
                    doc.put("className", className);
                    found.add(doc);
                }
            }
        }
        JSONObject answer = new JSONObject().put("total", found.size());
        if (body.has("count")) return new BackendServer.Reply(200, answer);
        sort(found, body.optString("sort", null));
        int from = body.optInt("from", 0);
        int size = body.has("size") ? body.optInt("size") : 10;
        JSONArray hits = new JSONArray();
        for (int i = from; i < found.size() && hits.length() < size; i++) hits.put(new JSONObject().put("doc", found.get(i)));
        answer.put("hits", hits);
        return new BackendServer.Reply(200, answer);
    }

    private static boolean searchMatches(JSONObject object, JSONObject query) throws JSONException {
        if (query == null || query.has("match_all")) return true;
        JSONObject match = query.optJSONObject("match");
        if (match != null) {
            Iterator<String> keys = match.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String text = String.valueOf(object.opt(key)).toLowerCase();
                if (!object.has(key) || !text.contains(String.valueOf(match.get(key)).toLowerCase())) return false;
            }
            return true;
        }
        JSONObject term = query.optJSONObject("term");
        if (term != null) {
            Iterator<String> keys = term.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!same(object.opt(key), term.get(key))) return false;
            }
            return true;
        }
        throw new JSONException("Unknown search query " + query);
    }

    /** functions/name: runs the function defined for name on the parameters sent (none → {}). */
    BackendServer.Reply function(String name, JSONObject params) throws Exception {
        CloudFunction function = name == null ? null : functions.get(name);
        if (function == null) return BackendServer.error(404, 141, "Function not found: " + name);
        Object result = function.run(params == null ? new JSONObject() : params);
        return new BackendServer.Reply(200, result);
    }
}
