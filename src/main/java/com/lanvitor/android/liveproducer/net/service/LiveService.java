/*
 * Wraps network calls as static methods that each call the caller's onBeforeRequest, pick a lazily
 * built Retrofit API interface and enqueue the call through wrapCallback. CommonAPI, KwaiLiveAPI,
 * TaoLiveAPI and UserAPI share a relay Retrofit, while KuaiShouInnerAPI uses a proxy Retrofit;
 * both Retrofits share one OkHttpClient whose interceptor adds the stored app token and version
 * headers to each request. wrapCallback turns Retrofit's outcome into one onSuccess or onError
 * call, posted through App.getHandler(), with the ERROR_CODE_* values telling which kind of
 * failure happened. Several methods read session cookies or the user's phone from StorageHelper at
 * call time instead of caching them here.
 */
package com.lanvitor.android.liveproducer.net.service;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.lanvitor.android.liveproducer.App;
import com.lanvitor.android.liveproducer.BuildConfig;
import com.lanvitor.android.liveproducer.common.Constants;
import com.lanvitor.android.liveproducer.model.KsCaptchaInfo;
import com.lanvitor.android.liveproducer.model.KsCheckInfo;
import com.lanvitor.android.liveproducer.model.KsLoginInfo;
import com.lanvitor.android.liveproducer.model.Platform;
import com.lanvitor.android.liveproducer.net.api.CommonAPI;
import com.lanvitor.android.liveproducer.net.api.KuaiShouInnerAPI;
import com.lanvitor.android.liveproducer.net.api.KwaiLiveAPI;
import com.lanvitor.android.liveproducer.net.api.TaoLiveAPI;
import com.lanvitor.android.liveproducer.net.api.UserAPI;
import com.lanvitor.android.liveproducer.net.model.AppLoginInfo;
import com.lanvitor.android.liveproducer.net.model.BaseResponse;
import com.lanvitor.android.liveproducer.net.model.KwaiLastLive;
import com.lanvitor.android.liveproducer.net.model.KwaiLoginInfo;
import com.lanvitor.android.liveproducer.net.model.KwaiPushInfo;
import com.lanvitor.android.liveproducer.net.model.LiveDetailInfo;
import com.lanvitor.android.liveproducer.net.model.PrevueInfo;
import com.lanvitor.android.liveproducer.utils.ImageUtil;
import com.lanvitor.android.liveproducer.utils.StorageHelper;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.GlobalExtPool;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * All members are static, so the built client, Retrofits and API instances live in these fields
 * and are reused by every caller once created.
 */
public class LiveService {

    /**
     * Device identifier sent as the first argument of each KuaiShouInnerAPI call in this class:
     * captchaIv2E2, mobileChecker and loginByPassword.
     */
    public static final String KS_DID = "ANDROID_1038034435135225";
    /**
     * Single client shared by both Retrofit instances; built once by getHttpClient and reused
     * afterwards.
     */
    public static OkHttpClient httpClient;
    public static TaoLiveAPI liveApi;
    public static KwaiLiveAPI kwaiApi;
    public static CommonAPI commonApi;
    public static UserAPI userApi;
    /**
     * Built once by getRelayRetrofit; backs every API getter except getKuaiShouAPI.
     */
    public static Retrofit relayRetrofit;
    /**
     * Built once by getProxyRetrofit; used only for KuaiShouInnerAPI.
     */
    public static Retrofit proxyRetrofit;
    public static KuaiShouInnerAPI kuaiShouApi;
    /**
     * Codes passed to ResponseCallback.onError by wrapCallback: EXCEPTION when the call fails
     * outright, RESPONSE for a missing or non-2xx HTTP response, and BIZERROR for a missing body
     * or an unrecognized business code. The last three map the server codes NO_PERMISSION,
     * NOT_LOGIN_KWAI and NOT_LOGIN.
     */
    public static final int ERROR_CODE_EXCEPTION = 10000;
    public static final int ERROR_CODE_RESPONSE = 10001;
    public static final int ERROR_CODE_BIZERROR = 10002;
    public static final int ERROR_CODE_TAOBAO_TOKEN = 10003;
    public static final int ERROR_CODE_KWAI_NOT_LOGIN = 10004;
    public static final int ERROR_CODE_APP_NOT_LOGIN = 10005;

