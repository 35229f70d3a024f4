/*
 * Static helpers read package, telephony, network, battery, build and file-system facts through
 * BaseCapabilityKit.getContext and wrap each answer with success or error. Platform failures,
 * including a null context that makes getSystemService throw, are caught and turned into error
 * results carrying the exception message, so callers check the result instead of catching. The
 * Build and root checks need no try because they only read static fields and file paths.
 */
package com.lanvitor.android.sdk.lib_device_control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvitor.android.sdk.lib_device_control.bean.BatteryInfo;
import com.lanvitor.android.sdk.base.deviceId.CommonResult;
import com.lanvitor.android.sdk.lib_device_control.bean.ConnectNetInfo;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Facts about this device. Every method answers a result, never null: code 0 with the data, or a
 * negative code with the reason.
 */
public class DeviceInfoUtils {

    /**
     * The only place in this class that sets code.
     */
    private static <T> CommonResult<T> success(T data) {
        CommonResult<T> result = new CommonResult<>();
        result.code = 0;
        result.data = data;
        return result;
    }

    /**
     * Only errMsg is set; code and data keep the values a new CommonResult has.
     */
    private static <T> CommonResult<T> error(String message) {
        CommonResult<T> result = new CommonResult<>();
        result.errMsg = message;
        return result;
    }

    /**
     * @return data true or false, never null (false also when there is no context)
     */
    public static CommonResult<Boolean> checkAppInstalled(String pkg) {
        // A missing package is reported by NameNotFoundException, so it becomes success with
        // false, not an error; only a null context or empty package name is an error.
        Context context = BaseCapabilityKit.getContext();
        if (context == null || TextUtils.isEmpty(pkg)) {
            CommonResult<Boolean> result = error("Context Or Package Is Invalid");
            result.data = false;
            return result;
        }
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return success(true);
        } catch (PackageManager.NameNotFoundException e) {
            return success(false);
        }
    }

    /**
     * A denied permission surfaces as a SecurityException and a null context as a
     * NullPointerException, and both become error results through the catch.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static CommonResult<String> getDeviceIMEI() {
        try {
            TelephonyManager tm = (TelephonyManager) BaseCapabilityKit.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            return TextUtils.isEmpty(imei) ? error("No IMEI") : success(imei);
        } catch (Exception e) {
            return error(String.valueOf(e.getMessage()));
        }
    }

    public static CommonResult<String> getDeviceMacAddress() {
        try {
            // Only interfaces named wlan… count, and the first one with a hardware address wins.
            // Example: bytes 0x02, 0x1A, 0xF0 give "02:1a:f0"; %02x on a negative byte prints its
            // unsigned value, so (byte) 0xF0 is f0.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length == 0 || !nif.getName().startsWith("wlan")) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    sb.append(String.format("%02x", b));
                }
                return success(sb.toString());
            }
            return error("No Wi-Fi Interface");
        } catch (Exception e) {
            return error(String.valueOf(e.getMessage()));
        }
    }

    public static CommonResult<ConnectNetInfo> getDeviceNetConnectInfo() {
        try {
            ConnectivityManager cm = (ConnectivityManager) BaseCapabilityKit.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                return error("Not Connected");
            }
            ConnectNetInfo info = new ConnectNetInfo();
            // The type name is the platform's for the active network; the address comes from
            // getIpAddress.
            info.connectTypeDes = network.getTypeName();
            info.ipAddress = getIpAddress();
            return success(info);
        } catch (Exception e) {
            return error(String.valueOf(e.getMessage()));
        }
    }

    /**
     * The first non-loopback IPv4 address over all interfaces, in the order NetworkInterface lists
     * them, not necessarily the active network's; IPv6 addresses are skipped, and "unknown" means
     * none exists.
     */
    private static String getIpAddress() throws Exception {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        }
        return "unknown";
    }

    public static CommonResult<BatteryInfo> getDeviceBatteryInfo() {
        try {
            // With a null receiver nothing is registered; the call only returns the last sticky
            // battery broadcast, or null if there is none.
            Intent battery = BaseCapabilityKit.getContext()
                    .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) {
                return error("No Battery State");
            }
            // A level of -1 marks a missing extra, and a scale of zero would divide by zero, so
            // both are turned away first.
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level < 0 || scale <= 0) {
                return error("No Battery Level");
            }
            BatteryInfo info = new BatteryInfo();
            // Example: level 170 of scale 200 gives 17000 / 200 = 85, so "85%"; integer division
            // rounds down.
            info.batteryLevel = (level * 100 / scale) + "%";
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    info.chargeStatusDes = "charging";
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    info.chargeStatusDes = "full";
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                // Plugged in but not charging is reported as discharging as well.
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    info.chargeStatusDes = "discharging";
                    break;
                default:
                    info.chargeStatusDes = "unknown";
            }
            return success(info);
        } catch (Exception e) {
            return error(String.valueOf(e.getMessage()));
        }
    }

    public static CommonResult<String> getDeviceBrand() {
        // TextUtils.isEmpty covers both a null and an empty field.
        return TextUtils.isEmpty(Build.BRAND) ? error("No Brand") : success(Build.BRAND);
    }

    public static CommonResult<String> getDeviceModel() {
        return TextUtils.isEmpty(Build.MODEL) ? error("No Model") : success(Build.MODEL);
    }

    public static CommonResult<String> getDeviceBuildFingerPrint() {
        return TextUtils.isEmpty(Build.FINGERPRINT) ? error("No Fingerprint") : success(Build.FINGERPRINT);
    }

    public static CommonResult<String> getDeviceOSVersion() {
        return TextUtils.isEmpty(Build.VERSION.RELEASE) ? error("No Version") : success(Build.VERSION.RELEASE);
    }

    public static CommonResult<Integer> getDeviceOSVersionCode() {
        // Always succeeds, since SDK_INT is a primitive.
        return success(Build.VERSION.SDK_INT);
    }

    /**
     * Android's own signs of root: a build signed with test keys, or an su binary or superuser app
     * in the system partitions.
     */
    public static CommonResult<Boolean> isDeviceRooted() {
        // Build.TAGS can be null, hence the check; the first sign found returns true at once, and
        // false means none of the listed signs was found.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return success(true);
        }
        String[] paths = {"/system/app/Superuser.apk", "/system/bin/su", "/system/xbin/su",
                "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/xbin/su", "/data/local/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return success(true);
            }
        }
        return success(false);
    }
}
