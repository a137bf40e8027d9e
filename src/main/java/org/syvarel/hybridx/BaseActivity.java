/*
 * Base screen that reads its look from launch extras and manifest meta-data and applies it to the
 * window. onCreate takes the "uri" extra and the "options" JSON, then fills whatever is still
 * empty or zero from application meta-data (main page) and activity meta-data. It then picks a
 * theme and sets status bar colour, navigation bar colour, orientation, fullscreen and system UI
 * flags, in that order. setFullscreen and applySystemUi share isFullscreen, which applySystemUi
 * checks before touching any flags, and the lifecycle callbacks keep isStopped current so back
 * presses and key events are dropped while the activity is stopped or its state is saved.
 */
package org.syvarel.hybridx;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.utils.ColorParser;

public class BaseActivity extends AppCompatActivity {

    /**
     * True from onSaveInstanceState or onStop until the next onStart or onResume; while true
     * onBackPressed does nothing and onKeyDown consumes every key.
     */
    private boolean isStopped = false;
    protected String pageUri = null;
    protected String pageOptions = null;
    protected String pageTitle = null;
    protected String pageSubTitle = null;
    protected String topBarVisibility = null;
    protected String topBarForegroundStyle = null;
    /**
     * Colour fields use 0 as "not set": onCreate fills them from meta-data only while they are 0,
     * and the bar colour choices fall back to other colours when they are 0.
     */
    protected int topBarBackgroundColor = 0;
    protected int naviBarBackgroundColor = 0;
    /**
     * 1 portrait, 2 landscape with hidden bars, 3 unspecified; 0 or any other value leaves the
     * requested orientation untouched.
     */
    protected int orientations = 0;
    protected boolean isMainPage = false;
    protected boolean isFullscreen = false;
    protected int pageBackgroundColor = 0;
    protected boolean pageRefreshEnabled = false;
    protected boolean pageLoadMoreEnabled = false;
    protected boolean pageZoomDisabled = false;
    protected String pageScrollBarVisibility = null;

