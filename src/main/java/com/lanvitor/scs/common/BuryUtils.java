/*
 * Converts an event's parameters to strings, logs them and hands them to MobStat.onEvent. Any
 * Throwable is caught and printed, so the caller never sees a failure.
 */
package com.lanvitor.scs.common;

import android.content.Context;
import android.util.Log;

import com.lanvitor.android.sdk.mobstat.lib.MobStat;

import java.util.HashMap;
import java.util.Map;

/**
 * Records a security event ("bury point") as a statistics event. Events before the statistics
 * start are kept by the upload engine; nothing here throws into the caller.
 */
public final class BuryUtils {

    public static void addBury(Context context, String eventId, Map<String, Object> params) {
        try {
            Map<String, String> attributes = new HashMap<>();
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    // String.valueOf turns null values into the text null; null params give an
                    // empty attribute map.
                    attributes.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            Log.w("SCS", eventId + " " + attributes);
            MobStat.onEvent(eventId, attributes);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
