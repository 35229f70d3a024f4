package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the upgrade server, serving on 127.0.0.1. It keeps the version offered per app
 * code (strategy, version, description, MD5 and the APK) and answers from it:
 * GET /app/piebridge/version?appCode=&version= gives {"success":true,"data":{...}} (strategy 0
 * when nothing newer is offered); GET /apk/{appCode}.apk serves the APK with its length and
 * byte ranges; GET /changelog/{appCode} shows the offered version's description.
 */
public final class UpgradeServer {
    public static final class Offer {
        public int strategy;
        public String version;
        public String description;
        public String md5;
        public transient byte[] apk;
    }

    public final Map<String, Offer> offers = new ConcurrentHashMap<>();
    /** each version check, as "appCode version" */
    public final java.util.List<String> checks = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** the Range header of each APK request ("" when none) */
    public final java.util.List<String> downloadRanges = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** when above 0, the next APK download is cut after this many bytes */
    public volatile int interruptNextDownloadAfter;
    /** when set, APKs are answered chunked, without a length */
    public volatile boolean chunked;
    private final HttpServer server;

    public UpgradeServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/piebridge/version", this::version);
        server.createContext("/apk/", this::apk);
        server.createContext("/changelog/", this::changelog);
        server.start();
    }

    /** The base URL the app's Prome.config.setServerHost takes (no trailing '/'). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Offers a version; a null md5 is computed from the APK.
     */
    public Offer offer(String appCode, int strategy, String version, String description, byte[] apk, String md5) {
        Offer offer = new Offer();
        offer.strategy = strategy;
        offer.version = version;
        offer.description = description;
        offer.apk = apk;
        offer.md5 = md5 != null ? md5 : md5(apk);
        offers.put(appCode, offer);
        return offer;
    }

    private void version(HttpExchange exchange) throws IOException {
        Map<String, String> query = RelayServer.parse(exchange.getRequestURI().getRawQuery());
        checks.add(query.get("appCode") + " " + query.get("version"));
        Offer offer = offers.get(query.getOrDefault("appCode", ""));
        Map<String, Object> data = new HashMap<>();
        if (offer == null || offer.version.equals(query.get("version"))) {
            data.put("strategy", 0);
        } else {
            data.put("strategy", offer.strategy);
            data.put("version", offer.version);
            data.put("description", offer.description);
            data.put("md5", offer.md5);
            data.put("url", url() + "/apk/" + query.get("appCode") + ".apk");
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("success", true);
        answer.put("data", data);
        send(exchange, 200, "application/json; charset=utf-8", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void apk(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/apk/".length());
        Offer offer = offers.get(name.replaceFirst("\\.apk$", ""));
        if (offer == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        downloadRanges.add(range == null ? "" : range);
        if (range != null && range.startsWith("bytes=")) {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
        }
        int length = offer.apk.length - from;
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(range != null ? 206 : 200, chunked ? 0 : length);
        int cut = interruptNextDownloadAfter;
        interruptNextDownloadAfter = 0;
        // A cut answer ends short of its length: closing it throws, and the server then drops the
        // connection.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(offer.apk, from, cut > 0 ? Math.min(cut, length) : length);
        }
    }

    private void changelog(HttpExchange exchange) throws IOException {
        Offer offer = offers.get(exchange.getRequestURI().getPath().substring("/changelog/".length()));
        String body = offer == null ? "<html><body>暂无更新记录</body></html>"
                : "<html><body><h3>" + offer.version + "</h3><p>" + offer.description + "</p></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
