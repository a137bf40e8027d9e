package com.talsaza.femas.common.activity;

import android.os.Bundle;

import com.talsaza.femas.common.api.impl.CXHybridJsBridge;

import org.syvarel.hybridx.HybridActivity;

/**
 * The SDK's H5 page: the hybrid container's page ("uri", "params", "options") whose page also
 * reaches the SDK's bridge as window.CXHybridJsBridge (postAsyncMessage / postSyncMessage with a
 * method name and its data). "$IS_FEMAS_MAIN_PAGE" marks the SDK's main page, opened by the splash.
 */
public class FmHybridActivity extends HybridActivity {

    public static final String JS_BRIDGE_NAME = "CXHybridJsBridge";

    private CXHybridJsBridge jsBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("$IS_FEMAS_MAIN_PAGE", false)) {
            isMainPage = true;
        }
    }

    @Override
    protected void addJavascriptInterfaces() {
        super.addJavascriptInterfaces();
        jsBridge = new CXHybridJsBridge(this, webView);
        webView.addJavascriptInterface(jsBridge, JS_BRIDGE_NAME);
    }

    @Override
    protected void onDestroy() {
        // the bridge's plugins end with the page
        jsBridge.destroy();
        super.onDestroy();
    }
}
