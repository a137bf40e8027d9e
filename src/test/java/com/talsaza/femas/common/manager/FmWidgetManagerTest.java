/*
 * Checks FmWidgetManager's alert, confirm, loading, notification and toast helpers against
 * Robolectric's shadows, which record the latest dialog and every toast shown. Dialog views are
 * found by the fm_dialog ids of the library's layout.
 */
package com.talsaza.femas.common.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talsaza.femas.common.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FmWidgetManagerTest {

    private final AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);

    @Test
    public void alertConfirmLoadingAndNotification() {
        FmWidgetManager.alert(activity, "余额不足");
        // getLatestDialog returns the most recently shown dialog, so each check must follow its
        // own call.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("余额不足", ((TextView) alert.findViewById(R.id.fm_dialog_content)).getText().toString());

        List<Boolean> answers = new ArrayList<>();
        // A null title is allowed. answers::add receives true when the positive button is pressed.
        FmWidgetManager.confirm(activity, null, "确认下单?", answers::add);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.fm_dialog_positive).performClick();
        assertEquals(List.of(true), answers);

        FmWidgetManager.showLoading(activity);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // hideLoading takes no activity, so the manager keeps the loading dialog itself between
        // the two calls.
        FmWidgetManager.hideLoading();
        assertFalse(loading.isShowing());

        FmWidgetManager.showNotification(activity, "成交回报", "已成交 1 手");
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow notification manager records every posted notification, and the first one is
        // the one just shown.
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("成交回报", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theSameToastWithinTwoSecondsIsDropped() {
        FmWidgetManager.toast(activity, "网络异常");
        FmWidgetManager.toast(activity, "网络异常");
        // The second identical message within the window is not shown.
        assertEquals(1, ShadowToast.shownToastCount());
        // another message shows at once and clears the record of the first
        FmWidgetManager.toast(activity, "已保存");
        FmWidgetManager.toast(activity, "网络异常");
        // There are three toasts: the first message, the other one, and the first again, since
        // only the last message is remembered.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void aToastFromAWorkerThreadShowsOnTheMainThread() throws InterruptedException {
        Thread worker = new Thread(() -> FmWidgetManager.toast(activity.getApplicationContext(), "已上传"));
        worker.start();
        // The worker must end within the timeout, which shows that toast does not block a
        // background thread waiting on the main thread.
        worker.join(2000);
        assertFalse(worker.isAlive());
        // The toast is posted to the main looper, so it appears only after the looper is drained.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已上传", ShadowToast.getTextOfLatestToast());
    }
}
