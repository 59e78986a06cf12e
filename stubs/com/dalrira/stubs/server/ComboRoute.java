/*
 * Stand-in (not part of the product): the app's cloud config, POST /api/combo?_wd=&_rom=&...&sign= with the body
 * {"PowerMaster/3.0.0/<api>": {device info}, ...}. Each api is answered from stubs/data/configcenter/PowerMaster/<api>.json
 * (the tables of ConfigCenterRoute) as {"attribute": [names], "data": [[values]]}, with the rows whose "filters"
 * attributes are "" or equal to that api's device info; an api without a table or without a row for the device
 * gets {"error":"1004"}. "{base}" in a value becomes this server's address. The sign is not checked.
 * GET /upgrade/<name> serves stubs/data/upgrade/<name>, the APK that the upgrade config names.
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

class ComboRoute implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        JsonObject apis = new JsonObject();
        for (String key : request.keySet()) {
            String name = "configcenter/PowerMaster/" + key.substring(key.lastIndexOf('/') + 1) + ".json";
            JsonObject answer = new JsonObject();
            JsonArray rows = new JsonArray();
            if (!name.contains("..") && new File(StubServer.DATA, name).isFile()) {
                JsonObject table = JsonParser.parseString(new String(StubServer.data(name), StandardCharsets.UTF_8)
                        .replace("{base}", base)).getAsJsonObject();
                answer.add("attribute", table.get("attribute"));
                for (JsonElement row : table.getAsJsonArray("data")) {
                    if (matches(row.getAsJsonArray(), table, request.getAsJsonObject(key))) {
                        rows.add(row);
                    }
                }
            }
            if (rows.isEmpty()) {
                answer = new JsonObject();
                answer.addProperty("error", "1004");
            } else {
                answer.add("data", rows);
            }
            apis.add(key, answer);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("result", true);
        reply.add("apis", apis);
        StubServer.sendJson(exchange, reply.toString());
    }

    private static boolean matches(JsonArray row, JsonObject table, JsonObject device) {
        JsonArray attributes = table.getAsJsonArray("attribute");
        JsonArray filters = table.getAsJsonArray("filters");
        for (int i = 0; filters != null && i < attributes.size(); i++) {
            if (filters.contains(attributes.get(i))) {
                String value = row.get(i).getAsString();
                JsonElement wanted = device.get(attributes.get(i).getAsString());
                if (!value.isEmpty() && (wanted == null || !value.equals(wanted.getAsString()))) {
                    return false;
                }
            }
        }
        return true;
    }

    static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        if (name.contains("..") || !new File(StubServer.DATA, name).isFile()) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
        } else {
            StubServer.send(exchange, 200, "application/vnd.android.package-archive", StubServer.data(name));
        }
    }
}
