/*
 * Probes the network setup: whether any current network has a VPN transport, and which HTTP proxy
 * the JVM system properties name.
 */
package com.lanvitor.scs.env.check;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.text.TextUtils;

import com.lanvitor.android.sdk.lib_device_control.BaseCapabilityKit;

/**
 * VPN and proxy probes of the device's network.
 */
public final class CheckUtils {

    public static boolean isVpnConnected() {
        try {
            // Needs BaseCapabilityKit to hold a context. A missing context or manager, or any
            // other failure, is caught and reported as no VPN.
            ConnectivityManager cm = (ConnectivityManager) BaseCapabilityKit.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * @return "host:port" of the system HTTP proxy, or "DIRECT" when there is none
     */
    public static String getProxyInfo() {
        // A missing or empty host means DIRECT; a host without a port is returned alone, without a
        // colon.
        String host = System.getProperty("http.proxyHost");
        if (TextUtils.isEmpty(host)) {
            return "DIRECT";
        }
        String port = System.getProperty("http.proxyPort");
        return TextUtils.isEmpty(port) ? host : host + ":" + port;
    }
}
