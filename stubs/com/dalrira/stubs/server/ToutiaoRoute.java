/*
 * Stand-in (not part of the product): the lock-screen news server of toutiaonews/TouTiaoNews.
 * POST /screen_lock/realtime_screen_lock with {"Pid","UidType","Uid","Resolution","Reqid"} answers
 * {"a": status, "b": total, "c": [items]} with the items of stubs/data/toutiao/news.json ("{base}" becomes this
 * server's address); a request without Pid, Uid or Reqid gets status 1 and no items.
 * GET /screen_lock/report?event=&id=&duration=&time= (the show and click reports) is kept in reports.
 */
package com.dalrira.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ToutiaoRoute {
    /** The query of each show or click report received. */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

    void news(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject();
        JsonObject reply = new JsonObject();
        if (!request.has("Pid") || !request.has("Uid") || !request.has("Reqid")) {
            reply.addProperty("a", 1);
            reply.addProperty("b", 0);
        } else {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            JsonArray items = JsonParser.parseString(new String(StubServer.data("toutiao/news.json"),
                    StandardCharsets.UTF_8).replace("{base}", base)).getAsJsonArray();
            reply.addProperty("a", 0);
            reply.addProperty("b", items.size());
            reply.add("c", items);
        }
        StubServer.sendJson(exchange, reply.toString());
    }

    void report(HttpExchange exchange) throws IOException {
        reports.add(StubServer.params(exchange.getRequestURI().getRawQuery()));
        StubServer.sendJson(exchange, "{\"a\":0}");
    }
}
