package com.lanvitor.android.liveproducer.utils;

import com.lanvitor.android.liveproducer.model.Platform;
import com.lanvitor.android.sdk.mobstat.lib.MobStat;

import java.util.Collections;

/**
 * 埋点：事件带上直播平台（属性"platform"为平台code）
 */
public class MobStatUtils {

    public static void onEvent(String eventId) {
        MobStat.onEvent(eventId);
    }

    public static void onEvent(String eventId, Platform platform) {
        if (platform == null) {
            MobStat.onEvent(eventId);
        } else {
            MobStat.onEvent(eventId, Collections.singletonMap("platform", platform.code));
        }
    }
}