    public static void checkLiveStatus(String liveStreamId, String retryCount, final ResponseCallback<String> callback) {
        // onBeforeRequest runs synchronously on the caller's thread before the call is queued,
        // while the result arrives later through the handler; every request method here keeps this
        // order.
        callback.onBeforeRequest();
        getKwaiAPI().checkLiveStatus(liveStreamId, retryCount).enqueue(wrapCallback(callback));
    }

    public static void getCaptchaInfo(final ResponseCallback<KsCaptchaInfo> callback) {
        callback.onBeforeRequest();
        getKuaiShouAPI().captchaIv2E2(KS_DID).enqueue(wrapCallback(callback));
    }

    /**
     * Created on first use from the relay Retrofit and then reused; the other get*API methods
     * follow the same pattern.
     */
    public static CommonAPI getCommonAPI() {
        if (commonApi == null) {
            commonApi = getRelayRetrofit().create(CommonAPI.class);
        }
        return commonApi;
    }

    public static KuaiShouInnerAPI getKuaiShouAPI() {
        if (kuaiShouApi == null) {
            // Unlike the other API getters, this one builds from the proxy Retrofit, so its base
            // URL comes from proxy.host.
            kuaiShouApi = getProxyRetrofit().create(KuaiShouInnerAPI.class);
        }
        return kuaiShouApi;
    }

    public static KwaiLiveAPI getKwaiAPI() {
        if (kwaiApi == null) {
            kwaiApi = getRelayRetrofit().create(KwaiLiveAPI.class);
        }
        return kwaiApi;
    }

    public static TaoLiveAPI getLiveAPI() {
        if (liveApi == null) {
            liveApi = getRelayRetrofit().create(TaoLiveAPI.class);
        }
        return liveApi;
    }

    public static UserAPI getUserAPI() {
        if (userApi == null) {
            userApi = getRelayRetrofit().create(UserAPI.class);
        }
        return userApi;
    }

    public static void kwaiGetAuthInfo(final ResponseCallback<KwaiLoginInfo> callback) {
        callback.onBeforeRequest();
        getKwaiAPI().getAuthInfo().enqueue(wrapCallback(callback));
    }

    public static void kwaiGetAuthStatus(final ResponseCallback<String> callback) {
        callback.onBeforeRequest();
        getKwaiAPI().getAuthStatus().enqueue(wrapCallback(callback));
    }

    public static void kwaiGetLastLive(final ResponseCallback<KwaiLastLive> callback) {
        callback.onBeforeRequest();
        getKwaiAPI().getLastAuditedCover().enqueue(wrapCallback(callback));
    }

    public static void kwaiSendVerifyCode(String phoneNumber, final ResponseCallback<Object> callback) {
        callback.onBeforeRequest();
        getKwaiAPI().kwaiSendVerifyCode(phoneNumber).enqueue(wrapCallback(callback));
    }

