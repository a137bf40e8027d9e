package com.talsaza.femas.common;

import android.util.Log;

import com.talsaza.femas.common.api.FemasBaseApi;

/**
 * SDK log: written only when the app is debuggable (FemasBaseApi.isEnableDebug).
 */
public class FmLogUtil {

    public static void log(String tag, String msg) {
        if (FemasBaseApi.getInstance().isEnableDebug()) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
