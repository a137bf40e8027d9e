package org.syvarel.hybridx.manager;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;
import org.syvarel.hybridx.callback.HybridCallback;

/**
 * A module that a page calls by name: asyncHandle answers later (through the WebView),
 * syncHandle returns its answer at once.
 */
public abstract class BaseHandler {

    protected Activity activity;
    protected WebView webView;
    protected HybridCallback callback;

    public BaseHandler(Activity activity, WebView webView, HybridCallback callback) {
        this.activity = activity;
        this.webView = webView;
        this.callback = callback;
    }

    public abstract void asyncHandle(String action, JSONObject params);

    public abstract String syncHandle(String action, JSONObject params);
}
