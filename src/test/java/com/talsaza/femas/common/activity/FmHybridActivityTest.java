/*
 * Opens FmHybridActivity on an asset page and drives the JavaScript bridge object it registers,
 * calling its methods as page script would. A synchronous execute message makes the activity load
 * an app plugin by class name. The plugin's answer has to come back as a script call evaluated in
 * the WebView. Asynchronous messages must open another page, open the store listing and finish the
 * activity, in that order. Destroying the activity must destroy the plugin.
 */
package com.talsaza.femas.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talsaza.femas.common.api.impl.CXHybridJsBridge;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

@RunWith(RobolectricTestRunner.class)
public class FmHybridActivityTest {

    /**
     * Static because the activity creates the plugin itself from its class name; the test has no
     * instance of it and reads what it did through this list.
     */
    static final List<String> calls = new ArrayList<>();

    /** an app plugin: answers with the params it got */
    public static class EchoPlugin implements INativePlugin {
        /**
         * Records the action, then answers success with the params unchanged. The activity turns
         * that into a call of the page callback: params "IF2406" with callback "app.onQuote" gives
         * app.onQuote(true,'IF2406').
         */
        @Override
        public void execute(PluginContext context, String action, String params) {
            calls.add(action);
            context.callback(true, params);
        }

        @Override
        public void destroy() {
            // Recording destroy lets the test check that tearing down the activity reaches its
            // plugins.
            calls.add("destroy");
        }
    }

    @Test
    public void thePagesBridgeRunsPluginsOpensPagesAndClosesThePage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FmHybridActivity.class).putExtra("uri", "index_femas.html");
        ActivityController<FmHybridActivity> controller = Robolectric.buildActivity(FmHybridActivity.class, intent).setup();
        FmHybridActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is the first child of the content view's first child; a change to the
        // activity's layout moves it and breaks this lookup.
        ShadowWebView webView = shadowOf((WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0));
        assertEquals("file:///android_asset/www/index_femas.html", webView.getLastLoadedUrl());
        CXHybridJsBridge bridge = (CXHybridJsBridge) webView.getJavascriptInterface(FmHybridActivity.JS_BRIDGE_NAME);

        bridge.postSyncMessage("execute", "{\"className\":\"" + EchoPlugin.class.getName()
                + "\",\"action\":\"subscribe\",\"params\":\"IF2406\",\"callback\":\"app.onQuote\"}");
        // The plugin's answer reaches the WebView through the main looper, so nothing is evaluated
        // until it idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("subscribe"), calls);
        assertTrue(webView.getLastEvaluatedJavascript().contains("app.onQuote(true,'IF2406')"));

        // All three messages are queued before a single idle and run in the order they were sent.
        bridge.postAsyncMessage("openAppPageUrl", "index_femas.html#/trade");
        bridge.postAsyncMessage("goAppStore", "");
        bridge.postAsyncMessage("closePage", "");
        shadowOf(Looper.getMainLooper()).idle();
        // the latest started comes first
        assertEquals("market://details?id=com.talsaza.femas.app", shadowOf(activity).getNextStartedActivity().getDataString());
        // The second pop is the page opened by openAppPageUrl, and its "#/trade" fragment stays
        // intact in the uri extra.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(FmHybridActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("index_femas.html#/trade", page.getStringExtra("uri"));
        assertTrue(activity.isFinishing());

        // Destroying the activity appends "destroy" after the earlier "subscribe", which shows the
        // plugin instance was kept and then released.
        controller.destroy();
        assertEquals(List.of("subscribe", "destroy"), calls);
    }
}
