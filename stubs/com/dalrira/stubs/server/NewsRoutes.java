/*
 * Stand-in (not part of the product) for the news SDK's content and ad servers, all on one server
 * (the setting debug.qiku.news.url) on the paths of the sources' own hosts, answering from
 * stubs/data/news/ and from the request:
 * - celltick  GET  /mediaApi/v1.0/content?limit&offset               -> {"content":[..]}, empty past the end
 * - mobitech  GET  /v1.1/<key>/document/get?limit&user_id            -> {"documents":[..]}, the next items for that
 *             user each call, none past the end
 * - pangolin  POST /access_token/register/device/v1/                 -> a new token; POST /data/stream/v3/ with it
 *             -> {"ret":0,"data":[..]}: the next 6 items of that token and an ad; their behotTime, the time they are
 *             handed out, lies after min_behot_time (a refresh) or before max_behot_time (loading more);
 *             unknown token ret 1
 * - 360       GET  /v2/access_token -> a new token; GET /v2/list?access_token&n -> {"errno":0,"data":{"list":[..]}},
 *             the next n items of that token, errno 1218 when none are left, unknown token errno 50012
 * - dftoutiao GET  /newskey/code -> {"code":..}: a new key, UTF-8 bytes XOR-ed with the salt of ads.json (the one
 *             the app is given, toutiao2.ToutiaoConfig.keySalt), in Base64;
 *             POST /newsapi/newspool with key, pgnum, newsnum, startkey, newkey -> {"stat":1,"data":[..]}, unknown
 *             key stat 0 and no data; a session holds the positions [newkey, endkey) of the articles taken as a
 *             ring: loading more (pgnum > 0) gives the items after startkey (the endkey it got), a refresh
 *             (pgnum < 0) those before newkey; a session never holds more items than there are articles
 * - ads       POST /advapi/dsp/list, /advapi/union/cache, GET /advapi/union/overtime (ads.json)
 * - reports   /news/track, /srv/c/ and /advapi/union/overtime answer {"status":1,"code":0}
 * hits() lists every request received (path, query and form body).
 * - files     /news/img/<name>, /news/app.apk, /news/article/<id> (a page with the article's title)
 * "{base}" in the data files becomes this server's address.
 */
