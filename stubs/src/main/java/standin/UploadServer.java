/*
 * Runs an HTTP server on the loopback address whose strategy map, row list and refusal flag are
 * read and set directly by callers while request handlers also touch them, so they are held in
 * concurrent collections and a volatile field. Serving starts in the constructor, url() reports
 * the port actually bound (so port 0 picks a free one), stop() ends serving, and rowsOf filters
 * the decoded rows by plugin code.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the statistics server, serving on 127.0.0.1: GET /strategy?code= answers the
 * strategy kept for that plugin code (404 when there is none); POST /upload keeps each uploaded
 * row, decoded from its CSV fields and values, and answers {"code":0} — or 500 while uploads are
 * refused.
 */
public final class UploadServer {
    /** strategy JSON per plugin code */
    public final Map<String, String> strategies = new ConcurrentHashMap<>();
    /** every accepted row: its plugin code under "code" plus its fields */
    public final List<Map<String, String>> rows = new CopyOnWriteArrayList<>();
    public volatile boolean refuseUploads;
    private final HttpServer server;

    public UploadServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/strategy", this::strategy);
        server.createContext("/upload", this::upload);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public List<Map<String, String>> rowsOf(String code) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> row : rows) {
            if (code.equals(row.get("code"))) result.add(row);
        }
        return result;
    }

    private void strategy(HttpExchange exchange) throws IOException {
        String code = RelayServer.parse(exchange.getRequestURI().getRawQuery()).getOrDefault("code", "");
        String strategy = strategies.get(code);
        answer(exchange, strategy == null ? 404 : 200, strategy);
    }

    private void upload(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (refuseUploads) {
            answer(exchange, 500, "{\"code\":-1}");
            return;
        }
        JsonObject body = JsonParser.parseString(text).getAsJsonObject();
        String code = body.get("code").getAsString();
        JsonArray uploaded = body.getAsJsonArray("rows");
        for (JsonElement element : uploaded) {
            JsonObject row = element.getAsJsonObject();
            List<String> fields = parseCsv(row.get("fields").getAsString());
            List<String> values = parseCsv(row.get("values").getAsString());
            Map<String, String> decoded = new LinkedHashMap<>();
            decoded.put("code", code);
            decoded.put("deviceId", body.get("deviceId").getAsString());
            for (int i = 0; i < fields.size(); i++) {
                decoded.put(fields.get(i), i < values.size() ? values.get(i) : "");
            }
            rows.add(decoded);
        }
        answer(exchange, 200, "{\"code\":0}");
    }

    static List<String> parseCsv(String line) {
        List<String> values = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    current.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    current.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                values.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        values.add(current.toString());
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        UpgradeServer.send(exchange, status, "application/json; charset=utf-8",
                body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
    }
}
