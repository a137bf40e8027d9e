package org.syvarel.hybridx.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

public class ApkUtils {

    /** UpdateActivity.onActivityResult's request code for the unknown-sources permission. */
    public static final int REQUEST_INSTALL_PERMISSION = 2110;

    /**
     * Starts the system installer on the APK and returns 0. Without the permission to install
     * unknown apps it opens that setting (request 2110) and returns 1; -1 when nothing started.
     */
    public static int installApk(Activity activity, File apkFile) {
        try {
            if (!checkInstallPermission(activity)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, REQUEST_INSTALL_PERMISSION);
                return 1;
            }
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".hybridx.provider", apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            activity.startActivity(intent);
            return 0;
        } catch (Exception e) {
            Log.e("ApkUtils", "", e);
            return -1;
        }
    }

    /** Whether this app may install APKs (always before Android 8). */
    public static boolean checkInstallPermission(Activity activity) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }
}
