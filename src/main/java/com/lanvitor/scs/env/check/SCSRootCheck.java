/*
 * Reports root only when DeviceInfoUtils returns Boolean.TRUE in its data; null data or any
 * Throwable gives false.
 */
package com.lanvitor.scs.env.check;

import com.lanvitor.android.sdk.lib_device_control.DeviceInfoUtils;

/**
 * Root detection on Android's own signs (see DeviceInfoUtils.isDeviceRooted).
 */
public final class SCSRootCheck {

    public static boolean isInRoot() {
        try {
            return Boolean.TRUE.equals(DeviceInfoUtils.isDeviceRooted().data);
        } catch (Throwable e) {
            return false;
        }
    }
}
