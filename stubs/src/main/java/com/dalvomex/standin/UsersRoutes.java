/*
 * Stand-in for the DalvoMex backend's user, SMS, passport and mail calls (users area): users in the "_User" table
 * (passwords kept plain in the row, never sent back), session tokens, SMS codes it issues and checks, passports in
 * "_Passport", coins; mails and SMS are recorded in lists, not sent.
 */
package com.dalvomex.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class UsersRoutes {
    /** Mails received by mails/sendByProvider, in order. */
    public static final List<JSONObject> mails = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** SMS codes issued, by phone number (the last one). */
    public static final Map<String, String> smsCodes = Collections.synchronizedMap(new HashMap<String, String>());
    /** E-mail addresses that were sent a reset or verify mail, as "kind:email". */
    public static final List<String> emails = Collections.synchronizedList(new ArrayList<String>());

    private static final Map<String, String> userTokens = Collections.synchronizedMap(new HashMap<String, String>());
    private static final Map<String, String> passportTokens = Collections.synchronizedMap(new HashMap<String, String>());
    private static final Random random = new Random();

    public static void install(final BackendServer server) {
        server.route("login", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body, HttpExchange ex) throws Exception {
                JSONObject b = (JSONObject) body;
                JSONObject user = find(server, "_User", "username", b.optString("username"));
                if (user == null) return BackendServer.error(404, 211, "Could not find user.");
                if (!user.optString("password").equals(b.optString("password")))
                    return BackendServer.error(400, 210, "The username and password mismatch.");
                return new BackendServer.Reply(200, withToken(user, userTokens));
            }
        });
        server.route("me", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body, HttpExchange ex) throws Exception {
                JSONObject user = byToken(server, "_User", userTokens, ex);
                if (user == null) return BackendServer.error(401, 211, "Could not find user.");
                JSONObject reply = copy(user);
                reply.put("sessionToken", ex.getRequestHeaders().getFirst("X-LAS-Session-Token"));
                return new BackendServer.Reply(200, reply);
            }
        });
        server.route("users", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body, HttpExchange ex) throws Exception {
                return users(server, method, BackendServer.rest(path, "users"), (JSONObject) body, ex);
            }
        });
        server.route("users/checkPassword", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body, HttpExchange ex) throws Exception {
                JSONObject b = (JSONObject) body;
                JSONObject user = find(server, "_User", "username", b.optString("username"));
                boolean ok = user != null && user.optString("password").equals(b.optString("password"));
                return new BackendServer.Reply(200, new JSONObject().put("success", ok));
            }
        });
        server.route("users/validate", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body, HttpExchange ex) throws Exception {
                // checkUsernameExistInBackground: success when a user of that name exists.
                boolean exists = find(server, "_User", "username", ((JSONObject) body).optString("username")) != null;
                return new BackendServer.Reply(200, new JSONObject().put("success", exists));
            }
        });
        BackendServer.Route mail = new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body, HttpExchange ex) throws Exception {
                String email = ((JSONObject) body).optString("email");
                if (find(server, "_User", "email", email) == null)
                    return BackendServer.error(400, 205, "No user found with email " + email + ".");
                emails.add(path + ":" + email);
                return new BackendServer.Reply(200, new JSONObject());
            }
        };
        server.route("requestPasswordReset", mail);
        server.route("requestEmailVerify", mail);
        server.route("mails/sendByProvider", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body, HttpExchange ex) throws Exception {
                mails.add((JSONObject) body);
                return new BackendServer.Reply(200, new JSONObject().put("success", true));
            }
        });
        BackendServer.Route sendCode = new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body, HttpExchange ex) throws Exception {
                String code = String.valueOf(100000 + random.nextInt(900000));
                smsCodes.put(((JSONObject) body).optString("mobilePhone"), code);
                return new BackendServer.Reply(200, new JSONObject().put("success", true));
            }
        };
        for (String p : new String[]{"requestSmsCode", "requestLoginSmsCode", "requestMobilePhoneVerify",
                "requestPasswordResetBySmsCode"}) {
            server.route(p, sendCode);
        }
        server.route("verifySmsCode", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body, HttpExchange ex) throws Exception {
                if (!codeMatches((JSONObject) body)) return BackendServer.error(400, 603, "Invalid SMS code.");
                return new BackendServer.Reply(200, new JSONObject().put("success", true));
            }
        });
        server.route("verifyMobilePhone", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body, HttpExchange ex) throws Exception {
                JSONObject b = (JSONObject) body;
                if (!codeMatches(b)) return BackendServer.error(400, 603, "Invalid SMS code.");
                JSONObject user = find(server, "_User", "mobilePhone", b.optString("mobilePhone"));
                if (user != null) user.put("mobilePhoneVerified", true);
                return new BackendServer.Reply(200, new JSONObject().put("success", true));
            }
        });
        server.route("resetPasswordBySmsCode", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body, HttpExchange ex) throws Exception {
                JSONObject b = (JSONObject) body;
                if (!codeMatches(b)) return BackendServer.error(400, 603, "Invalid SMS code.");
                JSONObject user = find(server, "_User", "mobilePhone", b.optString("mobilePhone"));
                if (user == null) return BackendServer.error(404, 211, "Could not find user.");
                user.put("password", b.optString("password"));
                return new BackendServer.Reply(200, new JSONObject().put("success", true));
            }
        });
        server.route("loginByMobilePhone", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body, HttpExchange ex) throws Exception {
                JSONObject b = (JSONObject) body;
                if (!codeMatches(b)) return BackendServer.error(400, 603, "Invalid SMS code.");
                String phone = b.optString("mobilePhone");
                JSONObject user = find(server, "_User", "mobilePhone", phone);
                if (user == null) {
                    user = create(server, "_User", new JSONObject().put("mobilePhone", phone).put("username", phone));
                }
                return new BackendServer.Reply(200, withToken(user, userTokens));
            }
        });
        server.route("passport", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body, HttpExchange ex) throws Exception {
                return passport(server, method, BackendServer.rest(path, "passport"), (JSONObject) body, ex);
            }
        });
    }

    private static BackendServer.Reply users(BackendServer server, String method, String id, JSONObject body,
                                             HttpExchange ex) throws Exception {
        if ("POST".equals(method) && id == null) {
            if (body.has("username")) {
                if (find(server, "_User", "username", body.optString("username")) != null)
                    return BackendServer.error(400, 202, "Username has already been taken.");
                JSONObject user = create(server, "_User", body);
                JSONObject reply = withToken(user, userTokens);
                return new BackendServer.Reply(201, reply);
            }
            JSONObject authData = body.optJSONObject("authData");
            if (authData == null || authData.length() == 0) return BackendServer.error(400, 200, "Missing username.");
            String type = authData.keys().next();
            JSONObject user = byAuthData(server, type, authData.optJSONObject(type));
            boolean isNew = user == null;
            if (isNew) user = create(server, "_User", body);
            JSONObject reply = withToken(user, userTokens);
            reply.put("isNew", isNew);
            return new BackendServer.Reply(isNew ? 201 : 200, reply);
        }
        JSONObject user = id == null ? null : server.table("_User").get(id);
        if (user == null) return BackendServer.error(404, 101, "Object not found.");
        if ("GET".equals(method)) return new BackendServer.Reply(200, copy(user));
        if (!holdsToken(id, ex))
            return BackendServer.error(403, 206, "User cannot be altered without sessionToken.");
        if ("DELETE".equals(method)) {
            server.table("_User").remove(id);
            return new BackendServer.Reply(200, new JSONObject().put("number", 1));
        }
        JSONObject holder = find(server, "_User", "username", body.optString("username", null));
        if (holder != null && holder != user) return BackendServer.error(400, 202, "Username has already been taken.");
        JSONObject authData = (JSONObject) body.remove("authData");
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            user.put(key, body.get(key));
        }
        if (authData != null) {
            JSONObject stored = user.optJSONObject("authData");
            if (stored == null) stored = new JSONObject();
            Iterator<String> types = authData.keys();
            while (types.hasNext()) {
                String type = types.next();
                JSONObject data = authData.optJSONObject(type);
                // {} unlinks, null drops the link, anything else links.
                if (data == null || data.length() == 0) stored.remove(type);
                else stored.put(type, data);
            }
            user.put("authData", stored);
        }
        user.put("updatedAt", BackendServer.now());
        return new BackendServer.Reply(200, new JSONObject().put("updatedAt", user.get("updatedAt")));
    }

    /** Whether the request carries the session token of the user id. */
    static boolean holdsToken(String id, HttpExchange ex) {
        return id != null && id.equals(userTokens.get(ex.getRequestHeaders().getFirst("X-LAS-Session-Token")));
    }

    private static BackendServer.Reply passport(BackendServer server, String method, String op, JSONObject body,
                                                HttpExchange ex) throws Exception {
        if ("register".equals(op)) {
            if (find(server, "_Passport", "username", body.optString("username")) != null)
                return BackendServer.error(400, 202, "Username has already been taken.");
            JSONObject passport = create(server, "_Passport", body);
            passport.put("coin", 0);
            return new BackendServer.Reply(201, withToken(passport, passportTokens));
        }
        if ("login".equals(op)) {
            String loginId = body.optString("loginid");
            JSONObject passport = find(server, "_Passport", "username", loginId);
            if (passport == null) passport = find(server, "_Passport", "email", loginId);
            if (passport == null) return BackendServer.error(404, 211, "Could not find passport.");
            if (!passport.optString("password").equals(body.optString("password")))
                return BackendServer.error(400, 210, "The loginid and password mismatch.");
            return new BackendServer.Reply(200, withToken(passport, passportTokens));
        }
        if (op != null && op.startsWith("appUser/")) {
            JSONObject user = byToken(server, "_User", userTokens, ex);
            if (user == null) return BackendServer.error(403, 206, "User session token needed.");
            if (op.equals("appUser/unlinkInBackground")) {
                for (JSONObject p : server.table("_Passport").values()) {
                    if (user.optString("objectId").equals(p.optString("appUserId"))) p.remove("appUserId");
                }
                return new BackendServer.Reply(200, new JSONObject());
            }
            JSONObject passport = find(server, "_Passport", "username", body.optString("loginid"));
            if (passport == null || !passport.optString("password").equals(body.optString("password")))
                return BackendServer.error(400, 210, "The loginid and password mismatch.");
            passport.put("appUserId", user.optString("objectId"));
            return new BackendServer.Reply(200, new JSONObject());
        }
        JSONObject passport = byToken(server, "_Passport", passportTokens, ex);
        if (passport == null) return BackendServer.error(403, 206, "Passport session token needed.");
        if ("getUserInfo".equals(op)) return new BackendServer.Reply(200, copy(passport));
        if ("getAppUserInfo".equals(op)) {
            JSONObject user = server.table("_User").get(passport.optString("appUserId"));
            if (user == null) return BackendServer.error(404, 101, "No app user is linked.");
            return new BackendServer.Reply(200, copy(user));
        }
        if ("earnAppCoin".equals(op) || "consumeAppCoin".equals(op)) {
            int coin = body.optInt("coin");
            int balance = passport.optInt("coin") + ("earnAppCoin".equals(op) ? coin : -coin);
            if (balance < 0) return BackendServer.error(400, 1001, "Not enough coin.");
            passport.put("coin", balance);
            return new BackendServer.Reply(200, new JSONObject().put("coin", balance));
        }
        if ("logout".equals(op)) {
            passportTokens.remove(ex.getRequestHeaders().getFirst("X-LAS-Session-Token"));
            return new BackendServer.Reply(200, new JSONObject());
        }
        if (op != null && op.equals(passport.optString("objectId")) && "PUT".equals(method)) {
            body.remove("password");
            Iterator<String> keys = body.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                passport.put(key, body.get(key));
            }
            passport.put("updatedAt", BackendServer.now());
            return new BackendServer.Reply(200, new JSONObject().put("updatedAt", passport.get("updatedAt")));
        }
        return BackendServer.error(404, 107, "Unknown passport call " + op);
    }

    private static boolean codeMatches(JSONObject body) {
        String code = smsCodes.get(body.optString("mobilePhone"));
        return code != null && code.equals(body.optString("smsCode"));
    }

    private static JSONObject create(BackendServer server, String className, JSONObject body) throws Exception {
        JSONObject row = new JSONObject(body.toString());
        row.remove("installationIds");
        row.remove("installId");
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        String time = BackendServer.now();
        row.put("objectId", id);
        row.put("createdAt", time);
        row.put("updatedAt", time);
        server.table(className).put(id, row);
        return row;
    }

    private static JSONObject find(BackendServer server, String className, String key, String value) {
        if (value == null) return null;
        for (JSONObject row : server.table(className).values()) {
            if (value.equals(row.optString(key, null))) return row;
        }
        return null;
    }

    /** The user already linked with this auth data: same id, uid or openid under the same type. */
    private static JSONObject byAuthData(BackendServer server, String type, JSONObject data) {
        if (data == null) return null;
        for (JSONObject row : server.table("_User").values()) {
            JSONObject auth = row.optJSONObject("authData");
            JSONObject stored = auth == null ? null : auth.optJSONObject(type);
            if (stored == null) continue;
            for (String key : new String[]{"id", "uid", "openid"}) {
                if (data.has(key) && data.optString(key).equals(stored.optString(key))) return row;
            }
        }
        return null;
    }

    private static JSONObject byToken(BackendServer server, String className, Map<String, String> tokens, HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("X-LAS-Session-Token");
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : server.table(className).get(id);
    }

    /** The row without its password, with a new session token. */
    private static JSONObject withToken(JSONObject row, Map<String, String> tokens) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, row.getString("objectId"));
        JSONObject reply = copy(row);
        reply.put("sessionToken", token);
        return reply;
    }

    static JSONObject copy(JSONObject row) throws JSONException {
        JSONObject reply = new JSONObject(row.toString());
        reply.remove("password");
        return reply;
    }
}
