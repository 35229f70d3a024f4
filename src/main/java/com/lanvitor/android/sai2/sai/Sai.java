/*
 * Adds custom headers to outgoing OkHttp requests and filters TLS server chains for the React
 * Native network layer. The interceptor picks requests by host plus path against a white list,
 * rebuilds them with headers that CustomHeaderOption derives from the sorted query string, and
 * reports the before/after pair to an optional debug listener. The trust manager runs system trust
 * first, then rejects chains whose issuer names a known proxy or capture tool unless a certificate
 * verifies against the CA loaded from a raw resource. The constructor registers both with
 * RnNetworkInitializer when the builder enables them, then loads the CA into mCaCertificate, which
 * the trust checks read at handshake time.
 */
package com.lanvitor.android.sai2.sai;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanvitor.android.sai2.R;
import com.lanvitor.android.sai2.sai.bean.CertificateChecker;
import com.lanvitor.android.sai2.sai.bean.CustomHeaderOption;
import com.lanvitor.android.sai2.utils.DebugSignRequestListener;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.ext.X509TrustManagerBuilder;

import unnamed.RnNetworkInitializer;

public final class Sai {
    /**
     * Each keyword is matched against the lowercased issuer DN, so keywords must be lowercase to
     * ever match; any single hit marks the chain as suspicious.
     */
    public static final List<CertificateChecker> suspiciousToolCheckers = Arrays.asList(new CertificateChecker[]{new CertificateChecker("charles"), new CertificateChecker("fiddler"), new CertificateChecker("anyproxy"), new CertificateChecker("httpcanary"), new CertificateChecker("packet"), new CertificateChecker("capture"), new CertificateChecker("networkdiagnosis")});
    public final CustomHeaderOption customHeaderOption;
    public final DebugSignRequestListener debugListener;
    /**
     * Stays null when the resource cannot be parsed, and then every suspicious chain is rejected
     * because verifyIssuerSignature returns false.
     */
    public X509Certificate mCaCertificate;
    /**
     * Entries are compared with host plus encoded path and no scheme, port or query, e.g.
     * "api.example.com/v1/login"; it is a copy of the builder's list.
     */
    public final List<String> whiteList;

    public static final class Builder {
        public Application application;
        public CustomHeaderOption customHeaderOption;
        public DebugSignRequestListener debugListener;
        public boolean rnInterceptorEnabled = false;
        /**
         * Takes effect only together with rnInterceptorEnabled, since the constructor reads it
         * inside that branch.
         */
        public boolean rnSslCheckEnabled = false;
        public List<String> whiteList;

        public Builder(Application application) {
            this.application = application;
        }

        /**
         * Must be called before build(), because the constructor copies whiteList with new
         * ArrayList, which throws on null.
         */
        public Builder whiteList(List<String> list) {
            if (list != null) {
                this.whiteList = list;
                return this;
            }
            throw new NullPointerException();
        }

        @Deprecated
        public Builder debugCallBack(DebugSignRequestListener debugSignRequestListener) {
            this.debugListener = debugSignRequestListener;
            return this;
        }

        public Builder setCustomHeaderOption(CustomHeaderOption customHeaderOption) {
            this.customHeaderOption = customHeaderOption;
            return this;
        }

        public Builder enableRNInterceptor(boolean enabled) {
            this.rnInterceptorEnabled = enabled;
            return this;
        }

        public Builder enableRNSSlCheck(boolean enabled) {
            this.rnSslCheckEnabled = enabled;
            return this;
        }

        public Sai build() {
            return new Sai(this);
        }
    }

    /* Certificates issued by a known proxy/capture tool are only accepted when signed by the bundled CA. */
    public final void checkCertificates(X509Certificate[] certificates) throws CertificateException {
        // Every certificate is tested against every keyword; a chain with no match passes without
        // any CA check.
        boolean suspicious = false;
        for (X509Certificate certificate : certificates) {
            for (CertificateChecker checker : suspiciousToolCheckers) {
                if (checker.isContainsFlag(certificate)) {
                    suspicious = true;
                }
            }
        }
        // Only a suspicious chain needs the bundled-CA signature; otherwise the system check in
        // the composite trust manager is the only gate.
        if (suspicious && !verifyIssuerSignature(certificates)) {
            throw new CertificateException();
        }
    }