package com.dalrira.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NewsRoutes {
    private final List<String> hits = new ArrayList<>();
    /** Issued tokens and keys with the number of items already given to each. */
    private final Map<String, Integer> tokens = new HashMap<>();
    /** Mobitech users with the number of items already given to each. */
    private final Map<String, Integer> mobitechUsers = new HashMap<>();

    /** Each request received as "path?query body", oldest first. */
    public synchronized List<String> hits() {
        return new ArrayList<>(hits);
    }

    /** Forgets the issued tokens and keys, as a server does when they expire. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = StubServer.params(exchange.getRequestURI().getRawQuery());
        String request = path + "?" + exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = StubServer.body(exchange);
            params.putAll(StubServer.params(body));
            request += " " + body;
        }
        synchronized (this) {
            hits.add(request);
        }
        JsonArray articles = data("news/articles.json", exchange).getAsJsonArray();
        JsonObject ads = data("news/ads.json", exchange).getAsJsonObject();
        JsonObject reply = new JsonObject();
        JsonArray items = new JsonArray();
        if (path.startsWith("/news/img/") || path.equals("/news/app.apk")) {
            String name = path.substring("/news/".length());
            StubServer.send(exchange, 200, name.endsWith(".apk") ? "application/vnd.android.package-archive"
                    : "image/png", StubServer.data("news/" + name.replace("..", "")));
            return;
        } else if (path.startsWith("/news/article/")) {
            String id = path.substring("/news/article/".length());
            String title = "Stand-in page " + id;
            for (JsonElement a : articles) {
                if (id.equals(a.getAsJsonObject().get("id").getAsString())) {
                    title = a.getAsJsonObject().get("title").getAsString();
                }
            }
            StubServer.send(exchange, 200, "text/html; charset=utf-8",
                    ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>")
                            .getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.startsWith("/news/track") || path.startsWith("/srv/c/") || path.equals("/advapi/union/overtime")) {
            reply.addProperty("status", 1);
            reply.addProperty("code", 0);
        } else if (path.equals("/mediaApi/v1.0/content")) {
            int offset = Integer.parseInt(params.get("offset"));
            for (int i = offset; i < Math.min(articles.size(), offset + Integer.parseInt(params.get("limit"))); i++) {
                JsonObject a = articles.get(i).getAsJsonObject();
                JsonObject item = article(a, "title", "summary", "url");
                JsonObject thumb = image(a, "url", "width", "height", 600, 320);
                thumb.add("credits", a.get("source"));
                JsonObject images = new JsonObject();
                images.add("mainImageThumbnail", thumb);
                item.add("images", images);
                items.add(item);
            }
            reply.add("content", items);
        } else if (path.endsWith("/document/get")) {
            int start;
            synchronized (this) {
                start = mobitechUsers.getOrDefault(params.get("user_id"), 0);
                mobitechUsers.put(params.get("user_id"), start + Integer.parseInt(params.get("limit")));
            }
            for (int i = start; i < Math.min(articles.size(), start + Integer.parseInt(params.get("limit"))); i++) {
                JsonObject a = articles.get(i).getAsJsonObject();
                JsonObject item = article(a, "title", "description", "clickUrl");
                item.add("author", a.get("source"));
                JsonObject thumb = image(a, "url", "width", "height", 480, 320);
                thumb.addProperty("width", "480");
                thumb.addProperty("height", "320");
                item.add("thumbnails", array(thumb));
                item.addProperty("visibleUrl", base(exchange) + "/news/track?ev=mobitech_visible&id=" + a.get("id"));
                items.add(item);
            }
            reply.add("documents", items);
        } else if (path.equals("/access_token/register/device/v1/") || path.equals("/v2/access_token")) {
            boolean pangolin = path.startsWith("/access_token");
            JsonObject token = new JsonObject();
            token.addProperty("accessToken", issue());
            token.addProperty(pangolin ? "expiresIn" : "expires", 7200);
            reply.addProperty(pangolin ? "ret" : "errno", 0);
            reply.add("data", token);
        } else if (path.equals("/data/stream/v3/")) {
            int from = given(params.get("access_token"), 6);
            if (from < 0) {
                reply.addProperty("ret", 1);
                reply.addProperty("msg", "access_token invalid");
            } else {
                // behot times count down from just after min_behot_time (a refresh) or before max_behot_time (a load)
                long last = params.containsKey("max_behot_time") ? Long.parseLong(params.get("max_behot_time"))
                        : Long.parseLong(params.getOrDefault("min_behot_time", "0")) + 7;
                for (int i = from; i < Math.min(articles.size(), from + 6); i++) {
                    JsonObject e = articles.get(i).getAsJsonObject();
                    last--;
                    JsonObject item = article(e, "title", "abstract", "articleUrl");
                    item.add("source", e.get("source"));
                    item.addProperty("behotTime", last);
                    item.addProperty("publishTime", e.get("time").getAsLong() * 1000);
                    item.add("coverImageList", array(image(e, "url", "width", "height", 228, 152)));
                    items.add(item);
                }
                if (items.size() > 0) {
                    JsonObject ad = article(articles.get(0).getAsJsonObject(), "title", "abstract", "articleUrl");
                    ad.addProperty("isAd", true);
                    ad.addProperty("behotTime", last);
                    ad.add("coverImageList", new JsonArray());
                    ad.add("showUrl", array(base(exchange) + "/news/track?ev=pangolin_show"));
                    ad.add("clickUrl", array(base(exchange) + "/news/track?ev=pangolin_click"));
                    items.add(ad);
                }
                reply.addProperty("ret", 0);
                reply.addProperty("reqId", UUID.randomUUID().toString());
                reply.add("data", items);
            }
        } else if (path.equals("/v2/list")) {
            String token = params.get("access_token");
            int from = given(token, Integer.parseInt(params.get("n")));
            if (from < 0) {
                reply.addProperty("errno", 50012);
            } else if (from >= articles.size()) {
                reply.addProperty("errno", 1218);
            } else {
                for (int i = from; i < Math.min(articles.size(), from + Integer.parseInt(params.get("n"))); i++) {
                    JsonObject a = articles.get(i).getAsJsonObject();
                    JsonObject item = article(a, "t", "summary", "u");
                    item.add("f", a.get("source"));
                    item.addProperty("i", a.get("image").getAsString());
                    item.addProperty("style", 1);
                    item.addProperty("p", a.get("time").getAsString());
                    items.add(item);
                }
                JsonObject data = new JsonObject();
                data.add("list", items);
                reply.addProperty("errno", 0);
                reply.addProperty("sid", UUID.randomUUID().toString());
                reply.add("data", data);
            }
        } else if (path.equals("/newskey/code")) {
            byte[] key = issue().getBytes(StandardCharsets.UTF_8);
            byte[] salt = ads.get("salt").getAsString().getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < key.length; i++) {
                key[i] ^= salt[i % salt.length];
            }
            reply.addProperty("code", Base64.getEncoder().encodeToString(key));
        } else if (path.equals("/newsapi/newspool")) {
            int end = position(params.get("startkey"));
            int top = position(params.get("newkey"));
            int count = Math.min(Integer.parseInt(params.get("newsnum")), articles.size() - (end - top));
            boolean refresh = params.get("pgnum").startsWith("-");
            int from = refresh ? top - count : end;
            if (given(params.get("key"), 0) < 0) {
                reply.addProperty("stat", 0);
            } else {
                for (int i = from; i < from + count; i++) {
                    JsonObject a = articles.get(Math.floorMod(i, articles.size())).getAsJsonObject();
                    JsonObject item = article(a, "topic", "summary", "url");
                    item.add("source", a.get("source"));
                    item.add("date", a.get("time"));
                    JsonObject image = image(a, "src", "width", "height", 228, 152);
                    item.add("miniimg", array(image));
                    items.add(item);
                }
                reply.addProperty("stat", 1);
                reply.addProperty("endkey", refresh ? end : end + count);
                reply.addProperty("newkey", refresh ? from : top);
            }
            reply.add("data", items);
        } else if (path.equals("/advapi/dsp/list")) {
            reply.add("data", ads.get("dsp"));
            JsonObject fill = new JsonObject();
            fill.addProperty("adtype", "union");
            reply.add("fillidx", array(fill));
        } else if (path.equals("/advapi/union/cache")) {
            reply.addProperty("status", "1");
            reply.addProperty("cachesize", "1");
            reply.add("data", ads.get("union"));
        } else {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        StubServer.sendJson(exchange, reply.toString());
    }

    private synchronized String issue() {
        String token = UUID.randomUUID().toString();
        tokens.put(token, 0);
        return token;
    }

    /** Counts count more items for the token and returns how many it had, or -1 for an unknown token. */
    private synchronized int given(String token, int count) {
        Integer from = token == null ? null : tokens.get(token);
        if (from == null) {
            return -1;
        }
        tokens.put(token, from + count);
        return from;
    }

    /** A dftoutiao session key: the pool position it holds, 0 before the first answer. */
    private static int position(String key) {
        return key == null || key.isEmpty() ? 0 : Integer.parseInt(key);
    }

    private static JsonObject article(JsonObject a, String title, String summary, String url) {
        JsonObject item = new JsonObject();
        item.add(title, a.get("title"));
        item.add(summary, a.get("summary"));
        item.add(url, a.get("url"));
        return item;
    }

    private static JsonObject image(JsonObject a, String url, String width, String height, int w, int h) {
        JsonObject image = new JsonObject();
        image.add(url, a.get("image"));
        image.addProperty(width, w);
        image.addProperty(height, h);
        return image;
    }

    private static JsonArray array(Object value) {
        JsonArray array = new JsonArray();
        if (value instanceof JsonElement) {
            array.add((JsonElement) value);
        } else {
            array.add((String) value);
        }
        return array;
    }

    private static String base(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private static JsonElement data(String name, HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(StubServer.data(name), StandardCharsets.UTF_8)
                .replace("{base}", base(exchange)));
    }
}
