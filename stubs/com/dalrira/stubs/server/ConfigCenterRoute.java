/*
 * Stand-in (not part of the product): the config center's list API, GET /api/list/?app=&version=&api=&time=&<filters>&sign=.
 * Rows come from stubs/data/configcenter/<app>/<api>.json:
 * {"time": <table time>, "attribute": [names], "filters": [names of attributes that filter], "data": [[values]]}.
 * A row is served when each of its filter values is "" or equals the request's parameter of that name;
 * a request whose time is not older than the table's gets no rows. An app or api without a table answers
 * {"result":false,"error":1004}. The sign is not checked.
 */
package com.dalrira.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

class ConfigCenterRoute implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.params(exchange.getRequestURI().getRawQuery());
        String name = "configcenter/" + params.get("app") + "/" + params.get("api") + ".json";
        if (name.contains("..") || !new File(StubServer.DATA, name).isFile()) {
            StubServer.sendJson(exchange, "{\"result\":false,\"error\":1004}");
            return;
        }
        JsonObject table = JsonParser.parseString(new String(StubServer.data(name), StandardCharsets.UTF_8))
                .getAsJsonObject();
        JsonArray attributes = table.getAsJsonArray("attribute");
        long time = table.get("time").getAsLong();
        JsonArray rows = new JsonArray();
        if (parseLong(params.get("time")) < time) {
            for (JsonElement row : table.getAsJsonArray("data")) {
                if (matches(row.getAsJsonArray(), attributes, table.getAsJsonArray("filters"), params)) {
                    rows.add(row);
                }
            }
        }
        JsonObject list = new JsonObject();
        list.add("attribute", attributes);
        list.add("data", rows);
        list.addProperty("time", time);
        JsonObject reply = new JsonObject();
        reply.addProperty("result", true);
        reply.addProperty("error", 0);
        reply.add("list", list);
        StubServer.sendJson(exchange, reply.toString());
    }

    private static boolean matches(JsonArray row, JsonArray attributes, JsonArray filters, Map<String, String> params) {
        for (int i = 0; i < attributes.size(); i++) {
            String name = attributes.get(i).getAsString();
            if (filters != null && filters.contains(attributes.get(i))) {
                String value = row.get(i).getAsString();
                if (!value.isEmpty() && !value.equals(params.get(name))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