    protected void setFullscreen(boolean fullscreen)
    {
        // Stored before branching because applySystemUi returns at once while isFullscreen is
        // true; assigning it afterwards would leave the immersive flags in place when leaving
        // fullscreen.
        isFullscreen = fullscreen;
        if (fullscreen) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            applySystemUi();
        }
    }

    protected void setOrientation(int orientation)
    {
        if (orientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if(orientation == 2) {
            // Hide the status bar.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // In onCreate setFullscreen runs right after this, and when isFullscreen is false its
            // applySystemUi call replaces these visibility flags; the window FLAG_FULLSCREEN set
            // below is not cleared by that call.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if(orientation == 3) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void onBackPressed() {
        if (!isStopped) {
            super.onBackPressed();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
        Log.d("BaseActivity", "onCreate()");

        isStopped = false;

        Intent intent = getIntent();
        pageUri = intent.getStringExtra("uri");
        pageOptions = intent.getStringExtra("options");
        // With neither extra the screen counts as the main page, but any non-empty options JSON
        // resets isMainPage from its own isMainPage key, defaulting to false.
        if (pageUri == null && pageOptions == null) {
            isMainPage = true;
        }
        if (pageOptions != null && !pageOptions.isEmpty()) {
            try {
                JSONObject json = new JSONObject(pageOptions);
                // optString yields an empty string for a missing key, which is why the meta-data
                // fallbacks below test isEmpty as well as null.
                pageTitle = json.optString("title");
                pageSubTitle = json.optString("subTitle");
                topBarVisibility = json.optString("topBarVisibility");
                topBarForegroundStyle = json.optString("topBarForegroundStyle");
                topBarBackgroundColor = ColorParser.parseColor(json.optString("topBarBackgroundColor"));
                naviBarBackgroundColor = ColorParser.parseColor(json.optString("naviBarBackgroundColor"));
                // Missing orientations gives 0, for which setOrientation changes nothing.
                orientations = json.optInt("orientations", 0);
                isMainPage = json.optBoolean("isMainPage", false);
                isFullscreen = json.optBoolean("isFullscreen", false);
                pageBackgroundColor = ColorParser.parseColor(json.optString("pageBackgroundColor"));
                pageRefreshEnabled = json.optBoolean("pageRefreshEnabled", false);
                pageLoadMoreEnabled = json.optBoolean("pageLoadMoreEnabled", false);
                pageZoomDisabled = json.optBoolean("pageZoomDisabled", false);
                pageScrollBarVisibility = json.optString("pageScrollBarVisibility");
            } catch (JSONException e) {
                Log.e("BaseActivity", Log.getStackTraceString(e));
            }
        }

        ApplicationInfo app = null;
        try {
            app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (app != null && app.metaData != null) {
            if (pageUri == null) {
                // The application-level main-page entry is used only when the intent carried no
                // uri.
                pageUri = app.metaData.getString("main-page", null);
            }
        }

        ActivityInfo activity = null;
        try {
            activity = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Activity meta-data covers only the bar styles, the three colours, fullscreen and
        // scrollbar visibility; orientation, isMainPage and the refresh, load-more and zoom flags
        // come from the options alone, and fullscreen can only switch from false to true here.
        if (activity != null && activity.metaData != null) {
            if (topBarVisibility == null || topBarVisibility.isEmpty()) {
                topBarVisibility = activity.metaData.getString("topbar-visibility", null);
            }
            if (topBarForegroundStyle == null || topBarForegroundStyle.isEmpty()) {
                topBarForegroundStyle = activity.metaData.getString("topbar-foreground-style", null);
            }
            if (topBarBackgroundColor == 0) {
                topBarBackgroundColor = ColorParser.parseColor(activity.metaData.getString("topbar-background-color", null));
            }
            if (naviBarBackgroundColor == 0) {
                naviBarBackgroundColor = ColorParser.parseColor(activity.metaData.getString("navibar-background-color", null));
            }
            if (pageBackgroundColor == 0) {
                pageBackgroundColor = ColorParser.parseColor(activity.metaData.getString("page-background-color", null));
            }
            if (!isFullscreen) {
                isFullscreen = activity.metaData.getBoolean("fullscreen", false);
            }
            if (pageScrollBarVisibility == null || pageScrollBarVisibility.isEmpty()) {
                pageScrollBarVisibility = activity.metaData.getString("page-scrollbar-visibility", null);
            }
        }


        // Any foreground style other than dark, including null, selects ActivityThemeDark.
        if ("dark".equalsIgnoreCase(topBarForegroundStyle)) {
            // light topbar.
            // dark statusbar foreground.
            setTheme(R.style.ActivityThemeLight);
        } else {
            // dark topbar.
            // light statusbar foreground.
            setTheme(R.style.ActivityThemeDark);
        }

        if (topBarBackgroundColor != 0) {
            // The status bar gets a darker shade of the topbar colour, or black when none is set;
            // applySystemUi may later replace it.
            getWindow().setStatusBarColor(darkenColor(topBarBackgroundColor));
        } else {
            getWindow().setStatusBarColor(Color.BLACK);
        }

        // Navigation bar precedence: its own colour, then the topbar colour, then black.
        if (naviBarBackgroundColor != 0) {
            getWindow().setNavigationBarColor(naviBarBackgroundColor);
        } else if (topBarBackgroundColor != 0) {
            getWindow().setNavigationBarColor(topBarBackgroundColor);
        } else {
            // Default value.
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // Order matters: whatever visibility flags setOrientation sets are then replaced by
        // setFullscreen, either with the immersive set or through applySystemUi.
        setOrientation(orientations);
        setFullscreen(isFullscreen);

        // When not fullscreen this repeats the applySystemUi call already made inside
        // setFullscreen; in fullscreen it returns at once.
        applySystemUi();
        Log.d("BaseActivity", "BaseActivity.onCreate() isMainPage=" + isMainPage);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        Log.d("BaseActivity", "onDestroy() isMainPage=" + isMainPage);

        // Only logs; nothing else is done when the main page goes away.
        if (isMainPage) {
            Log.d("BaseActivity", "MainPage Destroyed, App Exit...");
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isStopped) {
			// Consumes the key so the default handling, including back, never runs while stopped.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isStopped = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Set here as well as in onStop, so input is already blocked once state is saved.
		isStopped = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		isStopped = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isStopped = true;
	}

    protected void applySystemUi()
    {
        if (isFullscreen) {
            return;
        }
        Window window = getWindow();
        // flags starts at 0 and replaces the whole visibility value at the end, so any immersive
        // or hide-navigation flags set earlier are cleared.
        int flags = 0;
        // In the hidden case the status bar turns transparent with content laid out behind it;
        // otherwise it takes darkenColor(topBarBackgroundColor), which is opaque black when that
        // colour is 0 because alpha is forced to 255.
        if ("hidden".equalsIgnoreCase(topBarVisibility)) {
            // Transparent statusbar, content laid out behind it.
            window.setStatusBarColor(Color.TRANSPARENT);
            flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        } else {
            // Statusbar with a darkened topbar background color.
            window.setStatusBarColor(darkenColor(topBarBackgroundColor));
        }
        // theme == 'dark'
        if ("dark".equalsIgnoreCase(topBarForegroundStyle)) {
            // dark statusbar foreground.
            flags = flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // Dark navigation-bar icons are requested only when no navigation bar colour was
            // configured.
            if (naviBarBackgroundColor == 0) {
                // Android 8.0+: dark navigationbar foreground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    flags = flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            }
        } else { // theme == 'light'
            flags = flags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            // theme == 'light'
            // Android 8.0 only
            if (naviBarBackgroundColor == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    flags = flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            }
        }

        window.getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Each channel loses a fifth, rounded down by integer division, and alpha is always 255:
     * 0xFF3366CC becomes 0xFF2952A4 (51 to 41, 102 to 82, 204 to 164), and a channel of 255
     * becomes 204.
     */
    protected int darkenColor(int color)
    {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red -= (red * 2) / 10;
        if (red < 0) {
            red = 0;
        }
        green -= (green * 2) / 10;
        if (green < 0) {
            green = 0;
        }
        blue -= (blue * 2) / 10;
        if (blue < 0) {
            blue = 0;
        }
        return Color.argb(255, red, green, blue);
    }

    protected void showToast(String msg)
    {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        // Shown centred on screen for the short duration.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
