/*
 * Filled by getDeviceBatteryInfo; chargeStatusDes is charging, full, discharging or unknown.
 */
package com.lanvitor.android.sdk.lib_device_control.bean;

public class BatteryInfo {
    /**
     * Level with its unit, e.g. "85%".
     */
    public String batteryLevel;
    public String chargeStatusDes;
}
