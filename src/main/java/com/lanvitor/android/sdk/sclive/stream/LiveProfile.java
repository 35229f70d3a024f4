/*
 * Holds three integer quality levels, ranked from low to high, as static fields.
 */
package com.lanvitor.android.sdk.sclive.stream;

/**
 * 直播分辨率
 */
public class LiveProfile {

    public static int QUALITY_LOW = 1;
    public static int QUALITY_MEDIUM = 2;
    public static int QUALITY_HIGH = 3;

}
