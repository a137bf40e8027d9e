package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.talsaza.femas.app.CordovaMainActivity;

import org.robolectric.Robolectric;

/** The app's Cordova host started under Robolectric, with its start page's bridge as cordova.js sets it up. */
public class CordovaPage {
    public final CordovaMainActivity activity = Robolectric.buildActivity(CordovaMainActivity.class).setup().get();
    public final WebView webView = (WebView) activity.appView.getView();
    public final PluginManager pluginManager = activity.appView.getPluginManager();

    public CordovaPage() {
        // No page finishes loading under Robolectric: end the load's 20 s timer (real time), or its
        // "Application Error" AlertDialog shows in whatever test runs then.
        activity.appView.stopLoading();
    }

    /** cordova.js's "gap_init" prompt, with plugin results coming back through evaluateJavascript (mode 3). */
    public CordovaPage initBridge() {
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, activity.appView.getUrl(), "", "gap_init:3", result);
        return this;
    }

    /** What the page's last plugin callback was given, once the main looper ran. */
    public String lastCallback() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Waits up to 5 s for the condition (met on a plugin's worker thread or in what it posts to the main looper). */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
