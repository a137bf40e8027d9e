/*
 * Finds the device's IPv4 address as a dotted string. When Wi-Fi is the active connected network
 * it takes the Wi-Fi connection's address, otherwise it scans the network interfaces, and it
 * returns "" when the scan finds nothing.
 */
package com.talsaza.femas.deep.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The device's IP address.
 */
public class IPUtil {

    /**
     * On Wi-Fi the address the Wi-Fi connection holds, otherwise the first IPv4 address of a
     * network interface other than loopback; "" when there is none.
     */
    public static String getIPAddress(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only a connected Wi-Fi network takes the WifiManager path; mobile data, no active
        // network or a null ConnectivityManager fall through to the interface scan.
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ip = wifi.getConnectionInfo().getIpAddress();
            // The int holds the first octet in its low byte, so the bytes are read from low to
            // high: 0x0101A8C0 gives 192.168.1.1.
            return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // The first non-loopback IPv4 address in enumeration order wins, and IPv6
                    // addresses are skipped.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        return "";
    }
}
