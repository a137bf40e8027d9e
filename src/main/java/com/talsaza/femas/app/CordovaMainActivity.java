package com.talsaza.femas.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The Cordova host: loads the start page that res/xml/config.xml names, whose
 * {@code cordova.exec} calls reach the plugins that config.xml maps.
 */
public class CordovaMainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
