/*
 * Process-wide singleton that hands each device-id request on to DeviceIDGenerator and keeps no
 * state of its own, so every call asks the generator again.
 */
package com.lanvitor.android.sdk.dataupload.collect;

import android.content.Context;

import com.lanvitor.android.sdk.base.deviceId.DeviceIDGenerator;

/**
 * Facts sent with the statistics. The device id is the one the request signing sends.
 */
public final class InformationCollector {
    private static final InformationCollector INSTANCE = new InformationCollector();

    public static InformationCollector getInstance() {
        return INSTANCE;
    }

    public String getDeviceId(Context context) {
        return DeviceIDGenerator.INSTANCE.createDeviceId(context);
    }
}