    public static void kwaiStartPush(String title, String coverUrl, String coverPath, final ResponseCallback<KwaiPushInfo> callback) {
        callback.onBeforeRequest();
        // TextUtils.isEmpty treats null and an empty string alike, so either sends the cover by
        // URL through startPush(title, coverUrl). Otherwise coverUrl is ignored and the local file
        // is uploaded.
        if (TextUtils.isEmpty(coverPath)) {
            getKwaiAPI().startPush(title, coverUrl).enqueue(wrapCallback(callback));
        } else {
            // The image is re-encoded by ImageUtil before upload, so the bytes sent are not the
            // raw file; the file's own name is kept for the multipart part named "file".
            byte[] imageBytes = ImageUtil.compressPicBySampleSize(coverPath, 1024);
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), imageBytes);
            MultipartBody.Part part = MultipartBody.Part.createFormData("file", new File(coverPath).getName(), requestBody);
            // The title goes as a text/plain part beside the image, because this startPush
            // overload takes RequestBody parts instead of plain strings.
            RequestBody body = RequestBody.create(MediaType.parse("text/plain"), title);
            getKwaiAPI().startPush(body, part).enqueue(wrapCallback(callback));
        }
    }

    public static void kwaiVerifyCode(String phoneNumber, String code, final ResponseCallback<KwaiLoginInfo> callback) {
        callback.onBeforeRequest();
        getKwaiAPI().kwaiVerifyCode(phoneNumber, code).enqueue(wrapCallback(callback));
    }

    public static void liveStatus(Platform platform, String liveId, final ResponseCallback<Integer> callback) {
        callback.onBeforeRequest();
        getCommonAPI().liveStatus(platform.code, liveId).enqueue(wrapCallback(callback));
    }

    public static void liveStop(Platform platform, String liveId, final ResponseCallback<Object> callback) {
        callback.onBeforeRequest();
        // Both session values stay null for every platform except TAOBAO, so liveStop sends null
        // cookie arguments for the others.
        String sessionUnb = null, sessionCookie = null;
        if (platform == Platform.TAOBAO) {
            Map<String, String> taoBaoCookie = StorageHelper.getInstance().getTaoBaoCookie();
            sessionCookie = taoBaoCookie.get(Constants.COOKIE_NAME_COOKIE2);
            sessionUnb = taoBaoCookie.get(Constants.COOKIE_NAME_UNB);
        }
        getCommonAPI().liveStop(sessionCookie, sessionUnb, platform.code, liveId).enqueue(wrapCallback(callback));
    }

    public static void loginByPassword(String mobile, String password, final ResponseCallback<KsLoginInfo> callback) {
        // Delegates with an empty sliding token, the same value the four-argument form substitutes
        // for null.
        loginByPassword(mobile, password, "", callback);
    }

    public static void loginByPassword(String mobile, String password, String slidingToken, final ResponseCallback<KsLoginInfo> callback) {
        // The password is turned into 128 lowercase hex characters by sha512Hex before
        // onBeforeRequest runs, so only the digest is passed to loginByPassword.
        String passwordKey = sha512Hex(password);
        callback.onBeforeRequest();
        // A null token is replaced by an empty string so the API always receives a non-null value.
        if (slidingToken == null) {
            slidingToken = "";
        }
        getKuaiShouAPI().loginByPassword(KS_DID, mobile, passwordKey, slidingToken, "http://172.17.50.237:8888").enqueue(wrapCallback(callback));
    }

    public static void mobileChecker(String mobile, final ResponseCallback<KsCheckInfo> callback) {
        mobileChecker(mobile, "", callback);
    }

    public static void mobileChecker(String mobile, String slidingToken, final ResponseCallback<KsCheckInfo> callback) {
        callback.onBeforeRequest();
        // Same null-to-empty handling as loginByPassword, so both overloads send an empty token
        // when none is given.
        if (slidingToken == null) {
            slidingToken = "";
        }
        getKuaiShouAPI().mobileChecker(KS_DID, mobile, slidingToken, "http://172.17.50.237:8888").enqueue(wrapCallback(callback));
    }

    public static void selectAccount(String userId, String telephone, final ResponseCallback<KwaiLoginInfo> callback) {
        callback.onBeforeRequest();
        getKwaiAPI().selectAccount(userId, telephone).enqueue(wrapCallback(callback));
    }

    public static void sendVerifyCode(String mobile, final ResponseCallback<Object> callback) {
        callback.onBeforeRequest();
        getUserAPI().sendVerifyCode(mobile).enqueue(wrapCallback(callback));
    }

    public static void taobaoEndLive(String destroyToken, final ResponseCallback<Object> callback) {
        callback.onBeforeRequest();
        Map<String, String> taoBaoCookie = StorageHelper.getInstance().getTaoBaoCookie();
        // Reads the cookie2 and unb cookies from the stored map. A missing key gives null for that
        // value.
        getLiveAPI().taobaoEndLive(taoBaoCookie.get(Constants.COOKIE_NAME_COOKIE2), taoBaoCookie.get(Constants.COOKIE_NAME_UNB), destroyToken).enqueue(wrapCallback(callback));
    }

    public static void taobaoGetInputStreamUrl(String protocol, final ResponseCallback<String> callback) {
        callback.onBeforeRequest();
        // The cookie pair is read from StorageHelper on every call instead of being cached here,
        // so the currently stored values are the ones sent.
        Map<String, String> taoBaoCookie = StorageHelper.getInstance().getTaoBaoCookie();
        getLiveAPI().taobaoGetInputStreamUrl(taoBaoCookie.get(Constants.COOKIE_NAME_COOKIE2), taoBaoCookie.get(Constants.COOKIE_NAME_UNB), protocol).enqueue(wrapCallback(callback));
    }

    public static void taobaoGetLiveStatus(String liveId, final ResponseCallback<Integer> callback) {
        callback.onBeforeRequest();
        // Unlike the cookie-reading taobao* calls, this one and taobaoLiveUrlParse send no session
        // cookies.
        getLiveAPI().taobaoGetLiveStatus(liveId).enqueue(wrapCallback(callback));
    }

    public static void taobaoGetPrevueList(final ResponseCallback<List<PrevueInfo>> callback) {
        callback.onBeforeRequest();
        Map<String, String> taoBaoCookie = StorageHelper.getInstance().getTaoBaoCookie();
        getLiveAPI().taobaoGetPrevueList(taoBaoCookie.get(Constants.COOKIE_NAME_COOKIE2), taoBaoCookie.get(Constants.COOKIE_NAME_UNB)).enqueue(wrapCallback(callback));
    }

    public static void taobaoLiveUrlParse(String url, final ResponseCallback<LiveDetailInfo> callback) {
        callback.onBeforeRequest();
        getLiveAPI().taobaoLiveUrlParse(url).enqueue(wrapCallback(callback));
    }

    public static void taobaoStartLive(String streamToken, final ResponseCallback<Object> callback) {
        callback.onBeforeRequest();
        Map<String, String> taoBaoCookie = StorageHelper.getInstance().getTaoBaoCookie();
        getLiveAPI().taobaoStartLive(taoBaoCookie.get(Constants.COOKIE_NAME_COOKIE2), taoBaoCookie.get(Constants.COOKIE_NAME_UNB), streamToken).enqueue(wrapCallback(callback));
    }

    public static void userLogin(String mobile, String code, final ResponseCallback<AppLoginInfo> callback) {
        callback.onBeforeRequest();
        getUserAPI().userLogin(mobile, code).enqueue(wrapCallback(callback));
    }

    public static void userLogout(final ResponseCallback<Object> callback) {
        callback.onBeforeRequest();
        // The phone number is read from StorageHelper at call time, so the value stored at that
        // moment is the one sent.
        String userMobile = StorageHelper.getInstance().getUserPhone();
        getUserAPI().userLogout(userMobile).enqueue(wrapCallback(callback));
    }

    public static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            // The builder passes through GlobalExtPool.applyTo first, then gets the header
            // interceptor and 30-second write, connect and read timeouts.
            httpClient = GlobalExtPool.applyTo(new OkHttpClient.Builder())
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            // Headers are added per request, so getAppToken is read on every call
                            // and a token saved after the client was built is still sent;
                            // addHeader appends rather than replacing a header of the same name.
                            Request request = chain.request().newBuilder().addHeader("relay_token", StorageHelper.getInstance().getAppToken())
                                    .addHeader("version", BuildConfig.VERSION_NAME)
                                    .addHeader("versionCode", String.valueOf(BuildConfig.VERSION_CODE))
                                    .build();
                            return chain.proceed(request);
                        }
                    })
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    public static Retrofit getRelayRetrofit() {
        if (relayRetrofit == null) {
            // The live.host system property, when set, overrides BuildConfig.LIVE_HOST; it is read
            // only on the first build, so later changes are ignored. Retrofit rejects a base URL
            // that does not end in a slash.
            relayRetrofit = new Retrofit.Builder().client(getHttpClient())
                    .baseUrl(System.getProperty("live.host", BuildConfig.LIVE_HOST))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return relayRetrofit;
    }

    public static Retrofit getProxyRetrofit() {
        if (proxyRetrofit == null) {
            // Same setup as the relay Retrofit but keyed by proxy.host, with a built-in default
            // when that property is absent.
            proxyRetrofit = new Retrofit.Builder().client(getHttpClient())
                    .baseUrl(System.getProperty("proxy.host", "https://knives-proxy.example/"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return proxyRetrofit;
    }

    /**
     * Adapts a ResponseCallback to Retrofit's Callback for the BaseResponse envelope. Every
     * outcome is posted through App.getHandler(), so onSuccess and onError run on that handler's
     * thread, not on the thread where Retrofit delivered the result.
     */
    public static <T> Callback<BaseResponse<T>> wrapCallback(final ResponseCallback<T> callback) {
        return new Callback<BaseResponse<T>>() {
            @Override
            public void onFailure(@Nullable Call<BaseResponse<T>> call, @Nullable Throwable t) {
                // Transport failures always map to ERROR_CODE_EXCEPTION with a fixed message,
                // whatever the throwable was.
                App.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(ERROR_CODE_EXCEPTION, "网络请求异常，请稍后重试");
                    }
                });
                // The error is posted before this check, so a null throwable only skips the stack
                // trace printout.
                if (t != null) {
                    t.printStackTrace();
                }
            }

            @Override
            public void onResponse(@Nullable Call<BaseResponse<T>> call, @Nullable retrofit2.Response<BaseResponse<T>> response) {
                // A null response or an HTTP status outside 200-299 goes straight to the RESPONSE
                // branch without reading the body.
                boolean success = response != null && response.isSuccessful();
                if (success) {
                    BaseResponse<T> baseResponse = response.body();
                    // Success needs both a 2xx status and a body whose isSuccess() is true; only
                    // then is data handed to onSuccess.
                    if (baseResponse != null && baseResponse.isSuccess()) {
                        App.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(baseResponse.data);
                            }
                        });
                    } else {
                        App.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                int errorCode;
                                String errorMessage;
                                // A 2xx reply with no body object is reported as BIZERROR with a
                                // fixed message, since there is no code or msg to read.
                                if (null == baseResponse) {
                                    errorMessage = "数据解析失败，请稍后重试";
                                    errorCode = ERROR_CODE_BIZERROR;
                                } else {
                                    // Known server codes pick a dedicated error code, for example
                                    // "NOT_LOGIN_KWAI" gives 10004; any other code, including
                                    // null, falls back to BIZERROR. equals is called on the
                                    // literal, so a null code does not throw.
                                    if ("NO_PERMISSION".equals(baseResponse.code)) {
                                        errorCode = ERROR_CODE_TAOBAO_TOKEN;
                                    } else if ("NOT_LOGIN_KWAI".equals(baseResponse.code)) {
                                        errorCode = ERROR_CODE_KWAI_NOT_LOGIN;
                                    } else if ("NOT_LOGIN".equals(baseResponse.code)) {
                                        errorCode = ERROR_CODE_APP_NOT_LOGIN;
                                    } else {
                                        errorCode = ERROR_CODE_BIZERROR;
                                    }

                                    // Joins the server's msg and traceId, so msg "fail" with
                                    // traceId "abc" gives "fail(abc)"; a null part is printed as
                                    // the text null.
                                    errorMessage = baseResponse.msg + "(" + baseResponse.traceId + ")";
                                }
                                callback.onError(errorCode, errorMessage);
                            }
                        });
                    }
                } else {
                    App.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(ERROR_CODE_RESPONSE, "网络请求失败，请稍后重试");
                        }
                    });
                }
            }
        };
    }

    /**
     * Hex-encodes the digest from MessageDigest's SHA512 algorithm over data's bytes in the
     * platform default charset, returning an empty string if any step throws, including for a null
     * argument.
     */
    public static String sha512Hex(String data) {
        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA512");
            mDigest.update(data.getBytes());
            byte b[] = mDigest.digest();
            StringBuilder sb = new StringBuilder(b.length * 2);
            for (int i = 0; i < b.length; i++) {
                // Adding 0x100 forces three hex digits so substring(1) keeps a zero-padded pair:
                // byte 0x0a becomes 0x10a, "10a", then "0a"; byte -1 masks to 255, becomes 0x1ff,
                // "1ff", then "ff". A 64-byte digest gives 128 characters.
                sb.append(Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (Throwable ex) {
            return "";
        }
    }
}
