package com.talsaza.femas.deep.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.HashMap;

/**
 * The device's MAC address.
 */
public class MacUtil {
    /** What Wi-Fi reports when it hides the real address (Android 6 and later). */
    private static final String HIDDEN_MAC = "02:00:00:00:00:00";

    /**
     * The hardware address of the interface holding {@code ip}, else the Wi-Fi connection's when
     * it is not hidden; "" when neither is known. Where it came from goes into the report map.
     */
    public static String getMacAddress(Context context, String ip, HashMap<String, Object> reportParam) {
        try {
            NetworkInterface ni = TextUtils.isEmpty(ip) ? null : NetworkInterface.getByInetAddress(InetAddress.getByName(ip));
            byte[] hardware = ni == null ? null : ni.getHardwareAddress();
            if (hardware != null && hardware.length > 0) {
                StringBuilder mac = new StringBuilder();
                for (byte b : hardware) {
                    mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02X", b));
                }
                reportParam.put("macInterface", ni.getName());
                return mac.toString();
            }
        } catch (IOException e) {
            reportParam.put("macError", e.toString());
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String wifiMac = wifi == null ? null : wifi.getConnectionInfo().getMacAddress();
        reportParam.put("wifiMac", wifiMac);
        return wifiMac == null || HIDDEN_MAC.equals(wifiMac) ? "" : wifiMac;
    }
}
