/*
 * OkHttp interceptor that logs each request's method and URL, passes it on, then logs the status,
 * the final URL and up to 64 KiB of the body.
 */
package unnamed;

import com.lanvitor.android.sdk.prome.utils.PromeLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs the upgrade requests and their answers (debug configuration only).
 */
public class DebugInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        PromeLog.i("--> " + request.method() + " " + request.url());
        Response response = chain.proceed(request);
        // response.request() can differ from the sent request after redirects. peekBody copies at
        // most 64 KiB and leaves the full body readable for the caller.
        PromeLog.i("<-- " + response.code() + " " + response.request().url() + " "
                + response.peekBody(64 * 1024).string());
        return response;
    }
}
