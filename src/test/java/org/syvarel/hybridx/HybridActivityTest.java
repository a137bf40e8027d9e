package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.syvarel.hybridx.Pages.*;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opening a hybrid page with its options; the order of options and meta-data. */
@RunWith(RobolectricTestRunner.class)
public class HybridActivityTest {

    @Test
    public void launcherWithNoExtrasLoadsTheMainPageFromAssets() {
        // setup() runs the activity through create, start and resume, with no intent extras at
        // all.
        HybridActivity a = Robolectric.buildActivity(HybridActivity.class).setup().get();
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView(a)).getLastLoadedUrl());
        assertTrue(a.isMainPage);
        assertNotNull(bridge(a));
    }

    @Test
    public void pageOptionsAreApplied() {
        // orientations 2 is expected to give landscape, and pageScrollBarVisibility "hidden" to
        // turn off the vertical scroll bar.
        HybridActivity a = open("detail.html", null, "{\"title\":\"Detail\",\"subTitle\":\"sub\","
                + "\"topBarBackgroundColor\":\"#3366CC\",\"naviBarBackgroundColor\":\"#00FF00\",\"orientations\":2,"
                + "\"pageBackgroundColor\":\"#FF0000\",\"pageZoomDisabled\":true,\"pageScrollBarVisibility\":\"hidden\","
                + "\"isFullscreen\":true,\"pageRefreshEnabled\":true}");
        WebView web = webView(a);
        // The relative "detail.html" is resolved under the asset www directory.
        assertEquals("file:///android_asset/www/detail.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("Detail", a.getSupportActionBar().getTitle().toString());
        assertEquals("sub", a.getSupportActionBar().getSubtitle().toString());
        // The status bar takes the top bar colour with each channel at 80%: 0x33 becomes 0x29,
        // 0x66 becomes 0x52 and 0xCC becomes 0xA4, giving 0xFF2952A4.
        assertEquals(0xFF2952A4, a.getWindow().getStatusBarColor());
        // The navigation bar colour is used as given, made opaque: #00FF00 becomes 0xFF00FF00.
        assertEquals(0xFF00FF00, a.getWindow().getNavigationBarColor());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // Only the fullscreen bit of the decor view's flags is tested, so other flags do not
        // matter.
        assertNotEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(0xFFFF0000, shadowOf(web).getBackgroundColor());
        assertFalse(web.getSettings().supportZoom());
        assertFalse(web.isVerticalScrollBarEnabled());

        // the user pulls the page down: a refresh starts and reaches the page
        long t = SystemClock.uptimeMillis();
        // A down event at y 10 followed by an up event at y 900 after 300 ms, with no moves
        // between, is enough to count as a pull to refresh.
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 900, 0));
        // The refresh event carries an empty detail, so only the name comes before the bar.
        assertEquals("refresh|", lastEvent(a));
    }

    @Test
    public void remoteUriLoadsAsItIsWithTheTopBarHidden() {
        // An absolute https uri is not put under the asset directory.
        HybridActivity a = open("https://example.org/p.html", null, "{\"topBarVisibility\":\"hidden\"}");
        assertEquals("https://example.org/p.html", shadowOf(webView(a)).getLastLoadedUrl());
        assertFalse(a.getSupportActionBar().isShowing());
        // With the top bar hidden, the status bar colour stays 0 rather than a darkened top bar
        // colour.
        assertEquals(0, a.getWindow().getStatusBarColor());
    }

    @Test
    public void optionsComeBeforeActivityMetaDataWhichFillsWhatIsUnset() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), HybridActivity.class), 0);
        // Replaces any meta-data on the activity's info, and addOrUpdateActivity makes the
        // PackageManager return it when the activity starts.
        info.metaData = new Bundle();
        info.metaData.putString("topbar-background-color", "#FF0000");
        info.metaData.putString("page-background-color", "#00FF00");
        info.metaData.putString("topbar-foreground-style", "dark");
        info.metaData.putBoolean("fullscreen", true);
        shadowOf(pm).addOrUpdateActivity(info);

        // an option set wins; an unparsable colour counts as unset; fullscreen only turns on
        HybridActivity a = open("a.html", null, "{\"topBarBackgroundColor\":\"#3366CC\","
                + "\"pageBackgroundColor\":\"nope\",\"isFullscreen\":false}");
        // The option #3366CC wins over the meta-data red and is darkened the same way as in
        // pageOptionsAreApplied.
        assertEquals(0xFF2952A4, a.getWindow().getStatusBarColor());
        // "nope" cannot be parsed as a colour, so the meta-data green fills in.
        assertEquals(0xFF00FF00, shadowOf(webView(a)).getBackgroundColor());
        // The option false does not undo the meta-data true.
        assertTrue(a.isFullscreen);
        TypedValue fg = new TypedValue();
        a.getTheme().resolveAttribute(R.attr.ActionBarCustomViewForegroundColor, fg, true);
        // The "dark" foreground style picks the theme whose custom-view foreground attribute
        // points at the dark colour resource.
        assertEquals(R.color.hybridx_foreground_dark, fg.resourceId);
    }

    @Test
    public void remoteActivityGetsNoJavascriptInterface() {
        // Port 1 on the loopback address only has to be loaded, never served.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class)
                .putExtra("uri", "http://127.0.0.1:1/x").putExtra("options", "{\"title\":\"Web\"}");
        RemoteActivity a = open(RemoteActivity.class, intent);
        assertEquals("http://127.0.0.1:1/x", shadowOf(webView(a)).getLastLoadedUrl());
        assertEquals("Web", a.getSupportActionBar().getTitle().toString());
        // RemoteActivity still loads and titles the page but registers no bridge, so the lookup
        // returns null.
        assertNull(bridge(a));
    }
}
