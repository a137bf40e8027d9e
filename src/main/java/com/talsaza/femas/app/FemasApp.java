package com.talsaza.femas.app;

import android.app.Application;

import org.syvarel.hybridx.ActivityStack;

/** The app: keeps ActivityStack up to date with every activity it creates and destroys. */
public class FemasApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActivityStack.getInstance().register(this);
    }
}
