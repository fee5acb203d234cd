/*
 * Stand-in for the social platforms' own web APIs that the SDK's social log-in calls over HTTP (WeChat token
 * exchange and user info, Weibo user profile, Facebook token exchange and Graph "me"). A test maps those https hosts
 * to this server as "/<host>/<path>"; the app id and sign check does not apply to them (the SDK sends its headers only
 * to its own API). Tokens are issued here and checked on the profile calls.
 */
package com.dalvomex.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class SocialRoutes {

    /** Issued access token -> user id on the platform, per host. */
    private final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<String, String>());

    private SocialRoutes() {
    }

    public static void install(BackendServer server) {
        final SocialRoutes social = new SocialRoutes();
        server.route("api.weixin.qq.com", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body,
                    HttpExchange exchange) throws Exception {
                return social.wechat(BackendServer.rest(path, "api.weixin.qq.com"), query);
            }
        });
        server.route("api.weibo.com", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body,
                    HttpExchange exchange) throws Exception {
                return social.weibo(BackendServer.rest(path, "api.weibo.com"), query);
            }
        });
        server.route("graph.facebook.com", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body,
                    HttpExchange exchange) throws Exception {
                return social.facebook(BackendServer.rest(path, "graph.facebook.com"), query);
            }
        });
        server.unsigned("api.weixin.qq.com");
        server.unsigned("api.weibo.com");
        server.unsigned("graph.facebook.com");
    }

    private String issue(String host, String userId) {
        String token = host + "-" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    /** The user id the token was issued for on host, or null. */
    private String owner(String host, String token) {
        return token != null && token.startsWith(host + "-") ? tokens.get(token) : null;
    }

    /** sns/oauth2/access_token (code -> tokens, openid) and sns/userinfo; errors as {errcode, errmsg}. */
    BackendServer.Reply wechat(String path, Map<String, String> q) throws Exception {
        if ("sns/oauth2/access_token".equals(path)) {
            String code = q.get("code");
            // Any non-empty code and any appid and secret are taken, and one code gives the same
            // openid every time, whereas WeChat rejects a wrong appid or secret and takes each
            // code only once.
            if (code == null || code.isEmpty() || q.get("appid") == null || q.get("secret") == null
                    || !"authorization_code".equals(q.get("grant_type"))) {
                return new BackendServer.Reply(200, new JSONObject().put("errcode", 40029).put("errmsg", "invalid code"));
            }
            String openId = "wx" + Integer.toHexString((q.get("appid") + code).hashCode());
            // Tokens here never expire despite expires_in, unlike WeChat's two-hour tokens, and
            // there is no sns/oauth2/refresh_token call, so the refresh token cannot be used.
            return new BackendServer.Reply(200, new JSONObject().put("access_token", issue("wx", openId))
                    .put("refresh_token", issue("wxr", openId)).put("expires_in", 7200).put("openid", openId)
                    .put("scope", "snsapi_userinfo"));
        }
        if ("sns/userinfo".equals(path)) {
            String openId = owner("wx", q.get("access_token"));
            if (openId == null || !openId.equals(q.get("openid"))) {
                return new BackendServer.Reply(200, new JSONObject().put("errcode", 40001).put("errmsg", "invalid credential"));
            }
            // Only openid and nickname are given; WeChat's userinfo also carries fields such as
            // sex, city and headimgurl.
            return new BackendServer.Reply(200, new JSONObject().put("openid", openId).put("nickname", "WeChat " + openId));
        }
        return new BackendServer.Reply(200, new JSONObject().put("errcode", 40000).put("errmsg", "unknown call " + path));
    }

    /**
     * 2/users/show.json: the profile of uid. The Weibo token comes from the SDK's sign-in (the stand-in Weibo SDK),
     * not from this server, so any non-empty token is taken; errors as {error, error_code}.
     */
    BackendServer.Reply weibo(String path, Map<String, String> q) throws Exception {
        if ("2/users/show.json".equals(path)) {
            String token = q.get("access_token");
            String uid = q.get("uid");
            if (token == null || token.isEmpty() || uid == null || uid.isEmpty() || "null".equals(uid)) {
                return new BackendServer.Reply(200, new JSONObject().put("error", "invalid_access_token").put("error_code", 21332));
            }
            return new BackendServer.Reply(200, new JSONObject().put("id", uid).put("idstr", uid).put("screen_name", "Weibo " + uid));
        }
        return new BackendServer.Reply(200, new JSONObject().put("error", "unknown call " + path).put("error_code", 10001));
    }

    /** oauth/access_token (code -> token) and me; errors as {"error":{"message","code"}}. */
    BackendServer.Reply facebook(String path, Map<String, String> q) throws Exception {
        if ("oauth/access_token".equals(path)) {
            String code = q.get("code");
            // Only the code's form is checked; the code and client secret are not verified as
            // Facebook does, so any well-formed code gives a token.
            if (code == null || !code.matches("[A-Za-z0-9-]+") || q.get("client_id") == null || q.get("client_secret") == null) {
                return new BackendServer.Reply(400, new JSONObject().put("error",
                        new JSONObject().put("message", "Invalid verification code format.").put("code", 100)));
            }
            String id = String.valueOf(Math.abs((long) (q.get("client_id") + code).hashCode()));
            return new BackendServer.Reply(200, new JSONObject().put("access_token", issue("fb", id))
                    .put("token_type", "bearer").put("expires_in", 5183944));
        }
        if ("me".equals(path)) {
            String id = owner("fb", q.get("access_token"));
            if (id == null) {
                return new BackendServer.Reply(400, new JSONObject().put("error",
                        new JSONObject().put("message", "Invalid OAuth access token.").put("code", 190)));
            }
            return new BackendServer.Reply(200, new JSONObject().put("id", id).put("name", "Facebook " + id));
        }
        return new BackendServer.Reply(400, new JSONObject().put("error",
                new JSONObject().put("message", "Unknown path " + path).put("code", 803)));
    }
}
