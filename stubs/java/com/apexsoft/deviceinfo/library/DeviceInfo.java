// Stand-in for the Apex device information SDK (com.apexsoft.deviceinfo.library), which cannot be
// had: collects this device's model, system version, network and time, unencrypted.
package com.apexsoft.deviceinfo.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class DeviceInfo {
    private final Context context;

    private DeviceInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DeviceInfo getInstance(Context context) {
        return new DeviceInfo(context);
    }

    /**
     * Facts joined by ";" (model, system version, network, time); the key index is given back as
     * the key version, the code counts the facts that could not be had.
     */
    public DeviceResult getInfo(int keyIndex, int format) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        String[] facts = {Build.MODEL, "Android " + Build.VERSION.RELEASE,
                network == null ? "" : network.getTypeName(), String.valueOf(System.currentTimeMillis())};
        int missing = 0;
        for (String fact : facts) {
            missing += fact == null || fact.isEmpty() ? 1 : 0;
        }
        return new DeviceResult(missing, String.join(";", facts), String.valueOf(keyIndex));
    }
}
