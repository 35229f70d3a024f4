/*
 * Contract for deriving a device id string from an Android Context, implemented by
 * DeviceIDGenerator.
 */
package com.lanvitor.android.sdk.base.deviceId;

import android.content.Context;

public abstract interface IDGenerator {
    public abstract String createDeviceId(Context context);
}
