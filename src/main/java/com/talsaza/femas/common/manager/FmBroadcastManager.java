/*
 * Wraps LocalBroadcastManager so pages in the same process can register one receiver for several
 * actions, send an action with an optional string payload under the "data" extra, and unregister.
 * Each call goes through the application context, so the register and unregister calls may pass
 * different contexts of the same app.
 */
package com.talsaza.femas.common.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talsaza.femas.common.util.FmStringUtil;

/**
 * 页面广播管理
 */
public class FmBroadcastManager {

    /**
     * 监听广播
     *
     * @param context   上下文
     * @param actions   actions
     * @param receiver  监听对象
     */
    public static void listen(Context context, final String[] actions, BroadcastReceiver receiver) {
        // Any null or empty argument makes the call a silent no-op rather than registering an
        // empty filter.
        if (actions == null || actions.length == 0 || receiver == null || context == null) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }

        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(receiver, filter);
    }

    /**
     * 发送广播
     *
     * @param context 上下文
     * @param action  action
     * @param data    对应的数据
     */
    public static void send(Context context, String action, String data) {
        if (context == null || FmStringUtil.isNullOrEmpty(action)) {
            return;
        }
        Intent intent = new Intent(action);
        if (data != null) {
            // A non-null payload that FmStringUtil reports as empty is sent as "{}", while a null
            // payload adds no extra at all.
            if (FmStringUtil.isNullOrEmpty(data)) {
                intent.putExtra("data", "{}");
            } else {
                intent.putExtra("data", data);
            }
        }
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * 释放广播
     *
     * @param receiver 广播receiver
     */
    public static void unregisterReceiver(Context context, final BroadcastReceiver receiver) {
        if (receiver == null || context == null) {
            return;
        }
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(receiver);
    }
}
