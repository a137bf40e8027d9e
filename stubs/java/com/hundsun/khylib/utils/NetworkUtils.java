// Stand-in for the account-opening SDK's network helper (com.hundsun.khylib), which cannot be had.
package com.hundsun.khylib.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils {

    /** The device's addresses, IPv4 and IPv6, loopback left out, joined by ","; "" when none. */
    public static String getAllLocalIp() {
        StringBuilder ips = new StringBuilder();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        // an IPv6 address's "%interface" scope is left out
                        ips.append(ips.length() > 0 ? "," : "").append(address.getHostAddress().split("%")[0]);
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        return ips.toString();
    }
}
