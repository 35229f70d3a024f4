package com.lanvitor.android.liveproducer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lanvitor.android.liveproducer";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 176;
    public static final String VERSION_NAME = "1.2.0";

    // Fields from build type: release
    public static final String BUILD_TIME = "20200623080204";
    public static final String BUILD_SHA = "f7ddee8";
    public static final String LIVE_HOST = "https://relay.example/";
}
