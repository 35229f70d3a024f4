/*
 * Logs each HTTP exchange in OkHttp's interceptor chain: the request line, optionally its headers
 * and text body, then the response line with elapsed time, its headers and a peeked body. Level
 * and skipped headers are volatile fields replaced as a whole, so any thread can change them while
 * requests run.
 */
package retrofit2.ext;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

/**
 * Logs requests and responses to logcat (tag "OkHttp") at the chosen level, leaving out the
 * skipped headers.
 */
public final class HttpLoggingInterceptor implements Interceptor {
    public static final String TAG = "OkHttp";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Response bodies are logged only up to this many bytes, 1 MiB.
     */
    private static final long MAX_BODY = 1024 * 1024;

    public enum Level {
        /** No logs. */
        NONE,
        /** Request and response lines. */
        BASIC,
        /** Request and response lines and their headers. */
        HEADERS,
        /** Request and response lines, headers and text bodies. */
        BODY
    }

    private volatile Level level = Level.NONE;
    private volatile List<String> skippedHeaders = new ArrayList<>();

    public HttpLoggingInterceptor setLevel(Level level) {
        this.level = level;
        return this;
    }

    public HttpLoggingInterceptor setSkippedHeaders(List<String> skippedHeaders) {
        // Copied so later changes to the caller's list don't affect logging; a null list throws
        // NullPointerException here.
        this.skippedHeaders = new ArrayList<>(skippedHeaders);
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Read once into a local so a concurrent setLevel can't change the level halfway through
        // one exchange.
        Level level = this.level;
        Request request = chain.request();
        // NONE passes the request on without logging or timing it.
        if (level == Level.NONE) {
            return chain.proceed(request);
        }
        boolean logHeaders = level == Level.HEADERS || level == Level.BODY;
        boolean logBody = level == Level.BODY;

        log("--> " + request.method() + ' ' + request.url());
        if (logHeaders) {
            logHeaders(request.headers());
        }
        RequestBody requestBody = request.body();
        // Text bodies are read by writing them into a buffer, so the body is written once here and
        // again when the request is sent.
        if (logBody && requestBody != null && isText(requestBody.contentType())) {
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            log(buffer.readString(charset(requestBody.contentType())));
        }
        log("--> END " + request.method());

        // Timing covers only proceed, so it counts later interceptors and the network but not the
        // request logging above.
        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            // The failure is logged and the same IOException is rethrown, so callers see the error
            // they would get without this interceptor.
            log("<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        log("<-- " + response.code() + ' ' + response.message() + ' ' + response.request().url() + " (" + tookMs + "ms)");
        if (logHeaders) {
            logHeaders(response.headers());
        }
        ResponseBody responseBody = response.body();
        if (logBody && responseBody != null && isText(responseBody.contentType())) {
            // peekBody copies up to MAX_BODY bytes without consuming the body, so the caller can
            // still read the full response; a longer body is logged truncated.
            log(response.peekBody(MAX_BODY).string());
        }
        log("<-- END HTTP");
        return response;
    }

    private void logHeaders(Headers headers) {
        for (int i = 0, count = headers.size(); i < count; i++) {
            String name = headers.name(i);
            if (!isSkipped(name)) {
                log(name + ": " + headers.value(i));
            }
        }
    }

    /**
     * Names compare case-insensitively, so Authorization in the list also hides authorization.
     * Skipping applies only to header lines, not to bodies.
     */
    private boolean isSkipped(String name) {
        for (String skipped : skippedHeaders) {
            if (skipped.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isText(MediaType type) {
        return type == null || "text".equals(type.type()) || type.subtype().contains("json")
                || type.subtype().contains("xml") || type.subtype().contains("x-www-form-urlencoded");
    }

    /**
     * Falls back to UTF-8 when there is no type or the type names no charset.
     */
    private static Charset charset(MediaType type) {
        return type == null ? UTF8 : type.charset(UTF8);
    }

    private static void log(String message) {
        Log.d(TAG, message);
    }
}
