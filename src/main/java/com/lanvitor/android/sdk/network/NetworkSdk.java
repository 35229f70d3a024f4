package com.lanvitor.android.sdk.network;

import com.lanvitor.android.sdk.sdkbase.BaseUrlSelector;
import com.lanvitor.android.sdk.sdkbase.BuildType;
import com.lanvitor.android.sdk.sdkbase.Sdk;
import com.lanvitor.android.utils.GlobalPool;
import com.lanvitor.android.utils.Instantiable;
import com.lanvitor.android.utils.TypeFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.GlobalExtPool;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.ext.HttpLoggingInterceptor;
import retrofit2.ext.OrgJsonResponseBodyConverters;
import retrofit2.ext.StandardResponseConverters;
import retrofit2.ext.X509TrustManagerBuilder;

/**
 * Static entry point that keeps one shared OkHttpClient and the Retrofit service instances in
 * SERVICE_POOL.
 */
public final class NetworkSdk {
    /**
     * Plain ArrayList with no locking. Entries are read only when the client factory below runs,
     * so a configuration added after that does not reach the client it built.
     */
    public static final List<OnConfig> onConfigs = new ArrayList<>();

    /**
     * Gets all configurations registered.
     * <p>
     * Generally this method should be only used internal
     * and a non-null list should be returned (could be empty).
     *
     * @return Configurations.
     */
    public static List<OnConfig> getConfigurations() {
        // Returns the live list, not a copy, so callers that change it change what the next client
        // build sees.
        return onConfigs;
    }

    /**
     * Adds a configuration to collection.
     * <p>
     * Generally should not be called after the sdk is initialized.
     *
     * @param configuration A configuration.
     */
    public static void addConfiguration(OnConfig configuration) {
        // Duplicates are allowed, and the same configuration added twice is applied twice to the
        // builder.
        getConfigurations().add(configuration);
    }

    public static void removeConfiguration(OnConfig configuration){
        // Removes only the first entry equal to the argument. Does nothing if the entry is absent.
        getConfigurations().remove(configuration);
    }


    /**
     * Headers the debug logging interceptor leaves out. The array is public and mutable, and it is
     * read when the client is built.
     */
    public static final String[] skippedHeaders = { //
            "Host", //
            "Connection", //
            "Accept-Encoding", //
            "Server", //
            "Date", //
            "X-Powered-By", //
            "Proxy-Connection", //
            "Access-Control-Allow-Origin", //
            "Access-Control-Allow-Headers", //
            "Access-Control-Allow-Methods", //
            "Transfer-Encoding", //
    };

    public static String[] getSkippedHeaders() {
        return skippedHeaders;
    }

    // Service Pool provides all services of Network.
    public static final GlobalPool SERVICE_POOL = GlobalPool.group("network.services");

    /**
     * Gets a {@link OkHttpClient}.
     *
     * @return A OkHttpClient instance.
     */
    public static OkHttpClient getOkHttpClient() {

        // Later calls return the pooled client. Only the first call registers the factory.
        final OkHttpClient client = SERVICE_POOL.get(OkHttpClient.class);
        if (client != null) {
            return client;
        }

        // Registers a factory rather than an instance. The client is built when the pool asks for
        // it.
        SERVICE_POOL.put(new TypeFactory<OkHttpClient>() {
            @Override
            public OkHttpClient newInstance() {

                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                // Trusts the system CAs. The same trust manager must go to both arguments of
                // sslSocketFactory, because OkHttp uses it to clean certificate chains.
                X509TrustManager trustManager = //
                        new X509TrustManagerBuilder() //
                                .trustWhatSystemTrust() //
                                .build();


                builder.sslSocketFactory( //
                        X509TrustManagerBuilder.createSSLSocketFactory(trustManager), //
                        trustManager); //

                {// Set default connect, read and write timeout.
                    // Defaults are 5 s to connect and 15 s each to read and write. Configurations
                    // run afterwards and can override them.
                    builder.connectTimeout(5000L, TimeUnit.MILLISECONDS) //
                            .readTimeout(15000L, TimeUnit.MILLISECONDS) //
                            .writeTimeout(15000L, TimeUnit.MILLISECONDS); //
                }

                // Keeps up to 5 idle connections, each for up to 60 s.
                builder.connectionPool(new ConnectionPool(5, 60, TimeUnit.SECONDS));

                // Iterates over a copy, so a configuration that adds or removes configurations
                // during the loop does not throw ConcurrentModificationException.
                final List<OnConfig> configurations = new ArrayList<>(getConfigurations());
                for (final OnConfig configuration : configurations) {
                    configuration.onOkHttpConfig(builder);
                }

                // Global extensions (Sai's TLS and signing) come after the defaults so they win.
                GlobalExtPool.applyTo(builder);

                // Only allow debug in non-production
                if (Sdk.getHostInfo().getBuildType() != BuildType.PROD) {
                    // A network interceptor sees the request as sent, with headers OkHttp adds.
                    // BODY level logs full bodies, so this stays out of PROD builds.
                    builder.addNetworkInterceptor(new HttpLoggingInterceptor() //
                            .setSkippedHeaders(Arrays.asList(getSkippedHeaders())) //
                            .setLevel(HttpLoggingInterceptor.Level.BODY));
                }

                return builder.build();
            }
        });

        // Fetches again so the caller gets the instance the pool holds.
        return SERVICE_POOL.get(OkHttpClient.class);
    }

