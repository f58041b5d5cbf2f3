/*
 * Stand-in for the game's own server (catalog, orders, purchase reports, consume, account bind and logout).
 * A small HTTP server on loopback (com.sun.net.httpserver) that answers network.ApiClient's JSON posts from
 * a catalog file it is given. The request paths are hidden strings in the client (all "" in this build), so a
 * request is recognised by the fields of the JSON body it carries. It replies with its own keys only: code, msg,
 * data (orderNo, pid, sid inside data). A purchase report or a consume names a server order (a report through
 * the Play purchase JSON's obfuscatedProfileId, where the order number travels): known order, success; else an error.
 * The ad request (GET /ads?unit=..&count=..) is answered with the catalog's "ads" whose "unit" is one asked for.
 */
package gameserver;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GameServer {
    private static final String TAG = "GameServer";
    private final JSONObject catalog;
    private final Set<Long> productIds = new HashSet<>();
    private final Map<Long, Long> orders = new HashMap<>();
    private final Set<Long> consumed = new HashSet<>();
    private long nextOrderNo = 1000;
    private String boundPrimary = "";
    private String boundSecondary = "";
    private HttpServer server;

    /** The catalog file holds the catalog's data object: arrays of products, each with a numeric "id". */
    public GameServer(File catalogFile) throws Exception {
        catalog = new JSONObject(new String(Files.readAllBytes(catalogFile.toPath()), StandardCharsets.UTF_8));
        Iterator<String> names = catalog.keys();
        while (names.hasNext()) {
            JSONArray list = catalog.optJSONArray(names.next());
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject product = list.optJSONObject(i);
                if (product != null && product.has("id")) {
                    productIds.add(product.optLong("id"));
                }
            }
        }
    }

    /** Starts on a free loopback port and returns the base URL to give the client. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String text = read(exchange.getRequestBody());
        Log.i(TAG, exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + text);
        String reply;
        int status = 200;
        try {
            reply = ("GET".equals(exchange.getRequestMethod()) && "/ads".equals(exchange.getRequestURI().getPath())
                    ? ads(exchange.getRequestURI().getRawQuery()) : answer(new JSONObject(text))).toString();
        } catch (Exception e) {
            status = 400;
            reply = result(1, "bad request: " + e.getMessage(), null).toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(JSONObject req) throws Exception {
        if (req.has("locales")) {
            return result(0, "", catalog);
        }
        if (req.has("productId")) {
            long productId = req.getLong("productId");
            if (!productIds.contains(productId)) {
                return result(1, "unknown product " + productId, null);
            }
            long orderNo = nextOrderNo++;
            orders.put(orderNo, productId);
            return result(0, "", put(new JSONObject(), "orderNo", orderNo));
        }
        if (req.has("payload") || req.has("body")) {
            String purchase = req.has("body") ? req.getJSONObject("body").optString("orderInfo")
                    : req.getJSONObject("payload").optString("data");
            long orderNo = new JSONObject(purchase).optLong("obfuscatedProfileId", -1);
            if (!orders.containsKey(orderNo)) {
                return result(1, "no order " + orderNo, null);
            }
            return result(0, "", null);
        }
        if (req.has("id")) {
            long id = req.getLong("id");
            if (!orders.containsKey(id) || !consumed.add(id)) {
                return result(1, "no open order " + id, null);
            }
            return result(0, "", null);
        }
        if (req.has("deviceToken")) {
            return result(0, "", put(put(new JSONObject(), "pid", boundPrimary), "sid", boundSecondary));
        }
        if (req.has("primaryId") || req.has("secondaryId")) {
            if (req.has("primaryId")) {
                boundPrimary = req.getString("primaryId");
            }
            if (req.has("secondaryId")) {
                boundSecondary = req.getString("secondaryId");
            }
            return result(0, "", null);
        }
        if (req.length() == 0) {
            boundPrimary = "";
            boundSecondary = "";
            return result(0, "", null);
        }
        return result(1, "unknown request", null);
    }

    /** {"ads": [the catalog's ads of the units asked]}. */
    private JSONObject ads(String query) throws Exception {
        Set<String> units = new HashSet<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("unit=")) {
                units.add(URLDecoder.decode(pair.substring(5), "UTF-8"));
            }
        }
        JSONArray held = catalog.optJSONArray("ads");
        JSONArray asked = new JSONArray();
        for (int i = 0; held != null && i < held.length(); i++) {
            if (units.contains(held.getJSONObject(i).optString("unit"))) {
                asked.put(held.getJSONObject(i));
            }
        }
        return put(new JSONObject(), "ads", asked);
    }

    /** {code, msg} on failure; {code, data} on success, data when there is some. */
    private JSONObject result(int code, String message, JSONObject data) {
        JSONObject obj = put(new JSONObject(), "code", code);
        if (code != 0) {
            return put(obj, "msg", message);
        }
        return data == null ? obj : put(obj, "data", data);
    }

    private JSONObject put(JSONObject obj, String key, Object value) {
        try {
            return obj.put(key, value);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
