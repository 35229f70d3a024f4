package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's backend (the relay, and the proxy's paths), serving on 127.0.0.1. Every
 * answer is the envelope {success, code, msg, traceId, data}. It keeps its own state: the SMS code
 * sent to each phone, accounts and their tokens; a call other than sending a code or logging in
 * must carry a live token as relay_token, else it answers NOT_LOGIN.
 */
public final class RelayServer {
    public static final class Account {
        public final String phone;
        public final String uid;
        public int accountType = -1;
        public String token;

        Account(String phone, String uid) {
            this.phone = phone;
            this.uid = uid;
        }
    }

    /** one parsed request */
    public static final class Request {
        public final String method;
        public final Map<String, String> query;
        public final Map<String, String> form;
        public final Account account;

        Request(String method, Map<String, String> query, Map<String, String> form, Account account) {
            this.method = method;
            this.query = query;
            this.form = form;
            this.account = account;
        }

        /** a query or form parameter */
        public String param(String name) {
            String value = form.get(name);
            return value != null ? value : query.get(name);
        }
    }

    /** what a path does: returns data, or throws Failure */
    public interface Handler {
        Object handle(Request request) throws Failure;
    }

    public static final class Failure extends Exception {
        public final String code;

        public Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static final String NOT_LOGIN = "NOT_LOGIN";

    /** the last code sent to each phone */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** phones whose accounts are beta accounts (accountType 0) */
    public final Set<String> betaPhones = ConcurrentHashMap.newKeySet();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Set<String> openPaths = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger nextUid = new AtomicInteger(10001);
    private final Gson gson = new Gson();
    private final HttpServer server;

    public RelayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        server.start();
        open("api/verifyCode/send.json", this::sendVerifyCode);
        open("api/account/login.json", this::login);
        handle("api/account/exit.json", this::logout);
    }

    /** the base URL for live.host and proxy.host, ending in '/' */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** a path that needs a logged-in token */
    public void handle(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /** a path open without a token */
    public void open(String path, Handler handler) {
        handlers.put(path, handler);
        openPaths.add(path);
    }

    private Object sendVerifyCode(Request request) throws Failure {
        String phone = request.param("telephone");
        if (phone == null || !phone.matches("1\\d{10}")) {
            throw new Failure("PARAM_ERROR", "手机号格式不正确");
        }
        smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
        return null;
    }

    private Object login(Request request) throws Failure {
        String phone = request.param("telephone");
        String code = request.param("verifyCode");
        if (phone == null || code == null || !code.equals(smsCodes.get(phone))) {
            throw new Failure("VERIFY_CODE_ERROR", "验证码错误");
        }
        smsCodes.remove(phone);
        Account account = accounts.computeIfAbsent(phone, p -> new Account(p, String.valueOf(nextUid.getAndIncrement())));
        account.accountType = betaPhones.contains(phone) ? 0 : -1;
        if (account.token != null) {
            sessions.remove(account.token);
        }
        account.token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(account.token, account);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("uid", account.uid);
        info.put("token", account.token);
        info.put("accountType", account.accountType);
        return info;
    }

    private Object logout(Request request) {
        sessions.remove(request.account.token);
        request.account.token = null;
        return null;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded")
                ? parse(new String(body, StandardCharsets.UTF_8)) : new HashMap<>();
        Account account = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("relay_token")));
        Map<String, Object> answer = new LinkedHashMap<>();
        Handler handler = handlers.get(path);
        int status = 200;
        try {
            if (handler == null) {
                status = 404;
                throw new Failure("NOT_FOUND", "没有这个接口");
            }
            if (account == null && !openPaths.contains(path)) {
                throw new Failure(NOT_LOGIN, "登录已失效，请重新登录");
            }
            Object data = handler.handle(new Request(exchange.getRequestMethod(), query, form, account));
            answer.put("success", true);
            answer.put("code", "SUCCESS");
            answer.put("msg", "");
            answer.put("data", data);
        } catch (Failure failure) {
            answer.put("success", false);
            answer.put("code", failure.code);
            answer.put("msg", failure.getMessage());
        }
        answer.put("traceId", Long.toHexString(random.nextLong() & 0xFFFFFFFFL));
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parse(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }
}
