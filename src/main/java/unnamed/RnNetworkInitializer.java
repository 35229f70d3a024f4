/*
 * Applies a network interceptor and optional SSL settings to the OkHttpClient used by React
 * Native's networking module. init creates a single instance under double-checked locking, applies
 * the config at once through replaceClient, and registers activity callbacks. Each time a
 * ReactActivity starts, a listener is added to its ReactInstanceManager, so that replaceClient
 * runs again once the React context initializes. replaceClient first tries to swap the provider's
 * client by reflection and otherwise installs a client factory. Both paths build clients through
 * withConfiguredInterceptor.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.OkHttpClientProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class RnNetworkInitializer {
    /**
     * Volatile so that the unsynchronized first check in init sees a fully constructed instance.
     */
    public static volatile RnNetworkInitializer instance;

    /**
     * Holds the interceptor, SSL socket factory and trust manager, and any of them may stay null.
     * The setters return this so they can be chained.
     */
    public static  final class NetworkConfig {
        public Interceptor interceptor;
        public SSLSocketFactory sslSocketFactory;
        public X509TrustManager trustManager;

        public static Interceptor getInterceptor(NetworkConfig networkConfig) {
            return networkConfig.interceptor;
        }

        public static SSLSocketFactory getSslSocketFactory(NetworkConfig networkConfig) {
            return networkConfig.sslSocketFactory;
        }

        public static X509TrustManager getTrustManager(NetworkConfig networkConfig) {
            return networkConfig.trustManager;
        }

        public NetworkConfig setInterceptor(Interceptor interceptor) {
            this.interceptor = interceptor;
            return this;
        }

        public NetworkConfig setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
            this.sslSocketFactory = sslSocketFactory;
            return this;
        }

        public NetworkConfig setTrustManager(X509TrustManager trustManager) {
            this.trustManager = trustManager;
            return this;
        }
    }

    public static void init(Application application, final NetworkConfig networkConfig) {
        // Only the first call's config takes effect, and later calls just log a warning.
        if (instance == null) {
            synchronized (RnNetworkInitializer.class) {
                if (instance == null) {
                    instance = new RnNetworkInitializer(application, networkConfig);
                    replaceClient(networkConfig);
                } else {
                    Log.w("SAI-RNNetWork","已经初始化，以第一次的初始化配置为准");
                }
            }
        } else {
            Log.w("SAI-RNNetWork","已经初始化，以第一次的初始化配置为准");
        }
    }


    public RnNetworkInitializer(Application application, final NetworkConfig networkConfig) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Catching Throwable keeps the activity start going when attaching fails for any
                // reason, including linkage errors.
                try {
                    attachReactListener(activity, networkConfig);
                } catch (Throwable ignored) {
                    Log.i("SAI-RNNetWork", "Not Supported interceptorRN");
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }




    public static void replaceClient(final NetworkConfig networkConfig) {
        try {
            OkHttpClient okHttpClient = OkHttpClientProvider.getOkHttpClient();
            // getMethod finds only public methods. If replaceOkHttpClient is absent or any step
            // throws, the catch block installs a factory instead.
            Method method = OkHttpClientProvider.class.getMethod("replaceOkHttpClient", OkHttpClient.class);
            //noinspection JavaReflectionMemberAccess
            method.setAccessible(true);
            // The current shared client is rebuilt with the config and passed to a static method,
            // hence the null receiver.
            method.invoke((Object) null, withConfiguredInterceptor(okHttpClient, networkConfig));
            Log.i("SAI-RNNetWork", "init for rn 0.43");
        } catch (Throwable ignore) {
            OkHttpClient.Builder clientBuilder = OkHttpClientProvider.createClientBuilder();
            // The base client is built once, and each new network module client is derived from it
            // through withConfiguredInterceptor.
            final OkHttpClient okHttpClient = clientBuilder.build();
            OkHttpClientFactory okHttpClientFactory = new OkHttpClientFactory() {
                @Override
                public OkHttpClient createNewNetworkModuleClient() {
                    return withConfiguredInterceptor(okHttpClient, networkConfig);
                }
            };
            OkHttpClientProvider.setOkHttpClientFactory(okHttpClientFactory);
            Log.i("SAI-RNNetWork", "init for rn 0.61");
        }
    }


    public static OkHttpClient withConfiguredInterceptor(OkHttpClient okHttpClient, final NetworkConfig networkConfig) {
        OkHttpClient.Builder clientBuilder = okHttpClient.newBuilder();

        // SSL settings apply only when both the socket factory and the trust manager are set,
        // since OkHttp takes them as a pair.
        if (NetworkConfig.getSslSocketFactory(networkConfig) != null && NetworkConfig.getTrustManager(networkConfig) != null) {
            clientBuilder.sslSocketFactory(NetworkConfig.getSslSocketFactory(networkConfig), NetworkConfig.getTrustManager(networkConfig));
        }

        // A config with SSL settings alone adds no interceptor.
        boolean add = NetworkConfig.getInterceptor(networkConfig) != null;
        // replaceClient can run many times, so an interceptor that is already present by identity
        // is not added again. A client that already holds the same instance yields add = false.
        for (Interceptor interceptor : okHttpClient.networkInterceptors()) {
            if (interceptor == NetworkConfig.getInterceptor(networkConfig)) {
                add = false;
                break;
            }
        }
        if (add) {
            clientBuilder.addNetworkInterceptor(NetworkConfig.getInterceptor(networkConfig));
        }
        return clientBuilder.build();
    }



    public final void attachReactListener(final Activity activity, final NetworkConfig networkConfig) {
        if (activity instanceof ReactActivity) {
            ReactActivity reactActivity = (ReactActivity) activity;
            Class<?> reactActivityClass = reactActivity.getClass();
            // A config with no interceptor attaches no listener, so its SSL settings are applied
            // only by init.
            if (NetworkConfig.getInterceptor(networkConfig) == null) {
                return;
            }
            try {
                // The field is searched from the activity's own class upward, so it is found even
                // when it is declared on a superclass such as ReactActivity.
                Field field = findField(reactActivityClass, "mDelegate");
                if (field != null) {
                    field.setAccessible(true);
                }
                final ReactActivityDelegate delegate = (ReactActivityDelegate) field.get(reactActivity);
                ReactInstanceManager.ReactInstanceEventListener listener = new ReactInstanceManager.ReactInstanceEventListener() {
                    @Override
                    public void onReactContextInitialized(ReactContext context) {
                        replaceClient(networkConfig);
                    }
                };
                // The listener calls replaceClient once the React context initializes, applying
                // the config to whatever client is set up at that point.
                delegate.getReactInstanceManager().addReactInstanceEventListener(listener);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Returns the first field with this name found from cls up through its superclasses, or null
     * once the chain of superclasses ends.
     */
    public final Field findField(Class<?> cls, String name) {
        while (true) {
            try {
                return cls.getDeclaredField(name);
            } catch (Exception e) {
                cls = cls.getSuperclass();
                if (cls == null) {
                    return null;
                }
            }
        }
    }
}
