/*
 * Info and verbose logs under the tag Prome. Prome.config.isDebug is checked on every call, so
 * switching debug on or off takes effect at once.
 */
package com.lanvitor.android.sdk.prome.utils;

import android.util.Log;

import com.lanvitor.android.sdk.prome.Prome;

/**
 * 仅在debug配置下输出日志
 */
public class PromeLog {
    public static final String TAG = "Prome";

    public static void i(String msg) {
        if (Prome.config.isDebug()) {
            Log.i(TAG, msg);
        }
    }

    public static void v(String msg) {
        if (Prome.config.isDebug()) {
            Log.v(TAG, msg);
        }
    }
}
