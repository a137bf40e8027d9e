/*
 * Shows transient UI: toasts, a shared loading dialog, alert and confirm dialogs, and system
 * notifications. Dialog and toast calls hop to the main thread before touching views, and toasts
 * pass a de-duplication step that drops a repeat of the latest message within two seconds. The
 * loading dialog is held weakly in static state, so showLoading and hideLoading share one instance
 * that is rebuilt when missing or owned by another activity.
 */
package com.talsaza.femas.common.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.talsaza.femas.common.R;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.common.view.dialog.FmConfirmDialog;

import java.lang.ref.WeakReference;

/**
 * Toast管理
 */
public class FmWidgetManager {

    /**
     * Receives true when the positive button is pressed and false for the negative one.
     */
    public interface IConfirmCallback {

        void callBack(boolean isOk);
    }

    /**
     * Held weakly so this static field does not keep the dialog, and through it its activity,
     * alive; it may read null at any time.
     */
    private static WeakReference<AlertDialog> loadingDialog;

    /**
     * 创建加载进度条对话框 (致力于默认加载框)
     *
     * @param context context
     * @return AlertDialog
     */
    private static AlertDialog createLoadingDialog(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.FemasLoadingDialogTheme);
        builder.setView(R.layout.fm_dialog_common_loading);
        builder.setCancelable(false);

        return builder.create();
    }

    public static void alert(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Only one button, the negative one labelled with femas_ok, is shown because the positive
        // button is hidden.
        activity.runOnUiThread(() -> new FmConfirmDialog.Builder<>(activity)
                .setTitle(activity.getString(R.string.femas_tips))
                .setContent(message)
                .setNegativeButton(activity.getString(R.string.femas_ok))
                .setPositiveButtonVisibility(View.GONE)
                .build()
                .show());
    }

    /**
     * Holds at most one entry, the hash of the last shown message and its time; every caller
     * reaches showToastOnce through runOnUiThread, a main-looper post, or an isMainThread check.
     */
    private static final SparseArray<Long> recentToastTimes = new SparseArray<>(1);

    private static void showToastOnce(Context context, String message, int duration, int gravity) {
        int hashCode = message.hashCode();
        long now = System.currentTimeMillis();
        Long recentTime = recentToastTimes.get(hashCode);
        // A message equal by hash to the last one and shown under 2000 ms ago is dropped; two
        // different texts with the same hash also count as a repeat.
        if (recentTime != null) {
            if (now - recentTime < 2000) {
                return;
            }
        }
        Toast toast = Toast.makeText(context, message, duration);
        int yOffset = toast.getYOffset();
        // TOP uses the toast's default y offset as a positive distance, BOTTOM keeps it, and every
        // other gravity such as CENTER uses 0 so the toast sits exactly at that anchor.
        switch (gravity) {
            case Gravity.TOP:
                yOffset = Math.abs(yOffset);
                break;
            case Gravity.BOTTOM:
                break;
            default:
                yOffset = 0;
                break;
        }
        toast.setGravity(gravity, 0, yOffset);
        toast.show();
        // Clearing before put keeps only the latest message, so A at 0 ms, B at 500 ms, then A at
        // 1000 ms shows all three toasts.
        recentToastTimes.clear();
        recentToastTimes.put(hashCode, now);
    }

    public static void confirm(Activity activity, String title, String content, IConfirmCallback callback) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String confirmTitle = FmStringUtil.isNullOrEmpty(title) ? "" : title;
        activity.runOnUiThread(() -> new FmConfirmDialog.Builder<>(activity)
                .setTitle(confirmTitle)
                .setContent(content)
                .setPositiveButton(null, (dialog, which) -> {
                    // Each button dismisses the dialog before reporting, and a null callback just
                    // dismisses.
                    dialog.dismiss();
                    if (callback != null) {
                        callback.callBack(true);
                    }
                })
                .setNegativeButton(null, (dialog, which) -> {
                    dialog.dismiss();
                    if (callback != null) {
                        callback.callBack(false);
                    }
                })
                .build()
                .show());
    }

    public static void hideLoading() {
        // Only dismisses; the weak reference is kept so the next showLoading can reuse the same
        // dialog for the same activity.
        if (FmWidgetManager.loadingDialog != null) {
            AlertDialog dialog = FmWidgetManager.loadingDialog.get();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    public static void showLoading(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> {
            // The first call creates a dialog; a reference whose dialog was already collected
            // reads null below and is rebuilt.
            if (loadingDialog == null) {
                loadingDialog = new WeakReference<>(createLoadingDialog(activity));
            }
            AlertDialog dialog = loadingDialog.get();
            if (dialog != null && activity != dialog.getOwnerActivity()) {
                // 已经不是同一个Activity的Dialog, 重新创建，避免变成已经finish的Activity的内容
                dialog.dismiss();
                dialog = null;
            }
            if (dialog == null) {
                dialog = createLoadingDialog(activity);
                loadingDialog = new WeakReference<>(dialog);
            }
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        });
    }

    public static void showNotification(Context context, String title, String content) {
        FmWidgetManager.showNotification(context, title, content, null);
    }

    public static void showNotification(Context context, String title, String content, Intent intent) {
        final Context appContext = context.getApplicationContext();
        // The id is the current milliseconds cut to an int unless the intent carries a "msgId"
        // extra, which then also serves as the PendingIntent request code; with
        // FLAG_UPDATE_CURRENT a repeated msgId replaces the earlier PendingIntent's extras and the
        // earlier notification.
        int notifyId = (int) System.currentTimeMillis();
        PendingIntent contentIntent = null;
        if (intent != null) {
            notifyId = intent.getIntExtra("msgId", notifyId);
            contentIntent = PendingIntent.getActivity(appContext, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        Resources resources = appContext.getResources();
        // The icon falls back from the app's ic_launcher mipmap to the fm_bg_transparent drawable,
        // and with neither found no notification is posted.
        int iconId = resources.getIdentifier("ic_launcher", "mipmap", appContext.getPackageName());
        if (iconId == 0) iconId = resources.getIdentifier("fm_bg_transparent", "drawable", appContext.getPackageName());
        if (iconId == 0) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(appContext, appContext.getPackageName())
                    .setSmallIcon(iconId)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build();

            // The channel, named after the package, is registered before notify runs; on Android
            // 8.0 and later a notification on an unregistered channel is not shown.
            NotificationChannel notificationChannel = new NotificationChannel(appContext.getPackageName(),
                    "消息通知", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            notification = new Notification.Builder(appContext)
                    .setVibrate(new long[]{300, 300, 300, 300})
                    .setSound(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(iconId)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build();
        }
        notificationManager.notify(notifyId, notification);
    }

    public static void toast(Activity activity, String message) {
        FmWidgetManager.toast(activity, message, Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    public static void toast(Context context, String message) {
        FmWidgetManager.toast(context, message, Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    public static void toast(Context context, String message, int duration, int gravity) {
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }
        // A finishing Activity gets no toast; otherwise its UI thread is used, while other
        // contexts either show directly on the main thread or post to it.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()) return;
            activity.runOnUiThread(() -> showToastOnce(context.getApplicationContext(), message, duration, gravity));
        } else {
            if (FmSystemInfoUtil.isMainThread()) {
                showToastOnce(context.getApplicationContext(), message, duration, gravity);
            } else {
                // A worker thread has no Looper by default, and Toast needs one to show, so the
                // toast is posted to the main thread.
                new Handler(Looper.getMainLooper()).post(() -> showToastOnce(context.getApplicationContext(), message, duration, gravity));
            }
        }
    }
}
