/*
 * Checks that FmBroadcastManager delivers each sent data string to a receiver listening on the
 * given actions, and that delivery stops after unregistering. received collects each intent in
 * arrival order.
 */
package com.talsaza.femas.common.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FmBroadcastManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    private void send(String action, String data) {
        FmBroadcastManager.send(context, action, data);
        // The receiver is called only when the main looper runs, so the looper is drained before
        // any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listensToItsActionsUntilUnregistered() {
        FmBroadcastManager.listen(context, new String[]{"AGREE_APP_RULE", "OTHER"}, receiver);
        send("AGREE_APP_RULE", "{\"ok\":true}");
        send("OTHER", "x");
        assertEquals(2, received.size());
        // The data string arrives unchanged as the "data" extra.
        assertEquals("{\"ok\":true}", received.get(0).getStringExtra("data"));

        FmBroadcastManager.unregisterReceiver(context, receiver);
        send("AGREE_APP_RULE", "z");
        // After unregistering, the third send leaves the count at two.
        assertEquals(2, received.size());
    }

    @Test
    public void nullDataAddsNoExtraAndEmptyDataBecomesAnEmptyObject() {
        FmBroadcastManager.listen(context, new String[]{"A"}, receiver);
        send("A", null);
        send("A", "");
        // Null data adds no extra at all, while "" is replaced by "{}".
        assertFalse(received.get(0).hasExtra("data"));
        assertEquals("{}", received.get(1).getStringExtra("data"));
    }
}
