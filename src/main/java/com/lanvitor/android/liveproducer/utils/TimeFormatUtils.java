package com.lanvitor.android.liveproducer.utils;

import java.util.Locale;

public class TimeFormatUtils {

    /**
     * 秒数转为"HH:mm:ss"，小时可超过24
     */
    public static String parseTime(long seconds) {
        long s = Math.max(0, seconds);
        return String.format(Locale.CHINA, "%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60);
    }
}
