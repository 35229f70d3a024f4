/*
 * Lets outside code adjust every Retrofit builder, given the call factory it will use, and every
 * OkHttpClient builder before the SDK builds it.
 */
package retrofit2.ext;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Called for every OkHttpClient and Retrofit built by the SDK clients (see retrofit2.GlobalExtPool).
 */
public interface OnRetrofitBuildListener {
    void onCreateRetrofit(Retrofit.Builder builder, Call.Factory callFactory);

    void onCreateOkHttpClient(OkHttpClient.Builder builder);
}
