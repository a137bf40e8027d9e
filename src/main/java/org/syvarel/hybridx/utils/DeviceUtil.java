package org.syvarel.hybridx.utils;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtil {

    /**
     * @return the device's ANDROID_ID (per app signing key and user), or "" when there is none
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
