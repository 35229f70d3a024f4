/*
 * Filled by getDeviceNetConnectInfo only when a network is connected.
 */
package com.lanvitor.android.sdk.lib_device_control.bean;

/**
 * The active network: its type ("WIFI", "MOBILE", …) and this device's IP address on it.
 */
public class ConnectNetInfo {
    public String connectTypeDes;
    public String ipAddress;
}
