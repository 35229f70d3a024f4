/*
 * Wraps SCSCodecKit for encoding, decoding and signing, and builds the security headers used on
 * requests. getSCSHeader starts from the signature map and, for a full fingerprint, adds a device
 * ID, a fingerprint version and a fingerprint. The fingerprint is a map of keys A1 to A27 filled
 * from DeviceInfoUtils, window metrics and cached package info. It is serialized with Gson and,
 * when requested, encoded and then Base64 encoded. Context comes from BaseCapabilityKit, which
 * SCSKit.init initializes before building Sai.
 */
package com.lanvitor.scs.kit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.lanvitor.android.scs.sdk.libscscodec.SCSCodecKit;
import com.lanvitor.android.sdk.base.deviceId.DeviceIDGenerator;
import com.lanvitor.android.sdk.lib_device_control.BaseCapabilityKit;
import com.lanvitor.android.sdk.lib_device_control.DeviceInfoUtils;
import com.lanvitor.android.sdk.lib_device_control.bean.BatteryInfo;
import com.lanvitor.android.sdk.base.deviceId.CommonResult;
import com.lanvitor.android.sdk.lib_device_control.bean.ConnectNetInfo;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used for encode data and sign data
 */
public class SCSTool {
    /**
     * Stays null after a failed lookup, so the next call tries again.
     */
    public static PackageInfo cachedPackageInfo = null;

    /**
     * A null or failed result becomes "unknown".
     */
    public static String resultOrUnknown(CommonResult<String> res) {
        return (res == null || !res.isSuccess()) ? "unknown" : res.data;
    }

    /**
     * Decode Data
     *
     * @param data be decoded data
     * @return decoded Data
     */
    public static byte[] decodeData(byte[] data) {
        return SCSCodecKit.decode(data);
    }

    /**
     * Encode Data
     *
     * @param data be encoded data
     * @return encoded Data
     */
    public static byte[] encodeData(byte[] data) {
        return SCSCodecKit.encode(data);
    }

    /**
     * @return device fingerprint as JSON, or encoded and Base64 encoded when isBase64Encrypt is set
     */
    public static String getDeviceFinger(boolean isBase64Encrypt) {
        // A HashMap, so the key order in the JSON is not fixed.
        Map<String, Object> attrs = new HashMap<String, Object>();
        // init
        attrs.put("A1", "Android");
        // The current time makes each fingerprint different even on the same device.
        attrs.put("A2", String.valueOf(System.currentTimeMillis()));

        //Step 1: Get Device IMEI
        attrs.put("A3", resultOrUnknown(DeviceInfoUtils.getDeviceIMEI()));

        //Step 2: Get Device Mac Address
        attrs.put("A4",  resultOrUnknown(DeviceInfoUtils.getDeviceMacAddress()));


        //Step 3: Get Connection Info
        CommonResult<ConnectNetInfo> data = DeviceInfoUtils.getDeviceNetConnectInfo();
        // On failure, both the connection type and the IP address become "unknown".
        if (data.isSuccess()) {
            attrs.put("A5", data.data.connectTypeDes);
            attrs.put("A17", data.data.ipAddress);
        } else {
            attrs.put("A5", "unknown");
            attrs.put("A17", "unknown");
        }

        //Step 4 Get Battery info
        CommonResult<BatteryInfo> batteryInfoCommonResult = DeviceInfoUtils.getDeviceBatteryInfo();
        if (batteryInfoCommonResult.isSuccess()) {
            String batteryLevel = batteryInfoCommonResult.data.batteryLevel;
            // Drops the last character of the level, so a level of "85%" would be stored as "85".
            attrs.put("A6", batteryLevel.substring(0, batteryLevel.length() - 1));
            attrs.put("A7", batteryInfoCommonResult.data.chargeStatusDes);
        } else {
            attrs.put("A6", "-1");
            attrs.put("A7", "unknown");
        }

        //Step 5: Get Screen Info
        WindowManager wm = (WindowManager) BaseCapabilityKit.getContext().getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager, the width, height and density all become "-1".
        if (wm != null) {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            attrs.put("A8", String.valueOf(dm.widthPixels));
            attrs.put("A9", String.valueOf(dm.heightPixels));
            attrs.put("A10", String.valueOf(dm.density));
        } else {
            attrs.put("A8", "-1");
            attrs.put("A9", "-1");
            attrs.put("A10", "-1");
        }
        //Step 6 Get App Info
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo != null) {
            attrs.put("A11", String.valueOf(packageInfo.versionCode));
            attrs.put("A12", packageInfo.versionName);
            attrs.put("A15", String.valueOf(packageInfo.firstInstallTime));
        } else {
            attrs.put("A11", "-1");
            attrs.put("A12", "unknown");
            attrs.put("A15", "-1");
        }

