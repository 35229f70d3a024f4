/*
 * Reads pixel sizes and the density factor from the context's current display metrics.
 */
package com.lanvitor.android.sdk.sclive.utils;

import android.content.Context;

/**
 * Screen size and dp conversion, in pixels.
 */
public class DensityUtil {

    public static int getDeviceWidth(Context context) {
        // Taken from the current resources' metrics, so width and height swap when orientation
        // changes.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 is 27.5 +
        // 0.5 = 28 px.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
