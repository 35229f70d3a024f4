/*
 * Collects interceptors and build listeners in process-wide lists and applies them to OkHttp and
 * Retrofit builders that call applyTo before building. Registrations reach only builders applied
 * afterwards, and there is no removal method.
 */
package retrofit2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.ext.OnRetrofitBuildListener;

/**
 * Process-wide extensions that every OkHttpClient and Retrofit built afterwards takes up:
 * builders hand themselves to {@link #applyTo(OkHttpClient.Builder)} and
 * {@link #applyTo(Retrofit.Builder, Call.Factory)} just before they build.
 */
public final class GlobalExtPool {
    /**
     * Copy-on-write lists let threads register while another thread iterates; each loop runs over
     * a snapshot taken when it starts.
     */
    private static final List<Interceptor> interceptors = new CopyOnWriteArrayList<>();
    private static final List<OnRetrofitBuildListener> listeners = new CopyOnWriteArrayList<>();

    public static void addGlobalHttpInterceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
    }

    public static void addOnRetrofitBuildListener(OnRetrofitBuildListener listener) {
        listeners.add(listener);
    }

    /**
     * Runs the listeners on the builder, then adds the global interceptors.
     */
    public static OkHttpClient.Builder applyTo(OkHttpClient.Builder builder) {
        // Listeners run first, so interceptors they add come before the global ones in the chain.
        // The same interceptor instance is shared by every client.
        for (OnRetrofitBuildListener listener : listeners) {
            listener.onCreateOkHttpClient(builder);
        }
        for (Interceptor interceptor : interceptors) {
            builder.addInterceptor(interceptor);
        }
        return builder;
    }

    public static Retrofit.Builder applyTo(Retrofit.Builder builder, Call.Factory callFactory) {
        for (OnRetrofitBuildListener listener : listeners) {
            listener.onCreateRetrofit(builder, callFactory);
        }
        return builder;
    }
}
