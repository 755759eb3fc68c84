// Stand-in for the operator's HTTP endpoints (SOAP endpoints, pages, files) and the other HTTP
// servers the app reaches: one server on this machine, routes by path prefix.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

final class Http {

    interface Route {
        void handle(HttpExchange exchange, DataStore data) throws Exception;
    }

    /** Path prefix -> route; the longest matching prefix answers. */
    static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();

    static void start(DataStore data) throws IOException {
        int port = Integer.getInteger("stubs.http.port", 18080);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String best = null;
            for (String prefix : ROUTES.keySet()) {
                if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
            }
            try {
                if (best == null) {
                    send(exchange, 404, "text/plain", "not found");
                } else {
                    ROUTES.get(best).handle(exchange, data);
                }
                Backend.log("http " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + exchange.getResponseCode());
            } catch (Exception e) {
                Backend.log("http " + path + " failed: " + e);
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Backend.log("http on port " + port);
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }
}
