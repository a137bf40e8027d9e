/*
 * Bridges a WebView page to native code: JavaScript calls postSyncMessage or postAsyncMessage with
 * a method name and a string, and the bridge reflectively invokes the public one-string method of
 * that name on itself, such as closePage, execute or openAppPageUrl. execute parses a JSON
 * description, looks up or loads an INativePlugin by class name, keeps one instance per class
 * name, and reports failures through the PluginContext callback. destroy clears the activity and
 * WebView and destroys every cached plugin; afterwards execute returns without acting and
 * postAsyncMessage posts nothing.
 */
package com.talsaza.femas.common.api.impl;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.talsaza.femas.common.api.FmHybridBridge;
import com.talsaza.femas.common.manager.FmPageManager;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

/**
 * femas 的js jsBridge
 */
public class CXHybridJsBridge implements FmHybridBridge {
    /**
     * Keyed by the class name string sent from JavaScript; entries are added lazily by execute and
     * removed only through destroyPlugin.
     */
    private final HashMap<String, INativePlugin> plugins;
    private WebView webView;
    private Activity activity;

    public CXHybridJsBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.plugins = new HashMap<>();
    }

    private void destroyPlugin(String className) {
        if (plugins.containsKey(className)) {
            INativePlugin plugin = plugins.get(className);
            if (plugin != null) {
                plugin.destroy();
            }
            plugins.remove(className);
        }
    }

    /**
     * 关闭当前页面
     */
    @Override
    public void closePage(String ignore) {
        Log.d("CXHybridJsBridge", "closePage: ");
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * 释放资源
     */
    public void destroy() {
        this.activity = null;
        this.webView = null;
        // Iterates over a copy because destroyPlugin removes entries, which would make iterating
        // the live key set throw ConcurrentModificationException.
        for (String className : new ArrayList<>(plugins.keySet())) {
            destroyPlugin(className);
        }
    }

    /**
     * 执行其他端插件
     */
    @Override
    public void execute(String plugin) {
        Log.d("CXHybridJsBridge", "execute: ");
        JSONObject obj = FmGsonUtil.fromJson(plugin);
        // optString yields an empty string for missing fields, so a missing className ends in the
        // "not found" callback.
        String className = obj.optString("className");
        String action = obj.optString("action");
        String params = obj.optString("params");
        String callback = obj.optString("callback");
        if (activity == null || webView == null) {
            return;
        }
        PluginContext pluginContext = new PluginContext(activity, webView, callback);
        // 获取或创建插件
        INativePlugin nativePlugin = null;
        // Only successfully created plugins are cached, so a class that cannot be loaded or is not
        // an INativePlugin is looked up again on every call; newInstance needs an accessible
        // no-argument constructor.
        if (plugins.containsKey(className)) {
            nativePlugin = plugins.get(className);
        } else {
            try {
                Class<?> clazz = Class.forName(className, false, CXHybridJsBridge.class.getClassLoader());
                if (INativePlugin.class.isAssignableFrom(clazz)) {
                    nativePlugin = (INativePlugin) clazz.newInstance();
                    plugins.put(className, nativePlugin);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (nativePlugin == null) {
            String msg = String.format("Plugin: %s not found", className);
            Log.e("CXHybridJsBridge", msg);
            pluginContext.callback(false, msg);
            return;
        }
        // Exceptions from the plugin are reported to the page as callback(false, message) instead
        // of propagating.
        try {
            nativePlugin.execute(pluginContext, action, params);
        } catch (Exception e) {
            String msg = String.format("Plugin: %s execute error: %s", className, e.getMessage());
            Log.e("CXHybridJsBridge", msg);
            pluginContext.callback(false, msg);
        }
    }

    /**
     * 跳转应用市场
     */
    @Override
    public void goAppStore(String ignore) {
        Log.d("CXHybridJsBridge", "goAppStore: ");
        FmSystemInfoUtil.goAppShop(activity, activity.getPackageName(), null);
    }

    /**
     * 跳转原生页面或者H5本地页面
     */
    @Override
    public void openAppPageUrl(String params) {
        Log.d("CXHybridJsBridge", "openAppPageUrl: ");
        FmPageManager.openH5(activity, params, null, null);
    }

    /**
     * 异步提交数据
     */
    @JavascriptInterface
    public void postAsyncMessage(String methodName, String data) {
        Log.d("CXHybridJsBridge", "postAsyncMessage: ");
        if (webView != null) {
            // View.post runs the invocation on the UI thread; getMethod finds only public methods
            // taking one String, and any lookup or invocation error is only logged, so the page
            // gets no reply.
            webView.post(() -> {
                try {
                    Method method = getClass().getMethod(methodName, String.class);
                    method.invoke(CXHybridJsBridge.this, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * 同步提交数据
     */
    @JavascriptInterface
    public void postSyncMessage(String methodName, String data) {
        Log.d("CXHybridJsBridge", "postSyncMessage: ");
        // Runs on the thread WebView uses for JavaScript interface calls, and the calling script
        // waits until the invoked method returns.
        try {
            Method method = getClass().getMethod(methodName, String.class);
            method.invoke(CXHybridJsBridge.this, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置微信分享等内容
     */
    @Override
    public void setWeChatShare(String params) {
        Log.d("CXHybridJsBridge", "setWeChatShare: ");
    }

}
