package com.talsaza.femas.common.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.talsaza.femas.common.manager.FmStorageManager;

/**
 * Base of the SDK's pages: inflates the layout given by setContentView(), applies the full screen
 * and keep-screen-on choices, and reads the "uri" and "params" extras.
 */
public abstract class FmBaseActivity extends AppCompatActivity {

    protected SharedPreferences sharedPreferences;
    protected String mPageUri;
    protected String mPageParams;

    /**
     * @return the layout resource of the page
     */
    protected abstract int setContentView();

    protected boolean isFullScreen() {
        return false;
    }

    protected boolean isKeepScreenOn() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (isFullScreen()) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (isKeepScreenOn()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        sharedPreferences = FmStorageManager.getFmSharedPreferences(this);
        Intent intent = getIntent();
        if (intent != null) {
            mPageUri = intent.getStringExtra("uri");
            mPageParams = intent.getStringExtra("params");
        }
        setContentView(setContentView());
    }
}
