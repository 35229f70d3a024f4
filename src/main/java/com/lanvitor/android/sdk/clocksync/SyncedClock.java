package com.lanvitor.android.sdk.clocksync;

/**
 * Clock of the statistics: this machine's clock plus an offset, set when the server's time is
 * known.
 */
public final class SyncedClock {
    private static final SyncedClock DEFAULT = new SyncedClock();

    private volatile long offset;

    public static SyncedClock getDefault() {
        return DEFAULT;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis() + offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }
}
