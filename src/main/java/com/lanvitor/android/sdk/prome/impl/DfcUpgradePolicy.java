/*
 * Queries an upgrade server over HTTP and reports the result to a CheckListener on the main
 * thread. The constructor builds the request URL once from the configured server type and app
 * identifiers. checkUpgrade adds an optional token header, sends the call asynchronously and turns
 * the JSON reply into UpgradeInfo. Every outcome, including network failure and unexpected
 * replies, is posted through a main-looper Handler, so listener methods never run on OkHttp's
 * threads.
 */
package com.lanvitor.android.sdk.prome.impl;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lanvitor.android.sdk.prome.Prome;
import com.lanvitor.android.sdk.prome.check.CheckListener;
import com.lanvitor.android.sdk.prome.check.CheckPolicy;
import com.lanvitor.android.sdk.prome.model.StandResp;
import com.lanvitor.android.sdk.prome.model.UpgradeInfo;
import com.lanvitor.android.sdk.prome.utils.PlatformUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 从http请求中获取升级信息
 */

public class DfcUpgradePolicy implements CheckPolicy {

    public Handler handler;
    public OkHttpClient httpClient;
    public HttpUrl requestUrl;

    public DfcUpgradePolicy(OkHttpClient httpClient) {
        this.httpClient = httpClient;
        // Bound to the main looper because OkHttp's enqueue callbacks run on its dispatcher
        // threads.
        handler = new Handler(Looper.getMainLooper());
        HashMap<String, String> request = new HashMap<>();
        request.put("platformVersion", String.valueOf(Build.VERSION.SDK_INT));
        request.put("device", Build.MODEL);
        String paramsEncoded = "";
        try {
            // The device params travel as one JSON object, URL-encoded here and then added with
            // addEncodedQueryParameter so they are not encoded twice. If encoding throws, params
            // stays empty.
            paramsEncoded = URLEncoder.encode(new JSONObject(request).toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //can ignore
        }
        // Built once per policy, so config changes made after construction, such as app code or
        // server type, do not reach later checks.
        requestUrl = HttpUrl.parse(getServerUrl())
                .newBuilder()
                .addQueryParameter("appCode", Prome.config.getAppCode())
                .addQueryParameter("subType", Prome.config.getSubType())
                .addQueryParameter("osType","android")
                .addQueryParameter("version", PlatformUtils.getAppVersion())
                .addEncodedQueryParameter("params", paramsEncoded)
                .build();
    }

    public static String getServerUrl() {
        String domain;
        // Server type 1 uses a plain http host, and 2 and 3 share one https host. Type 4 always
        // uses the configured host plus the path. Any other value uses the configured host when it
        // is set and the default https host otherwise.
        int serverI = Prome.config.getServerType();
        switch (serverI) {
            case 1:
                domain = "http://dev-upgrade.example/api/v1/app/piebridge/version";
                break;
            case 2:
            case 3:
                domain = "https://upgrade.example/api/v1/app/piebridge/version";
                break;
            case 4:
                domain = Prome.config.getServerHost() + "/app/piebridge/version";
                break;
            default:
                if (TextUtils.isEmpty(Prome.config.getServerHost())) {
                    domain = "https://upgrade.example/api/v1/app/piebridge/version";
                } else {
                    domain = Prome.config.getServerHost() + "/app/piebridge/version";
                }
                break;
        }

        return domain;
    }

    /**
     * Makes the same host choice as getServerUrl but without the API path, so the two switches
     * must be kept in step.
     */
    public static String getBaseUrl() {
        String domain;
        int serverI = Prome.config.getServerType();
        switch (serverI) {
            case 1:
                domain = "http://dev-upgrade.example";
                break;
            case 2:
            case 3:
                domain = "https://upgrade.example";
                break;
            case 4:
                domain = Prome.config.getServerHost();
                break;
            default:
                if (TextUtils.isEmpty(Prome.config.getServerHost())) {
                    domain = "https://upgrade.example";
                } else {
                    domain = Prome.config.getServerHost();
                }
                break;
        }
        return domain;
    }

    @Override
    public void checkUpgrade(final CheckListener listener) {
        Request.Builder builder = new Request.Builder();
        builder.url(requestUrl);
        // The token header is added only when a getter is configured and returns a non-empty
        // token; otherwise the request is sent without it.
        if (Prome.config.getTokenGetter()!=null){
            String appToken = Prome.config.getTokenGetter().getAppToken();
            if (!TextUtils.isEmpty(appToken)){
                builder.addHeader("token",appToken);
            }
        }

        Request req = builder.build();
        Call call = httpClient.newCall(req);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.checkFailed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a 2xx response with a body is parsed. The body is read fully into a string
                // before closing, since it cannot be read after close.
                if (response.isSuccessful() && response.body() != null) {
                    String resBody = response.body().string();
                    response.close();
                    try {
                        JSONObject jo = new JSONObject(resBody);
                        // The success flag is checked on the raw JSON first, then Gson maps the
                        // whole reply into StandResp, whose data must also be non-null.
                        if (jo.optBoolean("success")){
                            StandResp apiResp = new Gson().fromJson(resBody, StandResp.class);
                            if (apiResp.isSuccess()&&apiResp.getData()!=null){
                                final UpgradeInfo info = DfcUpgradeUtil.map(apiResp.getData());
                                // A nonzero upgrade strategy means an upgrade is available and
                                // zero means none. Either way the return below skips the failure
                                // path.
                                if (info.getUpgradeStrategy() != 0)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.hasUpgrade(info);
                                        }
                                    });
                                else{
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.noUpgrade();
                                        }
                                    });
                                }
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached for a non-2xx response, a missing body, a false success flag, null data
                // or a parse exception, and all of these are reported as checkFailed.
                response.close();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.checkFailed();
                    }
                });
            }
        });
    }
}