    /* Sorted query string, one "name=value" per value, each parameter block ending with "&". */
    public static String getOptionParams(HttpUrl httpUrl) {
        // Example: "?b=2&a=1&a=&c" sorts names to a, b, c and yields "a=1&a&b=2&c&"; empty or null
        // values drop the "=", and a URL with no query returns "" with no trailing "&".
        Set queryParameterNames = httpUrl.queryParameterNames();
        if (queryParameterNames.size() == 0) {
            return "";
        }
        // TreeSet orders names by String natural order, which is case-sensitive, so "Z" sorts
        // before "a".
        TreeSet treeSet = new TreeSet(queryParameterNames);
        StringBuilder sb = new StringBuilder();
        Iterator it = treeSet.iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            List<String> queryParameterValues = httpUrl.queryParameterValues(name);
            for (int i = 0; i < queryParameterValues.size(); i++) {
                String value = queryParameterValues.get(i);
                sb.append(name);
                if (!TextUtils.isEmpty(value)) {
                    sb.append("=");
                    sb.append(value);
                }
                if (i < queryParameterValues.size() - 1) {
                    sb.append("&");
                }
            }
            sb.append("&");
        }
        return sb.toString();
    }

    /**
     * Only certificates whose issuer DN contains this marker are verified against the bundled CA;
     * a chain with none of them is not signed by it and fails. If mCaCertificate is null, the
     * verify call throws inside the try, so the result is false.
     */
    public final boolean verifyIssuerSignature(X509Certificate[] certificates) {
        boolean verified = false;
        for (X509Certificate x509Certificate : certificates) {
            // A certificate with a matching issuer that fails to verify returns false at once,
            // even if an earlier one verified.
            if (x509Certificate.getIssuerDN().toString().contains("EMAILADDRESS=ca@vendor.example")) {
                try {
                    x509Certificate.verify(this.mCaCertificate.getPublicKey());
                    verified = true;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return verified;
    }

    public final X509Certificate loadCaCertificate(Context context) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(context.getResources().openRawResource(R.raw.scs_ca_pem));
    }

    /**
     * OkHttp's header() replaces any existing header of the same name; with no option object or a
     * null map the result is an unchanged copy of the request.
     */
    public final Request applyCustomHeaders(Request request) {
        String optionParams = getOptionParams(request.url());
        CustomHeaderOption headerOption = this.customHeaderOption;
        Map<String, String> option = headerOption != null ? headerOption.option(optionParams) : null;
        if (option == null) {
            option = new HashMap<>();
        }
        Request.Builder newBuilder = request.newBuilder();
        for (Map.Entry<String, String> entry : option.entrySet()) {
            newBuilder.header((String) entry.getKey(), (String) entry.getValue());
        }
        return newBuilder.build();
    }

    public Sai(Builder builder) {
        this.whiteList = new ArrayList(builder.whiteList);
        this.debugListener = builder.debugListener;
        this.customHeaderOption = builder.customHeaderOption;
        Application application = builder.application;
        // RN registration happens before the CA is loaded; the trust manager reads mCaCertificate
        // per call, so it sees the loaded value once the constructor returns.
        if (builder.rnInterceptorEnabled) {
            RnNetworkInitializer.NetworkConfig networkConfig = new RnNetworkInitializer.NetworkConfig();
            networkConfig.setInterceptor(generateSaiHttpInterceptor());
            if (builder.rnSslCheckEnabled) {
                networkConfig.setSslSocketFactory(generateFilteredSSLSocketFactory());
                networkConfig.setTrustManager(generateSaiTrustManager());
            }
            RnNetworkInitializer.init(application, networkConfig);
        }
        // A parse failure is swallowed, leaving mCaCertificate null rather than failing
        // construction.
        try {
            this.mCaCertificate = loadCaCertificate(builder.application);
        } catch (CertificateException e) {
        }
    }

    public SSLSocketFactory generateFilteredSSLSocketFactory() {
        return X509TrustManagerBuilder.createSSLSocketFactory(generateSaiTrustManager());
    }

    public Interceptor generateSaiHttpInterceptor() {
        return new Interceptor() {
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl url = request.url();
                // This string is the key looked up in whiteList and the only detail logged on
                // failure.
                String hostAndPath = url.host() + url.encodedPath();
                Request signedRequest = null;
                // An empty white list means every request gets the custom headers.
                if (Sai.this.whiteList.isEmpty()) {
                    signedRequest = Sai.this.applyCustomHeaders(request);
                } else if (Sai.this.whiteList.contains(hostAndPath)) {
                    signedRequest = Sai.this.applyCustomHeaders(request);
                }
                // The listener sees a null signed request when the URL did not match and no
                // headers were added.
                if (Sai.this.debugListener != null) {
                    Sai.this.debugListener.onSignedCallBack(request, signedRequest);
                }
                if (signedRequest != null) {
                    // A failure on the signed request is logged with its host and path, then
                    // rethrown unchanged; unmatched requests are passed on without logging.
                    try {
                        return chain.proceed(signedRequest);
                    } catch (Exception e) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("");
                        sb.append(hostAndPath);
                        Log.d("SAI-SSL", sb.toString());
                        throw e;
                    }
                } else {
                    return chain.proceed(request);
                }
            }
        };
    }

    public X509TrustManager generateSaiTrustManager() {
        final X509TrustManager ourTrustManager = new X509TrustManager() {
            public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
                Sai.this.checkCertificates(certificates);
            }

            // Accepts every client chain; the composite below still runs the system check first.
            public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
            }

            public X509Certificate[] getAcceptedIssuers() {
                // Advertises only the bundled CA, but the composite exposes the system issuers
                // instead.
                if (Sai.this.mCaCertificate != null) {
                    return new X509Certificate[]{Sai.this.mCaCertificate};
                }
                return new X509Certificate[0];
            }
        };
        // Trust manager built from the platform's trusted roots.
        final X509TrustManager build = new X509TrustManagerBuilder().trustWhatSystemTrust().build();
        // System trust is checked first, then the proxy-tool check.
        return new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
                build.checkClientTrusted(certificates, authType);
                ourTrustManager.checkClientTrusted(certificates, authType);
            }

            public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
                build.checkServerTrusted(certificates, authType);
                ourTrustManager.checkServerTrusted(certificates, authType);
            }

            public X509Certificate[] getAcceptedIssuers() {
                return build.getAcceptedIssuers();
            }
        };
    }
}
