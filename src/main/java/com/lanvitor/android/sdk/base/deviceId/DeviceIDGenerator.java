/*
 * Produces a device id by trying sources in a fixed order: stored id, telephony id, hardware
 * address, static id, fallback id, then a generated one. The first source whose result succeeds is
 * saved through DeviceIdStore, so later calls return it from storage. An exception from a source
 * is printed and treated as that source failing.
 */
package com.lanvitor.android.sdk.base.deviceId;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import unnamed.DeviceIdSources;
import unnamed.DeviceIdStore;

public class DeviceIDGenerator
        implements IDGenerator {
    public static final IDGenerator INSTANCE = new DeviceIDGenerator();

    /* Returns the stored id, otherwise tries each source in turn and stores the first usable result. */
    public String createDeviceId(Context context) {
        // A stored but empty id is ignored and the sources are tried again.
        if (DeviceIdStore.hasCachedId()) {
            String cachedId = DeviceIdStore.getCachedId();
            if (!TextUtils.isEmpty(cachedId)) {
                return cachedId;
            }
        }
        CommonResult<String> result = null;
        try {
            // The telephony source runs only when READ_PHONE_STATE is granted; otherwise result
            // stays null and the next source is tried.
            int permissionState = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
            // Without the permission, the telephony source is skipped.
            if (permissionState == PackageManager.PERMISSION_GRANTED) {
                result = DeviceIdSources.getTelephonyId(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result != null && result.isSuccess()) {
            DeviceIdStore.saveId(result.data);
            return result.data;
        }
        result = null;
        try {
            result = DeviceIdSources.getHardwareAddress(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A hardware address must also pass isValidHardwareAddress, so a successful but rejected
        // address falls through to the static id.
        if (result != null && result.isSuccess() && DeviceIdSources.isValidHardwareAddress(result.data)) {
            // Colons are removed before saving, e.g. "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
            String address = result.data.replace(":", "");
            DeviceIdStore.saveId(address);
            return address;
        }
        CommonResult<String> fallbackResult = DeviceIdSources.getStaticId();
        if (fallbackResult != null && fallbackResult.isSuccess()) {
            DeviceIdStore.saveId(fallbackResult.data);
            return fallbackResult.data;
        }
        fallbackResult = null;
        try {
            fallbackResult = DeviceIdSources.getFallbackId(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fallbackResult != null && fallbackResult.isSuccess()) {
            DeviceIdStore.saveId(fallbackResult.data);
            return fallbackResult.data;
        }
        // Last resort; unlike the other branches, no saveId call is made here.
        return DeviceIdStore.generateId();
    }
}
