// Stand-in for the Hundsun (UFX) system information SDK (com.hundsun.base), which cannot be had:
// collects this device's model, system version, network and time as "name=value|...".
package com.hundsun.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class HsSysInfoUtils {
    private static final String[] NAMES = {"model", "os", "network", "time"};
    private static final HsSysInfoUtils instance = new HsSysInfoUtils();
    private String[] values = new String[NAMES.length];

    public static HsSysInfoUtils getInstance() {
        return instance;
    }

    /** Collects the facts. */
    public void init(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        values = new String[]{Build.MODEL, "Android " + Build.VERSION.RELEASE,
                network == null ? null : network.getTypeName(), String.valueOf(System.currentTimeMillis())};
    }

    public String getSysInfo() {
        StringBuilder info = new StringBuilder();
        for (int i = 0; i < NAMES.length; i++) {
            info.append(i > 0 ? "|" : "").append(NAMES[i]).append('=').append(values[i] == null ? "" : values[i]);
        }
        return info.toString();
    }

    /** One "1" or "0" per fact: whether it was collected. */
    public String getSysInfoCompletion() {
        StringBuilder flags = new StringBuilder();
        for (String value : values) {
            flags.append(value == null || value.isEmpty() ? '0' : '1');
        }
        return flags.toString();
    }

    /** The count of facts not collected, "0" when complete. */
    public String getAbnormalType() {
        return String.valueOf(getSysInfoCompletion().replace("1", "").length());
    }

    /** The names of the facts not collected. */
    public String getDetailError() {
        StringBuilder error = new StringBuilder("not collected:");
        String flags = getSysInfoCompletion();
        for (int i = 0; i < NAMES.length; i++) {
            if (flags.charAt(i) == '0') {
                error.append(' ').append(NAMES[i]);
            }
        }
        return error.toString();
    }
}
