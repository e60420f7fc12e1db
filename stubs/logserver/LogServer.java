/*
 * Stand-in for the log server: a small HTTP server on a loopback port. It takes a POST with a gzip
 * JSON body; for a body with project, logStore and a non-empty contents it stores each content item
 * under its logStore and answers {"code":1000,"msg":"ok"}. Another body gets another code and a
 * msg, another method 405, another path 404. Point the library at it with the system property
 * perf.log.url set to url().
 */
package logserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class LogServer {
    private static final String PATH = "/api/log/zipPut";

    private final HttpServer server;

    /**
     * What each logStore received: its content items, in order.
     */
    public final Map<String, List<JsonObject>> stores = new ConcurrentHashMap<>();

    public LogServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    answer(exchange, 405, "method not allowed");
                } else if (store(exchange)) {
                    answer(exchange, 200, "{\"code\":1000,\"msg\":\"ok\"}");
                } else {
                    answer(exchange, 200, "{\"code\":1001,\"msg\":\"project, logStore and contents are required\"}");
                }
            }
        });
        server.start();
    }

    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private boolean store(HttpExchange exchange) {
        JsonObject body;
        try {
            body = JsonParser.parseReader(new InputStreamReader(
                    new GZIPInputStream(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return false;
        }
        JsonElement contents = body.get("contents");
        if (!body.has("project") || !body.has("logStore") || contents == null || !contents.isJsonArray()
                || ((JsonArray) contents).size() == 0) {
            return false;
        }
        String logStore = body.get("logStore").getAsString();
        stores.putIfAbsent(logStore, new CopyOnWriteArrayList<JsonObject>());
        for (JsonElement item : (JsonArray) contents) {
            stores.get(logStore).add(item.getAsJsonObject());
        }
        return true;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
