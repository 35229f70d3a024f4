/*
 * Reads candidate device identifiers from Android and wraps each in a CommonResult. Code 0 and the
 * value are set only when the value is non-empty. Known placeholder values become an empty result,
 * and isValidHardwareAddress screens MAC strings. Each getter is independent; choosing among them
 * is left to callers.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvitor.android.sdk.base.deviceId.CommonResult;
import com.lanvitor.android.sdk.lib_device_control.DeviceInfoUtils;

/**
 * The sources a device id can come from, best first: telephony id, Wi-Fi hardware address, the
 * build serial, ANDROID_ID.
 */
public final class DeviceIdSources {
    private static final String UNKNOWN = Build.UNKNOWN;

    /**
     * A null or empty value leaves the CommonResult in its freshly constructed state, without code
     * 0 or data being set.
     */
    private static CommonResult<String> result(String data) {
        CommonResult<String> result = new CommonResult<>();
        if (!TextUtils.isEmpty(data)) {
            result.code = 0;
            result.data = data;
        }
        return result;
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static CommonResult<String> getTelephonyId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service gives an empty result instead of a NullPointerException.
        return result(tm == null ? null : tm.getDeviceId());
    }

    public static CommonResult<String> getHardwareAddress(Context context) {
        return result(DeviceInfoUtils.getDeviceMacAddress().data);
    }

    /**
     * Rejects empty, all-zero and the placeholder address Android answers without permission.
     */
    public static boolean isValidHardwareAddress(String address) {
        if (TextUtils.isEmpty(address) || "02:00:00:00:00:00".equalsIgnoreCase(address)) {
            return false;
        }
        // Separators are removed and an all-zero string is rejected, so 00:00:00:00:00:00 is
        // invalid while 00:11:22:33:44:55 passes.
        return !address.replace(":", "").matches("0*");
    }

    @SuppressLint("HardwareIds")
    public static CommonResult<String> getStaticId() {
        String serial;
        try {
            // Without the required permission this throws SecurityException, which is treated as
            // no serial.
            serial = Build.getSerial();
        } catch (SecurityException e) {
            serial = null;
        }
        // Build.UNKNOWN is the platform's answer when the serial is unavailable, so it maps to an
        // empty result.
        return result(UNKNOWN.equals(serial) ? null : serial);
    }

    @SuppressLint("HardwareIds")
    public static CommonResult<String> getFallbackId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // This one ANDROID_ID value is treated as absent, the same as a null or empty value.
        return result("9774d56d682e549c".equals(androidId) ? null : androidId);
    }
}
