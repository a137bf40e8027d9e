// Stand-in for the CTP terminal information collector (com.sfit.ctp.info), which cannot be had:
// collects this device's model, system version, network and time as "@"-joined UTF-8 bytes.
package com.sfit.ctp.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.nio.charset.StandardCharsets;

public class DeviceInfoManager {

    public static byte[] getCollectInfo(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        String info = "Android@" + Build.MODEL + "@" + Build.VERSION.RELEASE + "@"
                + (network == null ? "" : network.getTypeName()) + "@" + System.currentTimeMillis();
        return info.getBytes(StandardCharsets.UTF_8);
    }
}
