package com.talsaza.femas.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import com.talsaza.femas.common.api.FemasBaseApi;

import org.syvarel.hybridx.utils.DeviceUtil;

import java.io.File;

public class FmSystemInfoUtil {

    /** Two operations closer than this count as one (a double tap). */
    private static final long FAST_OPERATE_MILLIS = 500;
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/app/Superuser.apk"};
    private static long sLastOperateTime;

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Rooted: a build signed with test keys, or an su binary in one of the usual places.
     */
    public static boolean isDeviceRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when the previous (accepted) operation was less than 500 ms ago
     */
    public static synchronized boolean isFastOperate() {
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - sLastOperateTime;
        if (sLastOperateTime > 0 && elapsed >= 0 && elapsed < FAST_OPERATE_MILLIS) {
            return true;
        }
        sLastOperateTime = now;
        return false;
    }

    /**
     * @return true when another of the app's pages is alive besides the given one
     */
    public static boolean isAppAlreadyRunning(Context context) {
        return FemasBaseApi.getInstance().hasOtherActivities(context);
    }

    /**
     * Opens the app's page in the app store (marketPackage, or any store when empty).
     */
    public static void goAppShop(Activity activity, String packageName, String marketPackage) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (FmStringUtil.isNotEmpty(marketPackage)) {
            intent.setPackage(marketPackage);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static String getDeviceId(Context context) {
        return DeviceUtil.getDeviceId(context);
    }
}
