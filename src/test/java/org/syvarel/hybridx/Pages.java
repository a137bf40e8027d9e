/*
 * Helpers for the hybrid page tests. They start a page from an intent under Robolectric and call
 * its registered JavascriptBridge the way page script would. They then read back what the native
 * side ran through the shadow WebView's last evaluated script. After every step that posts work,
 * the main looper is idled so callbacks, events and dialogs exist before a test checks them.
 */
package org.syvarel.hybridx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens hybrid pages under Robolectric and calls them as their page's JavaScript would. */
public final class Pages {

    public static HybridActivity open(String uri, String params, String options) {
        // A null params or options extra is stored as null, which the page reads as not given.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HybridActivity.class)
                .putExtra("uri", uri).putExtra("params", params).putExtra("options", options);
        return open(HybridActivity.class, intent);
    }

    public static <T extends HybridActivity> T open(Class<T> cls, Intent intent) {
        // setup() creates, starts and resumes the activity; the idle afterwards runs whatever it
        // posted while loading.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    public static WebView webView(HybridActivity activity) {
        return activity.webView;
    }

    public static HybridActivity.JavascriptBridge bridge(HybridActivity activity) {
        // Returns null when the activity registered nothing under that name, as RemoteActivity
        // does.
        return (HybridActivity.JavascriptBridge) shadowOf(activity.webView).getJavascriptInterface(HybridActivity.JS_INTERFACE_NAME);
    }

    /** window.HybridX.asyncHandle(module, action, params), then the posted work runs. */
    public static void async(HybridActivity activity, String module, String action, String params) {
        bridge(activity).asyncHandle(module, action, params);
        idle();
    }

    /**
     * No idle is needed, because the answer comes back as the return value.
     */
    public static String sync(HybridActivity activity, String module, String action, String params) {
        return bridge(activity).syncHandle(module, action, params);
    }

    /** The last script the native side ran in the page. */
    public static String lastJs(HybridActivity activity) {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /** The page event last dispatched, as "name|detail". */
    public static String lastEvent(HybridActivity activity) {
        String js = lastJs(activity);
        // A null script or one without a CustomEvent gives null, so callers can tell that no event
        // was sent.
        int at = js == null ? -1 : js.indexOf("new CustomEvent('");
        if (at < 0) {
            return null;
        }
        // 17 is the length of "new CustomEvent('", so rest starts at the event name.
        String rest = js.substring(at + 17);
        String name = rest.substring(0, rest.indexOf('\''));
        // Skips the 9 characters of "{detail:'" and ends at the last "'}". The two replaces then
        // turn escaped quotes and backslashes back, for example 'it\'s done' becomes it's done.
        String detail = rest.substring(rest.indexOf("{detail:'") + 9, rest.lastIndexOf("'}"));
        return name + "|" + detail.replace("\\'", "'").replace("\\\\", "\\");
    }

    /** The detail of the last "result" event, as JSON. */
    public static JSONObject lastResult(HybridActivity activity) throws JSONException {
        String event = lastEvent(activity);
        if (event == null || !event.startsWith("result|")) {
            throw new AssertionError("no result event: " + lastJs(activity));
        }
        // Strips the 7 characters of "result|" and parses the rest.
        return new JSONObject(event.substring(7));
    }

    /** The views the container lays over its WebView: loading, refresh, load-more. */
    public static View overlay(HybridActivity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view's first child holds the layers. Its first child is skipped, so index 0
        // is the loading view, 1 the refresh view and 2 the load-more view.
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index + 1);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
