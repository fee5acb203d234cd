/*
 * Stand-in for the DalvoMex help-center calls (FAQ sections and items, full-text FAQ search, issues and their
 * messages), part of the stand-in backend (BackendServer). It is not the real server: sections, items and issues
 * live in the server's tables "_FaqSection", "_FaqItem" and "_Issue", which a test or the example fills.
 */
package com.dalvomex.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The calls, below "/2.0/" (the client writes the issue paths with a double slash, "/2.0//help/issue", which the
 * server reads as the same path):
 * POST help/faq/section/app and help/faq/item/find (body: a query, {where:{key:value}}; answer: the matching
 * objects, a JSON array); GET help/faq/searchItem?q=&platform=&langCode= (answer {hits:[{doc:item}]}, items whose
 * title or content holds q, case ignored); POST help/issue/find (a query, and "msgValidTime" in milliseconds: only the
 * messages created at or after it come back); POST help/issue (a new issue: status "0", its content and attachment
 * become the first message); PUT help/issue/{id} (changed fields); POST help/issue/msg/{id} (a message of the app
 * user, {content?, attach?, msgType}). A message is {content?, attach?, createdAt, authorInfo:{userType}}, userType 0
 * being the app user; developers' replies are added with {@link #reply}. FAQ sections and items are answered with
 * "seq" 0 when they were given none (the client sorts by it). Attachments are uploaded through FilesRoutes (files/).
 */
public class HelpCenterRoutes {

    private final BackendServer server;

    HelpCenterRoutes(BackendServer server) {
        this.server = server;
    }

