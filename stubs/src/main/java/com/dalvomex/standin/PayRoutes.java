/*
 * Stand-in for the DalvoMex payment calls (maxpay), part of the stand-in backend (BackendServer): bills are held in
 * memory and stay unpaid (no payment channel is ever reached). It is not the real server.
 */
package com.dalvomex.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

/**
 * POST maxpay/bill creates a bill and answers with the fields its channel's SDK needs; POST maxpay/records
 * lists the bills of a bill number (and channel, when one is sent). Answers are {"code":0,...} or
 * {"code":n,"err":"..."}, always with HTTP 200.
 */
public class PayRoutes {

    /** The one status a bill here has: nothing is ever paid. */
    static final String UNPAID = "unpaid";

    public static void install(final BackendServer server) {
        server.route("maxpay/bill", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body,
                                              HttpExchange exchange) throws Exception {
                return bill(server, (JSONObject) body);
            }
        });
        server.route("maxpay/records", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body,
                                              HttpExchange exchange) throws Exception {
                return records(server, (JSONObject) body);
            }
        });
    }

    private static BackendServer.Reply bill(BackendServer server, JSONObject body) throws JSONException {
        if (body == null) return failure(1, "A JSON body is required.");
        String channel = body.optString("channel");
        String billNum = body.optString("billNum");
        int totalFee = body.optInt("totalFee");
        if (!"ali_app".equals(channel) && !"wx_app".equals(channel) && !"unipay_app".equals(channel)) {
            return failure(2, "Unknown channel: " + channel);
        }
        if (billNum.isEmpty()) return failure(3, "billNum is required.");
        if (totalFee <= 0) return failure(4, "totalFee must be larger than 0.");
        Map<String, JSONObject> bills = server.table("_Bill");
        synchronized (bills) {
            for (JSONObject one : bills.values()) {
                if (billNum.equals(one.optString("billNum"))) return failure(5, "Bill number already used: " + billNum);
            }
            String id = UUID.randomUUID().toString().replace("-", "");
            JSONObject order = new JSONObject()
                    .put("id", id)
                    .put("billNum", billNum)
                    .put("channel", channel)
                    .put("totalFee", totalFee)
                    .put("money", totalFee / 100.0)
                    .put("currency", "CNY")
                    .put("status", UNPAID)
                    .put("createdTime", System.currentTimeMillis());
            if (body.has("subject")) order.put("subject", body.getString("subject"));
            if (body.has("extras")) order.put("extras", body.getJSONObject("extras"));
            if (body.has("billTimeout")) order.put("billTimeout", body.getInt("billTimeout"));
            bills.put(id, order);

            JSONObject reply = new JSONObject().put("code", 0).put("id", id);
            if ("ali_app".equals(channel)) {
                reply.put("ali_app", "partner=\"" + server.appId + "\"&out_trade_no=\"" + billNum
                        + "\"&subject=\"" + body.optString("subject") + "\"&total_fee=\"" + (totalFee / 100.0) + "\"");
            } else if ("wx_app".equals(channel)) {
                String nonce = UUID.randomUUID().toString().replace("-", "");
                String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                reply.put("appid", "wx" + server.appId).put("partnerid", server.appId).put("prepayid", id)
                        .put("package", "Sign=WXPay").put("noncestr", nonce).put("timestamp", timestamp)
                        .put("sign", BackendServer.md5(id + nonce + timestamp + server.clientKey));
            } else {
                reply.put("tn", String.valueOf(Math.abs(id.hashCode())) + totalFee);
            }
            return new BackendServer.Reply(200, reply);
        }
    }

    private static BackendServer.Reply records(BackendServer server, JSONObject body) throws JSONException {
        if (body == null || body.optString("billNum").isEmpty()) return failure(3, "billNum is required.");
        String channel = body.optString("channel");
        JSONArray results = new JSONArray();
        Map<String, JSONObject> bills = server.table("_Bill");
        synchronized (bills) {
            for (JSONObject one : bills.values()) {
                if (!body.getString("billNum").equals(one.optString("billNum"))) continue;
                if (!channel.isEmpty() && !channel.equals(one.optString("channel"))) continue;
                results.put(new JSONObject(one.toString()));
            }
        }
        return new BackendServer.Reply(200, new JSONObject().put("code", 0).put("results", results));
    }

    private static BackendServer.Reply failure(int code, String err) throws JSONException {
        return new BackendServer.Reply(200, new JSONObject().put("code", code).put("err", err));
    }
}