    /**
     * Puts a service instance factory to pool, so all related service will be the same instance during the runtime.
     * <p>
     * It supposes all service must have a {@link Retrofit} to perform network load and dispatch result.
     * This method automatically configures a {@link Retrofit}.
     *
     * @param serviceClass    The class representing service.
     * @param baseUrlSelector A {@link BaseUrlSelector} to provide base url.
     */
    public static void putServiceFactory(final Class<?> serviceClass,
                                         final BaseUrlSelector baseUrlSelector) {
        // Each call builds a new Retrofit, but all of them share the pooled OkHttpClient.
        final Retrofit retrofit = newRetrofit(baseUrlSelector);
        putServiceFactory(serviceClass, retrofit);
    }

    /**
     * Puts a service instance factory to pool, so all related service will be the same instance during the runtime.
     * <p>
     * It supposes all service must have a {@link Retrofit} to perform network load and dispatch result.
     * This method tells the {@link Retrofit} to use.
     *
     * @param serviceClass    The generic class representing service.
     * @param retrofit        A {@link Retrofit} to use.
     * @param <T>             The generic type representing service.
     */
    public static <T> void putServiceFactory(final Class<T> serviceClass,
                                             final Retrofit retrofit) {
        SERVICE_POOL.put( //
                TypeFactory.<T>get( //
                        serviceClass, //
                        new Instantiable<T>() {
            @Override
            public T newInstance() {
                // Creates the service proxy only when the pool asks for it, not when the factory
                // is put.
                return retrofit.create(serviceClass);
            }
        }));
    }

    /**
     * Gets a "retrofit service" instance by class type.
     * <p>
     * Be sure {@link #putServiceFactory(Class, BaseUrlSelector)} is called before this call.
     * {@link Retrofit} used to create the instance is created internal by {@link #newRetrofit(BaseUrlSelector)}.
     *
     * @param serviceClass The generic class representing service.
     * @param <T>          The generic type representing service.
     * @return A "retrofit service" instance by class type.
     */
    public static <T> T getService(final Class<T> serviceClass) {
        return SERVICE_POOL.get(serviceClass);
    }

    /**
     * Create a {@link Retrofit}.
     *
     * @param baseUrlSelector A {@link BaseUrlSelector} to provide base url.
     * @return A {@link Retrofit}.
     */
    public static Retrofit newRetrofit(final BaseUrlSelector baseUrlSelector) {
        // Retrofit asks converter factories in the order added and uses the first that returns a
        // converter. Gson accepts any type, so it must stay last, or it would take over String and
        // JSON bodies. Null call adapters leave only Retrofit's built-in Call.
        return newRetrofit( //
                baseUrlSelector, //
                // New converters SHOULD be added here. And pay special attention to order.
                new Converter.Factory[]{ //
                        new StandardResponseConverters(),  //
                        new OrgJsonResponseBodyConverters(),  //
                        new SimpleTypeRequestConverters(), // simple request body type convert support
                        GsonConverterFactory.create(),  //
                }, //
                null); //
    }

    /**
     * Create a {@link Retrofit}.
     *
     * @param baseUrlSelector A {@link BaseUrlSelector} to provide base url.
     * @param converterFactories The converter factories require to sequentially parse different type of result data.
     * @param callAdapterFactories The call adapter factories require to parsing data wrap by different type.
     * @return A {@link Retrofit}.
     */
    public static Retrofit newRetrofit(final BaseUrlSelector baseUrlSelector,
                                  final Converter.Factory[] converterFactories,
                                  final CallAdapter.Factory[] callAdapterFactories) {

        // select() is called once here, so a later change of base URL does not reach this
        // Retrofit. Retrofit rejects a base URL that does not end in '/'.
        final Retrofit.Builder builder = new Retrofit.Builder().baseUrl(baseUrlSelector.select()).client(getOkHttpClient());

        // A null array is skipped. A null element inside the array is not.
        if (converterFactories != null) {
            for (final Converter.Factory converterFactory : converterFactories) {
                builder.addConverterFactory(converterFactory);
            }
        }

        if (callAdapterFactories != null) {
            for (final CallAdapter.Factory callAdapterFactory : callAdapterFactories) {
                builder.addCallAdapterFactory(callAdapterFactory);
            }
        }

        // Auto validate retrofit request method in non-production
        builder.validateEagerly(Sdk.getHostInfo().getBuildType() != BuildType.PROD);
        GlobalExtPool.applyTo(builder, getOkHttpClient());

        return builder.build();
    }
}
