/*
 * Central helpers for page flow: forwarding activity results to fragments, setting the status bar
 * text colour, and starting activities that carry uri, params and options string extras. The H5
 * and remote H5 openers only pick FmHybridActivity or FmRemoteActivity and delegate to
 * openActivity or openActivityForResult, which report success as a boolean instead of throwing.
 */
package com.talsaza.femas.common.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.talsaza.femas.common.activity.FmHybridActivity;
import com.talsaza.femas.common.activity.FmRemoteActivity;
import com.talsaza.femas.common.FmLogUtil;
import com.talsaza.femas.common.util.FmContextUtil;
import com.talsaza.femas.common.util.FmStringUtil;

public class FmPageManager {

    private final static String TAG = "FmPageManager";

    /////////////////////////////////////////////
    //  数据传递相关
    /////////////////////////////////////////////

    /**
     * 子fragment 返回
     *
     * @param activity    子fragment对应的Activity
     * @param requestCode rc
     * @param resultCode  rc
     * @param data        rc
     */
    private static void dispatchActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
        // Only fragments held by the activity's support fragment manager get the result; fragments
        // nested in a fragment's child manager are not reached.
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment;

        for (int i = 0; i < fm.getFragments().size(); i++) {
            fragment = fm.getFragments().get(i);
            if (fragment == null) {
                FmLogUtil.log(TAG, "Activity result no fragment exists for requestCode: " + requestCode);
            } else {
                // Every fragment receives every result, so each must check requestCode itself.
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * app 页面返回至子页面返回
     *
     * @param activity    子fragment对应的Activity
     * @param requestCode rc
     * @param resultCode  rc
     * @param data        rc
     */
    public static void onFragmentActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
        dispatchActivityResult(activity, requestCode, resultCode, data);
        FmLogUtil.log(TAG, "onFragmentActivityResult: " + requestCode + " / " + resultCode);
    }

    /**
     * Applies the style to the whole activity window, not to a single fragment.
     */
    public static void onFragmentTopBarSetForegroundStyle(Activity fragmentActivity, String style) {
        onStatusBarSetStyle(fragmentActivity, style);
    }

    /**
     * 状态栏样式为字体用白色
     */
    public final static String FM_STATUS_BAR_STYLE_DARK = "light";

    /**
     * 状态栏样式为字体用黑色
     */
    public final static String FM_STATUS_BAR_STYLE_LIGHT = "dark";

    /**
     * 适配Android6.0以后状态栏
     */
    public static void onStatusBarSetStyle(Activity activity) {
        // A light status bar colour selects FM_STATUS_BAR_STYLE_LIGHT, which the two-argument
        // overload turns into the LIGHT_STATUS_BAR flag; any other colour takes the other branch.
        boolean isLight = FmContextUtil.isLightColor(activity.getWindow().getStatusBarColor());
        onStatusBarSetStyle(activity, isLight ? FM_STATUS_BAR_STYLE_LIGHT : FM_STATUS_BAR_STYLE_DARK);
    }

    /**
     * 适配Android6.0以后状态栏
     *
     * @param style dark light
     */
    public static void onStatusBarSetStyle(Activity activity, String style) {
        // All current system UI flags are kept except LAYOUT_STABLE and LIGHT_STATUS_BAR, which
        // are cleared so that exactly one of them is set again below.
        int newUi = 0;

        View decorView = activity.getWindow().getDecorView();
        // get current ui
        int currentUi = decorView.getSystemUiVisibility();
        // start from current ui
        newUi |= currentUi;
        // clear LAYOUT_STABLE
        newUi &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // clear LIGHT_STATUS_BAR
        newUi &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

        // Android 6.0+
        final WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(activity.getWindow().getDecorView());

        // The style is compared case-insensitively with the constant's value; null or any other
        // string, including FM_STATUS_BAR_STYLE_DARK, falls to the else branch.
        if (FM_STATUS_BAR_STYLE_LIGHT.equalsIgnoreCase(style)) {
            // light
            newUi |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // The appearance is set both through the insets controller, when one is available, and
            // through the legacy flags written at the end.
            if (windowInsetsController != null) {
                windowInsetsController.setAppearanceLightStatusBars(true);
            }
        } else {
            // dark
            newUi |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            if (windowInsetsController != null) {
                windowInsetsController.setAppearanceLightStatusBars(false);
            }
        }
        decorView.setSystemUiVisibility(newUi);
    }

    /**
     * 打开一个“页面”
     */
    public static boolean openActivity(final Context context, final Class<?> cls) {
        return openActivity(context, cls, null, null, null);
    }

    /**
     * 打开一个“页面”
     */
    public static boolean openActivity(final Context context, final Class<?> cls, final String uri, final String params, final String options) {
        // The three extras are added on every call, even when null, so the target can always read
        // them under these keys.
        Intent intent = new Intent(context, cls);
        intent.putExtra("uri", uri);
        intent.putExtra("params", params);
        intent.putExtra("options", options);

        try {
            // 非Activity的context启动Activity需要FLAG_ACTIVITY_NEW_TASK
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // 打开独立的activity
            context.startActivity(intent);

            return true;
        } catch (Exception e) {
            // Any launch failure, such as no matching activity, is printed and reported as false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 打开一个“页面”
     */
    public static boolean openActivityForResult(Context context, Class<?> cls, int requestCode) {
        return openActivityForResult(context, cls, null, null, null, requestCode);
    }

    /**
     * 打开一个“页面”
     */
    public static boolean openActivityForResult(Context context, Class<?> cls, String uri, String params, String options, int requestCode) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("uri", uri);
        intent.putExtra("params", params);
        intent.putExtra("options", options);
        try {
            // Only an Activity can start for a result; any other context returns false without
            // starting anything.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 打开一个H5页面
     */
    public static boolean openH5(final Context context, final String uri, final String params, final String options) {
        return openActivity(context, FmHybridActivity.class, uri, params, options);
    }

    /**
     * 打开一个H5页面
     */
    public static boolean openH5ForResult(final Context context, final String uri, final String params, final String options, int requestCode) {
        return openActivityForResult(context, FmHybridActivity.class, uri, params, options, requestCode);
    }

    /**
     * 打开一个Remote H5页面 (通过服务端配置文件打开)
     */
    public static boolean openRemoteH5(final Context context, String uri, final String options) {
        // A uri without a query gets "?" plus the current milliseconds and ".html" appended, so
        // each open has a distinct URL; for example "a/client.html" at 123 ms becomes
        // "a/client.html?123.html". A uri that already has "?" passes unchanged.
        if (FmStringUtil.isNotEmpty(uri) && !uri.contains("?")) {
            uri += "?" + System.currentTimeMillis() + ".html";
        }
        return openActivity(context, FmRemoteActivity.class, uri, null, options);
    }

    /**
     * 打开一个Remote H5页面 (通过服务端配置文件打开)
     */
    public static boolean openRemoteH5ForResult(final Context context, String uri, final String options, int requestCode) {
        // Same timestamp suffix as openRemoteH5, then launched for a result, which needs an
        // Activity context.
        if (FmStringUtil.isNotEmpty(uri) && !uri.contains("?")) {
            uri += "?" + System.currentTimeMillis() + ".html";
        }
        return openActivityForResult(context, FmRemoteActivity.class, uri, null, options, requestCode);
    }
}
