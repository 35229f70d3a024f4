package com.qiniu.pili.droid.streaming;

import android.content.Context;

/**
 * Stand-in for part of the Qiniu streaming SDK (not served by any registry; its native libraries
 * need a device and a licence): the types SCLiveManager uses. See MediaStreamingManager.
 */
public class StreamingEnv {
    private static Context context;

    public static void init(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isInitialized() {
        return context != null;
    }
}
