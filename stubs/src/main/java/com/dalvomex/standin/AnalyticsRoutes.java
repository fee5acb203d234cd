/*
 * Stand-in for the DalvoMex analytics-side calls, part of the stand-in backend (BackendServer): payment records,
 * marketing campaigns, marketing logs and the campaigns' creative content. It is not the real server.
 */
package com.dalvomex.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * POST payments stores each record of the JSON array (table "_Payment", by uuid). GET campaigns answers the
 * campaigns the server holds (table "_Campaign") as a JSON array; POST campaigns/logs stores one marketing log
 * record (table "_MarketingLog"). GET creatives/NAME (no SDK headers, as the SDK fetches it) answers a ZIP built
 * from the table "_Creative" entry NAME, whose keys are file names and values their text.
 * The analytics and game batches go to ana/at, which BackendServer itself stores.
 */
public class AnalyticsRoutes {

    public static void install(final BackendServer server) {
        server.route("payments", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body,
                                              HttpExchange exchange) throws Exception {
                if (!(body instanceof JSONArray)) return BackendServer.error(400, 107, "A JSON array is expected.");
                JSONArray records = (JSONArray) body;
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    server.table("_Payment").put(record.optString("uuid"), record);
                }
                return new BackendServer.Reply(200, new JSONObject());
            }
        });
        server.route("campaigns", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body,
                                              HttpExchange exchange) throws Exception {
                if (!"GET".equals(method)) return BackendServer.error(405, 107, "GET only.");
                JSONArray list = new JSONArray();
                for (JSONObject campaign : new ArrayList<>(server.table("_Campaign").values())) list.put(campaign);
                return new BackendServer.Reply(200, list);
            }
        });
        server.route("campaigns/logs", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body,
                                              HttpExchange exchange) throws Exception {
                if (!(body instanceof JSONObject) || !((JSONObject) body).has("campaignId")) {
                    return BackendServer.error(400, 107, "A marketing log needs a campaignId.");
                }
                JSONObject log = (JSONObject) body;
                server.table("_MarketingLog").put(log.optString("uuid"), log);
                return new BackendServer.Reply(200, new JSONObject());
            }
        });
        server.route("creatives", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body,
                                              HttpExchange exchange) throws Exception {
                JSONObject files = server.table("_Creative").get(BackendServer.rest(path, "creatives"));
                if (files == null) return BackendServer.error(404, 101, "No such creative.");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ZipOutputStream zip = new ZipOutputStream(bytes);
                for (Iterator<String> names = files.keys(); names.hasNext(); ) {
                    String name = names.next();
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(files.getString(name).getBytes("UTF-8"));
                    zip.closeEntry();
                }
                zip.close();
                byte[] data = bytes.toByteArray();
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                exchange.sendResponseHeaders(200, data.length);
                OutputStream out = exchange.getResponseBody();
                out.write(data);
                out.close();
                return null;
            }
        });
        server.unsigned("creatives");
    }
}
