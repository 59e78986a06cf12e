/*
 * Stand-in server (not part of the product): answers on loopback for the outside servers that the app and the
 * news SDK call (config center, report, news sources, ads, upgrade) from the data files in stubs/data and from the
 * request, and answers NTP requests with this machine's clock. Tests start it in-process; the start runs it too.
 * Settings, not new defaults, point the code at it.
 */
package com.dalrira.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class StubServer {
    /** Where the data files are: stubs/data under the project folder. */
    public static final File DATA = new File(System.getProperty("stubs.data", "stubs/data"));

    private final HttpServer http;
    private final DatagramSocket ntp;
    /** The report server's records, for the tests to read. */
    public final ReportRoute reports = new ReportRoute();
    /** The news sources' and news ads' servers, with the reports they received. */
    public final NewsRoutes news = new NewsRoutes();
    /** The lock-screen news server, with the show and click reports it received. */
    public final ToutiaoRoute toutiao = new ToutiaoRoute();
    private static StubServer shared;

    private StubServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        // one line a route: path prefix -> handler
        route("/api/list/", new ConfigCenterRoute());
        route("/api/combo", new ComboRoute());
        route("/upgrade/", ComboRoute::file);
        route("/screen_lock/realtime_screen_lock", toutiao::news);
        route("/screen_lock/report", toutiao::report);
        route("/report", reports::post);
        route("/report/", reports::control);
        route("/news/", news::handle);
        route("/mediaApi/", news::handle);
        route("/v1.1/", news::handle);
        route("/access_token", news::handle);
        route("/data/stream/", news::handle);
        route("/v2/", news::handle);
        route("/srv/c/", news::handle);
        route("/newskey/", news::handle);
        route("/newsapi/", news::handle);
        route("/advapi/", news::handle);
        ntp = new DatagramSocket(new InetSocketAddress(loopback, 0));
        Thread ntpThread = new Thread(this::serveNtp, "stub-ntp");
        ntpThread.setDaemon(true);
        ntpThread.start();
        http.start();
    }

    /** Starts the server on free loopback ports. */
    public static StubServer start() throws IOException {
        return new StubServer();
    }

    /**
     * One server for the whole process, started on first use: the app's singletons keep the
     * address they read first.
     */
    public static synchronized StubServer shared() throws IOException {
        if (shared == null) {
            shared = start();
        }
        return shared;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int ntpPort() {
        return ntp.getLocalPort();
    }

    private void route(String path, HttpHandler handler) {
        http.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** Answers SNTP (RFC 4330) requests with this machine's clock. */
    private void serveNtp() {
        byte[] buf = new byte[48];
        while (!ntp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                ntp.receive(packet);
                byte[] reply = new byte[48];
                reply[0] = 0x24; // LI 0, version 4, mode 4 (server)
                reply[1] = 1; // stratum
                System.arraycopy(buf, 40, reply, 24, 8); // originate = the client's transmit time
                long now = System.currentTimeMillis();
                writeNtpTime(reply, 16, now);
                writeNtpTime(reply, 32, now);
                writeNtpTime(reply, 40, now);
                ntp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void writeNtpTime(byte[] b, int offset, long millis) {
        long seconds = millis / 1000 + 2208988800L;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            b[offset + i] = (byte) (seconds >> (24 - 8 * i));
            b[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    // helpers for the routes

    static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** Decodes a query string or a form body. */
    static Map<String, String> params(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static byte[] data(String name) throws IOException {
        return Files.readAllBytes(new File(DATA, name).toPath());
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
