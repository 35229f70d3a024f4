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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend (the relay, and the proxy's paths), serving on 127.0.0.1. Every
 * answer is the envelope {success, code, msg, traceId, data}. It keeps its own state: the SMS code
 * sent to each phone, accounts and their tokens; a call other than sending a code or logging in
 * must carry a live token as relay_token, else it answers NOT_LOGIN. Taobao's side: each Taobao
 * uid's prevues and every live's status; Kuaishou's side: the Kuaishou accounts under each phone,
 * which one each app account is logged in as, and the lives it started, whose long connection is
 * the KwaiSocketServer. The proxy's paths (captcha, mobile checker, password login) need no token.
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

    /** a Taobao live prevue; the relay hands it out as PrevueInfo */
    public static final class Prevue {
        public final String liveId;
        public final String title;
        public final long prevueBegainTime;

        public Prevue(String liveId, String title, long prevueBegainTime) {
            this.liveId = liveId;
            this.title = title;
            this.prevueBegainTime = prevueBegainTime;
        }
    }

    /** a Kuaishou account, with its last audited cover and title */
    public static final class KwaiUser {
        public final String userId;
        public final String userName;
        public final String headUrl;
        /** whether the account may go live ("available") */
        public boolean liveAvailable = true;
        public String auditedCoverId;
        public String coverUrl;
        public String lastTitle;
        /** the SHA-512 hex of its password, for the proxy's password login */
        public String passwordHash;

        public KwaiUser(String userId, String userName, String headUrl) {
            this.userId = userId;
            this.userName = userName;
            this.headUrl = headUrl;
        }
    }

    public static final String NOT_LOGIN = "NOT_LOGIN";
    public static final String NO_PERMISSION = "NO_PERMISSION";
    public static final String NOT_LOGIN_KWAI = "NOT_LOGIN_KWAI";
    public static final int STATUS_LIVING = 0;
    public static final int STATUS_FINISH = 1;
    public static final int STATUS_PAUSE = 3;
    public static final int STATUS_NOT_START = 4;

    /** the last code sent to each phone */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** phones whose accounts are beta accounts (accountType 0) */
    public final Set<String> betaPhones = ConcurrentHashMap.newKeySet();
    /** each Taobao uid's (unb) prevues */
    public final Map<String, List<Prevue>> taobaoPrevues = new ConcurrentHashMap<>();
    /** every live's status, by live id: 4 not started, 3 paused, 0 living, 1 finished */
    public final Map<String, Integer> liveStatuses = new ConcurrentHashMap<>();
    /** the Kuaishou accounts registered under each phone */
    public final Map<String, List<KwaiUser>> kwaiAccounts = new ConcurrentHashMap<>();
    /** the last Kuaishou code sent to each phone */
    public final Map<String, String> kwaiSmsCodes = new ConcurrentHashMap<>();
    /** the Kuaishou account each app account (by uid) is logged in as */
    public final Map<String, KwaiUser> kwaiLogins = new ConcurrentHashMap<>();
    /** phones whose Kuaishou login needs the captcha first */
    public final Set<String> captchaPhones = ConcurrentHashMap.newKeySet();
    /** each live's status checks (liveStreamId, count) */
    public final List<String> liveChecks = new CopyOnWriteArrayList<>();
    private final Map<String, String> kwaiVerifiedPhones = new ConcurrentHashMap<>();
    private final Map<String, String> captchaTokens = new ConcurrentHashMap<>();
    private final KwaiSocketServer kwaiSocket;
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Set<String> openPaths = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger nextUid = new AtomicInteger(10001);
    private final Gson gson = new Gson();
    private final HttpServer server;

    public RelayServer(int port, KwaiSocketServer kwaiSocket) throws IOException {
        this.kwaiSocket = kwaiSocket;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        server.start();
        open("api/verifyCode/send.json", this::sendVerifyCode);
        open("api/account/login.json", this::login);
        handle("api/account/exit.json", this::logout);
        handle("api/tobao/broadcast/notice/list.json", this::prevueList);
        handle("api/tobao/inputStreamUrl/get.json", request -> "rtmp://127.0.0.1/live/" + ownLive(request) + "?uid=" + request.param("uid"));
        handle("api/tobao/broadcast/start.json", request -> setStatus(ownLive(request), STATUS_LIVING));
        handle("api/tobao/broadcast/end.json", request -> setStatus(ownLive(request), STATUS_FINISH));
        handle("api/tobao/liveStatus/get.json", request -> status(request.param("liveId")));
        handle("api/broadcast/liveStatus/get.json", request -> status(request.param("liveId")));
        handle("api/tobao/liveUrl/get.json", this::liveUrl);
        handle("api/tobao/password/analyze.json", request -> Map.of("liveId", pastedLive(request)));
        handle("api/kwai/login/verifyCode/get.json", request -> sendCode(request, kwaiSmsCodes));
        handle("api/kwai/login/verifyCode/check.json", this::kwaiCheckCode);
        handle("api/kwai/login/selectAccount.json", this::kwaiSelectAccount);
        handle("api/kwai/broadcast/authStatus/get.json", request -> kwaiUser(request).liveAvailable ? "available" : "unavailable");
        handle("api/kwai/broadcast/authInfo/get.json", this::kwaiAuthInfo);
        handle("api/kwai/beforeDetail/get.json", this::kwaiLastLive);
        handle("api/kwai/broadcast/start.json", this::kwaiStart);
        handle("api/kwai/liveStatus/check.json", this::kwaiCheckLive);
        handle("api/broadcast/stop.json", this::stopLive);
        open("api/kuaishou/user/captcha_iv2e2", this::captcha);
        open("api/kuaishou/user/mobile_checker", this::mobileChecker);
        open("api/kuaishou/user/login_by_pw", this::loginByPassword);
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
        return sendCode(request, smsCodes);
    }

    /** a new code for the request's telephone, kept in codes */
    private Object sendCode(Request request, Map<String, String> codes) throws Failure {
        String phone = request.param("telephone");
        if (phone == null || !phone.matches("1\\d{10}")) {
            throw new Failure("PARAM_ERROR", "手机号格式不正确");
        }
        codes.put(phone, String.format("%06d", random.nextInt(1000000)));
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

    /** the Taobao uid of a request whose cookie is there, else NO_PERMISSION */
    private static String taobaoUid(Request request) throws Failure {
        String cookie = request.param("cookie");
        String uid = request.param("uid");
        if (cookie == null || cookie.isEmpty() || uid == null || uid.isEmpty()) {
            throw new Failure(NO_PERMISSION, "淘宝登录已失效，请重新登录");
        }
        return uid;
    }

    private Object prevueList(Request request) throws Failure {
        List<Prevue> open = new ArrayList<>();
        for (Prevue prevue : taobaoPrevues.getOrDefault(taobaoUid(request), List.of())) {
            if (!Integer.valueOf(STATUS_FINISH).equals(liveStatuses.get(prevue.liveId))) {
                open.add(prevue);
            }
        }
        return open;
    }

    /** the liveId of the request, which must be one of the Taobao uid's prevues */
    private String ownLive(Request request) throws Failure {
        String liveId = request.param("liveId");
        for (Prevue prevue : taobaoPrevues.getOrDefault(taobaoUid(request), List.of())) {
            if (prevue.liveId.equals(liveId)) {
                return liveId;
            }
        }
        throw new Failure("LIVE_NOT_FOUND", "直播不存在");
    }

    private Object setStatus(String liveId, int status) throws Failure {
        if (status(liveId) == STATUS_FINISH) {
            throw new Failure("LIVE_FINISHED", "该直播已结束");
        }
        liveStatuses.put(liveId, status);
        return null;
    }

    private int status(String liveId) throws Failure {
        Integer status = liveId == null ? null : liveStatuses.get(liveId);
        if (status == null) {
            throw new Failure("LIVE_NOT_FOUND", "直播不存在");
        }
        return status;
    }

    /** the live named by a pasted link or text: its id= or liveId= parameter */
    private String pastedLive(Request request) throws Failure {
        String content = request.param("content");
        Matcher matcher = Pattern.compile("[?&](?:id|liveId)=([\\w-]+)").matcher(content == null ? "" : content);
        if (!matcher.find()) {
            throw new Failure("PARAM_ERROR", "未识别到直播链接");
        }
        status(matcher.group(1));
        return matcher.group(1);
    }

    private Object liveUrl(Request request) throws Failure {
        String liveId = pastedLive(request);
        List<Map<String, Object>> list = new ArrayList<>();
        String[][] definitions = {{"hd", "高清", "2"}, {"sd", "标清", "1"}};
        for (String[] definition : definitions) {
            Map<String, Object> url = new LinkedHashMap<>();
            String stream = "127.0.0.1/live/" + liveId + "_" + definition[0];
            url.put("definition", definition[0]);
            url.put("name", definition[1]);
            url.put("codeLevel", definition[2]);
            url.put("rtmpUrl", "rtmp://" + stream);
            url.put("flvUrl", "http://" + stream + ".flv");
            url.put("hlsUrl", "http://" + stream + ".m3u8");
            list.add(url);
        }
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("liveId", liveId);
        detail.put("list", list);
        detail.put("status", status(liveId));
        return detail;
    }

    private Object kwaiCheckCode(Request request) throws Failure {
        String phone = request.param("telephone");
        String code = request.param("verifyCode");
        if (phone == null || code == null || !code.equals(kwaiSmsCodes.get(phone))) {
            throw new Failure("VERIFY_CODE_ERROR", "验证码错误");
        }
        kwaiSmsCodes.remove(phone);
        List<KwaiUser> users = kwaiAccounts.getOrDefault(phone, List.of());
        if (users.isEmpty()) {
            throw new Failure("KWAI_ACCOUNT_NONE", "该手机号未注册快手账号");
        }
        if (users.size() > 1) {
            kwaiVerifiedPhones.put(request.account.uid, phone);
            return loginInfo(null, users);
        }
        kwaiLogins.put(request.account.uid, users.get(0));
        return loginInfo(users.get(0), users);
    }

    private Object kwaiSelectAccount(Request request) throws Failure {
        String phone = request.param("telephone");
        if (phone == null || !phone.equals(kwaiVerifiedPhones.get(request.account.uid))) {
            throw new Failure("VERIFY_CODE_ERROR", "请先验证手机号");
        }
        for (KwaiUser user : kwaiAccounts.getOrDefault(phone, List.of())) {
            if (user.userId.equals(request.param("userId"))) {
                kwaiVerifiedPhones.remove(request.account.uid);
                kwaiLogins.put(request.account.uid, user);
                return loginInfo(user, List.of(user));
            }
        }
        throw new Failure("KWAI_ACCOUNT_NONE", "快手账号不存在");
    }

    /** a beta account logs in as the Kuaishou account under its own phone */
    private Object kwaiAuthInfo(Request request) throws Failure {
        if (request.account.accountType != 0) {
            throw new Failure("NOT_BETA", "非内测账号");
        }
        List<KwaiUser> users = kwaiAccounts.getOrDefault(request.account.phone, List.of());
        if (users.isEmpty()) {
            throw new Failure("KWAI_ACCOUNT_NONE", "未绑定快手账号");
        }
        kwaiLogins.put(request.account.uid, users.get(0));
        return loginInfo(users.get(0), List.of(users.get(0)));
    }

    private Map<String, Object> loginInfo(KwaiUser user, List<KwaiUser> users) {
        List<Map<String, String>> list = new ArrayList<>();
        for (KwaiUser each : users) {
            list.add(Map.of("userId", each.userId, "userName", each.userName, "headUrl", each.headUrl));
        }
        Map<String, Object> info = new LinkedHashMap<>();
        if (user != null) {
            info.put("userId", user.userId);
            info.put("did", "ANDROID_" + Long.toHexString(random.nextLong() & Long.MAX_VALUE));
            info.put("token", UUID.randomUUID().toString());
            info.put("tokenSalt", Long.toHexString(random.nextLong()));
            info.put("apiSt", UUID.randomUUID().toString().replace("-", ""));
        }
        info.put("kwaiAccountVOList", list);
        return info;
    }

    private KwaiUser kwaiUser(Request request) throws Failure {
        KwaiUser user = kwaiLogins.get(request.account.uid);
        if (user == null) {
            throw new Failure(NOT_LOGIN_KWAI, "请先登录快手账号");
        }
        return user;
    }

    private Object kwaiLastLive(Request request) throws Failure {
        KwaiUser user = kwaiUser(request);
        Map<String, Object> last = new LinkedHashMap<>();
        last.put("auditedCoverId", user.auditedCoverId);
        last.put("imgUrl", user.coverUrl);
        last.put("title", user.lastTitle);
        return last;
    }

    private Object kwaiStart(Request request) throws Failure {
        KwaiUser user = kwaiUser(request);
        String caption = request.param("caption");
        if (caption == null || caption.isEmpty()) {
            throw new Failure("PARAM_ERROR", "请设置直播间标题");
        }
        if (user.auditedCoverId == null || !user.auditedCoverId.equals(request.param("auditedCoverId"))) {
            throw new Failure("COVER_NOT_AUDITED", "封面未通过审核");
        }
        if (!user.liveAvailable) {
            throw new Failure("NO_LIVE_AUTH", "未开通快手直播");
        }
        user.lastTitle = caption;
        String liveStreamId = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        liveStatuses.put(liveStreamId, STATUS_LIVING);
        Map<String, Object> push = new LinkedHashMap<>();
        push.put("liveStreamId", liveStreamId);
        push.put("pushRtmpUrl", "rtmp://127.0.0.1/live/" + liveStreamId);
        push.put("socketHostPorts", List.of(kwaiSocket.hostPort()));
        push.put("userId", user.userId);
        return push;
    }

    private Object kwaiCheckLive(Request request) throws Failure {
        kwaiUser(request);
        String liveStreamId = request.param("liveStreamId");
        liveChecks.add(liveStreamId + " " + request.param("count"));
        return status(liveStreamId) == STATUS_FINISH ? "finished" : "living";
    }

    private Object stopLive(Request request) throws Failure {
        String liveId = request.param("liveId");
        if ("taobao".equals(request.param("plate"))) {
            ownLive(request);
        } else {
            kwaiUser(request);
        }
        setStatus(liveId, STATUS_FINISH);
        kwaiSocket.stopLive(liveId);
        return null;
    }

    private Object captcha(Request request) throws Failure {
        String did = request.param("did");
        if (did == null || did.isEmpty()) {
            throw new Failure("PARAM_ERROR", "缺少设备号");
        }
        Map<String, String> captcha = new LinkedHashMap<>();
        captcha.put("e2", Long.toHexString(random.nextLong() & Long.MAX_VALUE));
        captcha.put("iv2", Long.toHexString(random.nextLong() & Long.MAX_VALUE));
        captchaTokens.put(did, captcha.get("e2"));
        return captcha;
    }

    /** 705 while the phone needs a captcha and the request carries none for its device */
    private int captchaResult(Request request) {
        String token = request.param("captchaToken");
        boolean solved = token != null && token.equals(captchaTokens.get(request.param("did")));
        return captchaPhones.contains(request.param("mobile")) && !solved ? 705 : 1;
    }

    private Object mobileChecker(Request request) {
        KwaiUser user = passwordUser(request.param("mobile"));
        Map<String, Object> check = new LinkedHashMap<>();
        check.put("result", captchaResult(request));
        check.put("canLogin", !kwaiAccounts.getOrDefault(request.param("mobile"), List.of()).isEmpty());
        check.put("loginType", user != null ? 50 : 0);
        return check;
    }

    private KwaiUser passwordUser(String mobile) {
        for (KwaiUser user : kwaiAccounts.getOrDefault(mobile, List.of())) {
            if (user.passwordHash != null) {
                return user;
            }
        }
        return null;
    }

    private Object loginByPassword(Request request) {
        Map<String, Object> login = new LinkedHashMap<>();
        KwaiUser user = passwordUser(request.param("mobile"));
        int result = captchaResult(request);
        if (result != 1) {
            login.put("error_msg", "请完成验证");
        } else if (user == null || !user.passwordHash.equals(request.param("password"))) {
            result = 100110031;
            login.put("error_msg", "手机号或密码错误");
        } else {
            login.put("kuaishou.api_st", UUID.randomUUID().toString().replace("-", ""));
            login.put("kuaishou.api_client_salt", Long.toHexString(random.nextLong()));
            login.put("token", UUID.randomUUID().toString());
            login.put("token_client_salt", Long.toHexString(random.nextLong()));
            login.put("user", Map.of("userId", user.userId, "userName", user.userName, "headUrl", user.headUrl));
        }
        login.put("result", result);
        return login;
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
