package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's object storage, serving on 127.0.0.1: PUT /key stores the body under
 * the key, GET /key serves it back (404 when there is none).
 */
public final class StorageServer {
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final HttpServer server;

    public StorageServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * @return the base URL, ending in '/'
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring(1);
        if ("PUT".equals(exchange.getRequestMethod())) {
            try (InputStream in = exchange.getRequestBody()) {
                objects.put(key, in.readAllBytes());
            }
            exchange.sendResponseHeaders(200, -1);
        } else if ("GET".equals(exchange.getRequestMethod()) && objects.containsKey(key)) {
            byte[] body = objects.get(key);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }
}
