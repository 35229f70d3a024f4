/*
 * Single-method hook that lets callers adjust an OkHttp client builder.
 */
package com.lanvitor.android.sdk.network;

import okhttp3.OkHttpClient;

/**
 * Hook run on the shared OkHttpClient builder before the client is built.
 */
public interface OnConfig {
    void onOkHttpConfig(OkHttpClient.Builder builder);
}
