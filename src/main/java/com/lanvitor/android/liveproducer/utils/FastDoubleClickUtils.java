package com.lanvitor.android.liveproducer.utils;

import android.os.SystemClock;
import android.util.SparseArray;

/**
 * 防止快速重复点击
 */
public class FastDoubleClickUtils {
    public static final long DEFAULT_INTERVAL = 500;
    private static final int ANY_VIEW = 0;
    private static final SparseArray<Long> lastClicks = new SparseArray<>();

    public static boolean isFastDoubleClick() {
        return isFastDoubleClick(ANY_VIEW, DEFAULT_INTERVAL);
    }

    /**
     * @return true when the same view was clicked less than intervalMs ago
     */
    public static synchronized boolean isFastDoubleClick(int viewId, long intervalMs) {
        long now = SystemClock.elapsedRealtime();
        Long last = lastClicks.get(viewId);
        if (last != null && now - last < intervalMs) {
            return true;
        }
        lastClicks.put(viewId, now);
        return false;
    }
}