        //Step 7: Get Basic Device Info
        attrs.put("A13", resultOrUnknown(DeviceInfoUtils.getDeviceBrand()));
        attrs.put("A14", resultOrUnknown(DeviceInfoUtils.getDeviceModel()));
        attrs.put("A16", resultOrUnknown(DeviceInfoUtils.getDeviceBuildFingerPrint()));
        CommonResult<Integer> osVersionCode = DeviceInfoUtils.getDeviceOSVersionCode();
        // On success A18 holds an Integer, so it serializes as a JSON number; on failure it holds
        // the string "-1".
        if (osVersionCode.isSuccess()) {
            attrs.put("A18", osVersionCode.data);
        } else {
            attrs.put("A18", "-1");
        }
        attrs.put("A19", resultOrUnknown(DeviceInfoUtils.getDeviceOSVersion()));

        // Adds a random value so that two fingerprints taken in the same millisecond still differ.
        attrs.put("A20", RandomUtil.getInstance().getRandom());
        attrs.put("A21", "1");
        attrs.put("A22", "1");

        //root
        CommonResult<Boolean> root = DeviceInfoUtils.isDeviceRooted();
        // A rooted result gives "1", an unrooted one gives "0", and a failed check gives
        // "unknown".
        attrs.put("A23", root.isSuccess() ? String.valueOf(root.data ? 1 : 0) : "unknown");
        attrs.put("A24", "0");
        attrs.put("A25", "0");
        attrs.put("A26", "0");
        attrs.put("A27", "-1");

        // In the encoded path, a null result from encode returns "Data Exception", and an
        // UnsupportedEncodingException falls through to the empty string at the end.
        if (isBase64Encrypt) {
            Gson gson = new Gson();
            String json = gson.toJson(attrs);
            byte[] encryptData = SCSCodecKit.encode(json.getBytes());
            if (encryptData != null) {
                try {
                    encryptData = Base64.encode(encryptData, Base64.NO_WRAP);
                    return new String(encryptData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                return "Data Exception";
            }
        } else {
            Gson gson = new Gson();
            return gson.toJson(attrs);
        }
        return "";
    }

    public static Map<String, String> signData(byte[] data) {
        return SCSCodecKit.sign(data);
    }

    // Loads this app's package info once and caches it
    public static PackageInfo getPackageInfo() {
        // Loads the info only while the cache is empty; a NameNotFoundException is printed and
        // leaves the cache empty.
        if (cachedPackageInfo == null) {
            try {
                cachedPackageInfo = BaseCapabilityKit.getContext().getPackageManager().getPackageInfo(BaseCapabilityKit.getContext().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return cachedPackageInfo;
    }


    /**
     * A null signature map is replaced by an empty one; with fullFinger, the three fingerprint
     * headers are added and overwrite any entries of the same name from the signature map.
     */
    public static Map<String, String> getSCSHeader(byte[] data, boolean fullFinger) {
        Map<String, String> signHeaderMap = signData(data);
        if (signHeaderMap == null) {
            signHeaderMap = new HashMap<>();
        }
        if (fullFinger) {
            // The device ID comes from DeviceIDGenerator using the BaseCapabilityKit context.
            signHeaderMap.put("X-SCS-DeviceID", DeviceIDGenerator.INSTANCE.createDeviceId(BaseCapabilityKit.getContext()));
            signHeaderMap.put("X-SCS-FpVersion", "1");
            signHeaderMap.put("X-SCS-FingerPrint", getDeviceFinger(true));
        }
        return signHeaderMap;
    }
}
