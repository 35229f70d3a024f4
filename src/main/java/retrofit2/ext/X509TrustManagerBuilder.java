/*
 * Collects X509 trust managers from the platform's default trust manager factory, and can turn one
 * into a TLS socket factory. trustWhatSystemTrust must run before build, which otherwise throws.
 */
package retrofit2.ext;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds an X509TrustManager from trust sources; {@link #trustWhatSystemTrust()} adds the system CAs.
 */
public final class X509TrustManagerBuilder {
    /**
     * Filled in the order sources are added; build uses only the first entry.
     */
    private final List<X509TrustManager> trustManagers = new ArrayList<>();

    public X509TrustManagerBuilder trustWhatSystemTrust() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default CA store.
            factory.init((KeyStore) null);
            // Non-X509 managers are skipped, so the list can stay empty, and build then throws.
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    trustManagers.add((X509TrustManager) trustManager);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No system trust manager", e);
        }
        return this;
    }

    public X509TrustManager build() {
        if (trustManagers.isEmpty()) {
            throw new IllegalStateException("No trust source added");
        }
        // Calling trustWhatSystemTrust twice adds duplicates; only index 0 is ever returned.
        return trustManagers.get(0);
    }

    public static SSLSocketFactory createSSLSocketFactory(X509TrustManager trustManager) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null random source
            // selects the default SecureRandom.
            context.init(null, new TrustManager[]{trustManager}, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No TLS", e);
        }
    }
}
