/*
 * Stand-in for the app's server (the real one can't be had): a JDK HTTP server on loopback that
 * answers the app's three form-encoded POST calls from its own data, stubs/knots.json, and every
 * image URL in that data with stubs/placeholder.png. Ratings count into its data while it runs.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class KnotServer {

    private final JSONObject mData;
    private final HttpServer mServer;

    /** Starts serving on the given loopback port, 0 for a free one. */
    public KnotServer(int port) throws Exception {
        mData = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/knots.json")), StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "http://localhost:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        try {
            if (path.startsWith("/img/")) {
                body = Files.readAllBytes(Paths.get("stubs/placeholder.png"));
                exchange.getResponseHeaders().set("Content-Type", "image/png");
            } else {
                Object reply = answer(path, form(exchange));
                if (reply == null) {
                    status = 404;
                    reply = new JSONObject().put("error", "not found");
                }
                body = reply.toString().replace("{server}", url()).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
        } catch (Exception e) {
            status = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The JSON answer to a call, or null for an unknown call, knot or page. */
    private Object answer(String path, Map<String, String> form) throws Exception {
        String language = form.get("language");
        switch (path) {
            case "/knots/index": {
                JSONArray knots = (JSONArray) inLanguage(mData.getJSONObject("knots"), language);
                JSONArray result = new JSONArray();
                for (int i = 0; i < knots.length(); i++) {
                    JSONObject knot = knots.getJSONObject(i);
                    // paid=0 is the free app: it gets the knots that are not paid ones.
                    if (!"0".equals(form.get("paid")) || knot.getInt("paid") == 0) {
                        result.put(knot);
                    }
                }
                return result;
            }
            case "/knots/rate": {
                JSONObject knot = knot(Integer.parseInt(form.get("nid")));
                if (knot == null) {
                    return null;
                }
                knot.put("rating", knot.getInt("rating") + Math.round(Float.parseFloat(form.get("rating"))));
                knot.put("votes", knot.getInt("votes") + 1);
                return new JSONObject().put("rating", knot.getInt("rating")).put("votes", knot.getInt("votes"));
            }
            case "/page/get": {
                JSONObject pages = (JSONObject) inLanguage(mData.getJSONObject("pages"), language);
                return pages.optJSONObject(form.get("nid"));
            }
            default:
                return null;
        }
    }

    /** The entry of that language, or the English one for a language without data. */
    private static Object inLanguage(JSONObject byLanguage, String language) throws Exception {
        return byLanguage.has(language) ? byLanguage.get(language) : byLanguage.get("en");
    }

    private JSONObject knot(int id) throws Exception {
        JSONObject byLanguage = mData.getJSONObject("knots");
        for (Iterator<String> languages = byLanguage.keys(); languages.hasNext(); ) {
            JSONArray knots = byLanguage.getJSONArray(languages.next());
            for (int i = 0; i < knots.length(); i++) {
                if (knots.getJSONObject(i).getInt("id") == id) {
                    return knots.getJSONObject(i);
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
