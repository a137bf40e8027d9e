/*
 * Checks FmPageManager's navigation and status-bar helpers on a Robolectric FragmentActivity. The
 * openH5 calls start FmHybridActivity, the openRemoteH5 calls start FmRemoteActivity, and the page
 * address travels in the "uri" extra. Results are forwarded to attached fragments. Started
 * activities are read back from the shadow's queue, one entry per call.
 */
package com.talsaza.femas.common.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talsaza.femas.common.activity.FmHybridActivity;
import com.talsaza.femas.common.activity.FmRemoteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FmPageManagerTest {

    /**
     * setupActivity takes the activity through create, start and resume, so its window and
     * fragment manager can be used.
     */
    private final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);

    /**
     * Public and static with a no-argument constructor, so the fragment manager can create it. It
     * records only the request code it receives.
     */
    public static class ResultFragment extends Fragment {
        int requestCode;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
        }
    }

    @Test
    public void opensPagesForResultAndDispatchesResultsToFragments() {
        // Returns true once the page is started. The JSON arguments go along, but only the
        // component and uri are checked.
        assertTrue(FmPageManager.openH5(activity, "index_femas.html", "{\"pageName\":\"/quote\"}", "{}"));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(FmHybridActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("index_femas.html", page.getStringExtra("uri"));

        // Null arguments are accepted, and the request code 7 reaches startActivityForResult.
        assertTrue(FmPageManager.openH5ForResult(activity, "index.html", null, null, 7));
        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        ResultFragment fragment = new ResultFragment();
        // commitNow attaches the fragment at once, so it is present when the result is forwarded.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        // Forwards the result to the activity's fragments, and the data may be null.
        FmPageManager.onFragmentActivityResult(activity, 9, Activity.RESULT_OK, null);
        assertEquals(9, fragment.requestCode);
    }

    @Test
    public void aRemotePageWithoutQueryGetsATimeStamp() {
        FmPageManager.openRemoteH5(activity, "http://127.0.0.1/client.html", null);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(FmRemoteActivity.class.getName(), page.getComponent().getClassName());
        // A remote address with no query gains "?", then digits, then ".html".
        assertTrue(page.getStringExtra("uri").matches("http://127\\.0\\.0\\.1/client\\.html\\?\\d+\\.html"));

        FmPageManager.openRemoteH5ForResult(activity, "http://127.0.0.1/ad.html?id=3", null, 2);
        // An address that already has a query is passed through unchanged.
        assertEquals("http://127.0.0.1/ad.html?id=3", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("uri"));
    }

    @Test
    public void statusBarStyleSwitchesTheLightFlagKeepingOthers() {
        View decor = activity.getWindow().getDecorView();
        // FULLSCREEN has nothing to do with the style. It is set to check that it survives both
        // switches.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        FmPageManager.onStatusBarSetStyle(activity, FmPageManager.FM_STATUS_BAR_STYLE_LIGHT);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decor.getSystemUiVisibility());
        FmPageManager.onStatusBarSetStyle(activity, FmPageManager.FM_STATUS_BAR_STYLE_DARK);
        // The dark style removes LIGHT_STATUS_BAR and adds LAYOUT_STABLE, still keeping
        // FULLSCREEN.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.getSystemUiVisibility());

        // without a style, a light status bar colour asks for dark icons
        activity.getWindow().setStatusBarColor(Color.WHITE);
        FmPageManager.onStatusBarSetStyle(activity);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }
}
