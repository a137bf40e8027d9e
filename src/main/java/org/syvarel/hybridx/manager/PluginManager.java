/*
 * Runs native plugins for the web page. asyncHandle reads the class name, action, JSON params and
 * JS callback name, and execute then loads the class by name on the UI thread, keeps one instance
 * per class and calls its execute with a fresh PluginContext. Failure to find, create or run a
 * plugin is reported back through that context as an unsuccessful callback. destroy lets the page
 * drop a cached instance so the next execute builds a new one.
 */
package org.syvarel.hybridx.manager;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import java.util.HashMap;

import org.json.JSONObject;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;
import org.syvarel.hybridx.callback.HybridCallback;

/**
 * 处理插件管理相关
 */
public class PluginManager extends BaseHandler {

    /**
     * Keyed by full class name; an entry lives from its first successful creation until destroy
     * removes it.
     */
    private final HashMap<String, INativePlugin> plugins = new HashMap<>();

    /**
     * 构造方法
     *
     * @param activity ：宿主Activity示例，可以为null
     * @param webView  ：WebView实例
     * @param callback ：回调实例
     */
    public PluginManager(Activity activity, WebView webView, HybridCallback callback) {
        super(activity, webView, callback);
    }

    /**
     * 执行插件某方法。
     * <p>
     * 以非阻塞和单例的模式执行插件的某方法；
     * WebView/activity为空时不调用；
     * className：插件的完整类名；
     * action：需要调用插件的方法名；
     * params：调用插件参数，JSON字符串；
     * callbackName：回调函数名；
     * 插件不存在或执行出错时以失败结果回调。
     */
    private void execute(final String className, final String action, final String params, final String callbackName) {
        Log.d("PluginManager", "execute()");
        if (webView == null) {
            return;
        }

        webView.post(() -> {
            if (activity == null) {
                return;
            }

            if (webView == null) {
                return;
            }

            // A new context is made for every call, so each call carries its own callback name
            // even when the plugin instance is reused.
            final PluginContext pluginCtx = new PluginContext(activity, webView, callbackName);
            INativePlugin pluginInstance = null;

            if (plugins.containsKey(className)) {
                pluginInstance = plugins.get(className);
            } else {
                try {
                    // The class is loaded without running static initializers and is only
                    // instantiated and cached if it implements INativePlugin. Any other class, a
                    // load failure or a constructor error leaves pluginInstance null with nothing
                    // cached, so the next call tries again.
                    final Class<?> pluginClass = Class.forName(className, false, PluginManager.class.getClassLoader());
                    if (INativePlugin.class.isAssignableFrom(pluginClass)) {
                        pluginInstance = (INativePlugin) pluginClass.newInstance();
                        plugins.put(className, pluginInstance);
                    }
                } catch (Exception e) {
                    Log.e("PluginManager", Log.getStackTraceString(e));
                }
            }

            if (null == pluginInstance) {
                final String msg = String.format("Plugin: %s not found", className);
                Log.e("PluginManager", msg);
                pluginCtx.callback(false, msg);
                return;
            }

            try {
                // An exception from the plugin becomes a failed callback carrying its message, and
                // the cached instance is kept for later calls.
                pluginInstance.execute(pluginCtx, action, params);
            } catch (Exception ex) {
                final String msg = String.format("Plugin: %s execute error: %s", className, ex.getMessage());
                Log.e("PluginManager", msg);
                pluginCtx.callback(false, msg);
            }
        });
    }

    @Override
    public void asyncHandle(String methodName, JSONObject jsonObject) {
        if (null == jsonObject) {
            return;
        }

        if ("execute".equals(methodName)) {
            execute(jsonObject.optString("className"),
                    jsonObject.optString("action"),
                    jsonObject.optString("params"),
                    jsonObject.optString("callback"));
        } else if ("destroy".equals(methodName)) {
            destroy(jsonObject.optString("className"));
        }
    }

    @Override
    public String syncHandle(String methodName, JSONObject jsonObject) {
        // No synchronous methods are offered; every name yields null.
        return null;
    }

    /**
     * 销毁实例中某个插件。
     * <p>
     * 在上述execute方法执行后，为了提高执行效率进行了单例的处理。当需要完全销毁某一插件时，用此方法进行销毁；
     * 插件不存在时不做处理；
     * className：销毁的插件的类名。
     *
     * @param className 销毁的插件的类名
     */
    private void destroy(String className) {
        // The plugin's own destroy runs before its entry is removed; a name that was never cached
        // is ignored.
        if (plugins.containsKey(className)) {
            final INativePlugin pluginInst = plugins.get(className);
            if (pluginInst != null) {
                pluginInst.destroy();
            }
            plugins.remove(className);
        }
    }

}
