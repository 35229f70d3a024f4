/*
 * Plain fields that Gson writes into and reads back from the preference cache; a nested part
 * missing from the answer stays null, and a bare new instance has all three null.
 */
package com.lanvitor.android.sdk.dataupload.upload.network.entity;

/**
 * A plugin's strategy as the strategy server answers it. Times are in seconds.
 */
public class StrategyDTO {
    public String code;
    public Cache cache;
    public Upload upload;
    public Collect collect;

    public static class Cache {
        /** how long the strategy may be kept before it is asked again */
        public long lifetime;
    }

    /**
     * UploadManager compares Qos with the character length of the JSON text.
     */
    public static class Upload {
        /** rows that make an upload */
        public int barrier;
        /** seconds after which stored rows go even below the barrier */
        public int barrierTimeout;
        /** most bytes such a forced upload may send */
        public int Qos;
        /**
         * When true, uploads wait until the active network is Wi-Fi.
         */
        public boolean wifiOnly;
    }

    public static class Collect {
        public String[] onEvent;
        /** seconds between two triggers of the plugin */
        public long interval;
    }
}
