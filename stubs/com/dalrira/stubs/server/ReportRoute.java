/*
 * Stand-in (not part of the product): the report server of the news SDK's report SDK.
 * POST /report with the form body p=sdk&content=<record>: the record is decoded (Base64 URL-safe
 * alphabet, no padding, of the zlib-deflated UTF-8 JSON, as CodecUtil encodes it) and kept in memory,
 * where received() gives it back. GET /report/<app key>.html?m2=..: the control config of that app
 * key from stubs/data/report/<app key>.json, 404 when there is none.
 */
package com.dalrira.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ReportRoute {

    private final List<String> received = new ArrayList<>();

    /** The JSON of each record received, oldest first. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    void post(HttpExchange exchange) throws IOException {
        String content = StubServer.params(StubServer.body(exchange)).get("content");
        if (!"POST".equals(exchange.getRequestMethod()) || content == null) {
            StubServer.send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        String record;
        try {
            record = decode(content);
        } catch (DataFormatException | IllegalArgumentException e) {
            StubServer.send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        synchronized (this) {
            received.add(record);
        }
        StubServer.send(exchange, 200, "text/plain", new byte[0]);
    }

    void control(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/report/".length()).replace(".html", "");
        File file = new File(StubServer.DATA, "report/" + name + ".json");
        if (name.contains("/") || !file.isFile()) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        StubServer.sendJson(exchange, new String(StubServer.data("report/" + name + ".json"), "UTF-8"));
    }

    static String decode(String content) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(Base64.getUrlDecoder().decode(content));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!inflater.finished()) {
            int n = inflater.inflate(buf);
            if (n == 0 && inflater.needsInput()) {
                throw new DataFormatException("truncated");
            }
            out.write(buf, 0, n);
        }
        inflater.end();
        return out.toString(java.nio.charset.StandardCharsets.UTF_8);
    }
}