    public static void install(BackendServer server) {
        final HelpCenterRoutes help = new HelpCenterRoutes(server);
        server.route("help", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body,
                                              HttpExchange exchange) throws Exception {
                synchronized (help) {
                    return help.handle(method, path, query, body instanceof JSONObject ? (JSONObject) body : null);
                }
            }
        });
    }

    /** Adds a developer's reply (userType 1) to an issue, as the help desk would; returns the message. */
    public static JSONObject reply(BackendServer server, String issueId, String content) throws JSONException {
        JSONObject issue = server.table("_Issue").get(issueId);
        JSONObject message = new JSONObject().put("content", content)
                .put("createdAt", BackendServer.now()).put("authorInfo", new JSONObject().put("userType", 1));
        issue.getJSONArray("msgs").put(message);
        issue.put("updatedAt", message.get("createdAt"));
        return message;
    }

    private BackendServer.Reply handle(String method, String path, Map<String, String> query, JSONObject body)
            throws JSONException {
        if ("POST".equals(method) && path.equals("help/faq/section/app")) {
            return new BackendServer.Reply(200, find("_FaqSection", body));
        }
        if ("POST".equals(method) && path.equals("help/faq/item/find")) {
            return new BackendServer.Reply(200, find("_FaqItem", body));
        }
        if ("GET".equals(method) && path.equals("help/faq/searchItem")) {
            return search(query.get("q"));
        }
        if ("POST".equals(method) && path.equals("help/issue/find")) {
            return findIssues(body);
        }
        if ("POST".equals(method) && path.equals("help/issue")) {
            return createIssue(body);
        }
        if ("PUT".equals(method) && path.startsWith("help/issue/") && path.indexOf('/', "help/issue/".length()) < 0) {
            return server.objects("_Issue", method, BackendServer.rest(path, "help/issue"), body);
        }
        if ("POST".equals(method) && path.startsWith("help/issue/msg/")) {
            return addMessage(BackendServer.rest(path, "help/issue/msg"), body);
        }
        return BackendServer.error(404, 404, "No such call: " + method + " " + path);
    }

    /** The objects of the class whose fields equal every key of the query's "where", in the table's order. */
    private JSONArray find(String className, JSONObject body) throws JSONException {
        JSONObject where = body == null ? null : body.optJSONObject("where");
        JSONArray result = new JSONArray();
        for (JSONObject object : server.table(className).values().toArray(new JSONObject[0])) {
            if (matches(object, where)) result.put(answer(className, object));
        }
        return result;
    }

    /** A copy of a stored object to answer with; FAQ sections and items always carry their "seq" (0 if none given). */
    private static JSONObject answer(String className, JSONObject object) throws JSONException {
        JSONObject copy = new JSONObject(object.toString());
        if (className.startsWith("_Faq") && !copy.has("seq")) copy.put("seq", 0);
        return copy;
    }

    private static boolean matches(JSONObject object, JSONObject where) {
        if (where == null) return true;
        Iterator<String> keys = where.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!String.valueOf(where.opt(key)).equals(String.valueOf(object.opt(key)))) return false;
        }
        return true;
    }

    private BackendServer.Reply search(String q) throws JSONException {
        if (q == null || q.trim().isEmpty()) return BackendServer.error(400, 107, "q is required.");
        String wanted = q.toLowerCase(Locale.ROOT);
        JSONArray hits = new JSONArray();
        for (JSONObject item : server.table("_FaqItem").values().toArray(new JSONObject[0])) {
            String text = (item.optString("title") + "\n" + item.optString("content")).toLowerCase(Locale.ROOT);
            if (text.contains(wanted)) hits.put(new JSONObject().put("doc", answer("_FaqItem", item)));
        }
        return new BackendServer.Reply(200, new JSONObject().put("hits", hits));
    }

    private BackendServer.Reply findIssues(JSONObject body) throws JSONException {
        JSONArray issues = find("_Issue", body);
        long validTime = body == null ? 0 : body.optLong("msgValidTime", 0);
        if (validTime == 0) return new BackendServer.Reply(200, issues);
        for (int i = 0; i < issues.length(); i++) {
            JSONObject issue = issues.getJSONObject(i);
            JSONArray msgs = issue.optJSONArray("msgs");
            JSONArray newer = new JSONArray();
            for (int m = 0; msgs != null && m < msgs.length(); m++) {
                if (millis(msgs.getJSONObject(m).optString("createdAt")) >= validTime) newer.put(msgs.get(m));
            }
            issue.put("msgs", newer);
        }
        return new BackendServer.Reply(200, issues);
    }

    private BackendServer.Reply createIssue(JSONObject body) throws JSONException {
        if (body == null || body.optString("title", "").isEmpty()) {
            return BackendServer.error(400, 107, "An issue needs a title.");
        }
        BackendServer.Reply reply = server.objects("_Issue", "POST", null, body);
        JSONObject issue = server.table("_Issue").get(((JSONObject) reply.body).getString("objectId"));
        issue.put("status", "0");
        JSONObject first = new JSONObject().put("createdAt", issue.get("createdAt"))
                .put("authorInfo", new JSONObject().put("userType", 0));
        if (body.has("content")) first.put("content", body.get("content"));
        if (body.has("attach")) first.put("attach", body.get("attach"));
        issue.put("msgs", new JSONArray().put(first));
        ((JSONObject) reply.body).put("updatedAt", issue.get("updatedAt"));
        return reply;
    }

    private BackendServer.Reply addMessage(String issueId, JSONObject body) throws JSONException {
        JSONObject issue = issueId == null ? null : server.table("_Issue").get(issueId);
        if (issue == null) return BackendServer.error(404, 101, "Issue not found.");
        if (body == null || (!body.has("content") && !body.has("attach"))) {
            return BackendServer.error(400, 107, "A message needs content or an attachment.");
        }
        String time = BackendServer.now();
        JSONObject message = new JSONObject().put("objectId", UUID.randomUUID().toString().replace("-", ""))
                .put("createdAt", time).put("authorInfo", new JSONObject().put("userType", 0));
        if (body.has("content")) message.put("content", body.get("content"));
        if (body.has("attach")) message.put("attach", body.get("attach"));
        message.put("msgType", body.opt("msgType"));
        issue.getJSONArray("msgs").put(message);
        issue.put("updatedAt", time);
        return new BackendServer.Reply(201, new JSONObject().put("objectId", message.get("objectId"))
                .put("createdAt", time).put("updatedAt", time));
    }

    private static long millis(String iso) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(iso).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
