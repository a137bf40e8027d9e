/*
 * Drives FmPermissionHelper on a fresh AppCompatActivity and reads back what the shadows recorded:
 * the last permission request, the latest dialog and any started activity. Each test feeds answers
 * to onRequestPermissionsResult by hand, using the request code taken from the recorded request,
 * and counts listener calls in calls.
 */
package com.talsaza.femas.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talsaza.femas.common.R;
import com.talsaza.femas.common.manager.FmStorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

/** Forced and unforced requests, the rationale and settings dialogs, the 48-hour rule. */
@RunWith(RobolectricTestRunner.class)
public class FmPermissionHelperTest {

    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    /**
     * One denied result, matching CAMERA in length.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};
    private int calls;
    private final FmPermissionHelper.OnPermissionListener listener = () -> calls++;
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // A new activity for each test, so the recorded permission request starts empty.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private PermissionsRequest lastRequest() {
        // Null when no request has been made on this activity.
        return shadowOf(activity).getLastRequestedPermission();
    }

    /**
     * Presses the positive button of the newest dialog and returns that dialog.
     */
    private static Dialog clickPositive() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.fm_dialog_positive).performClick();
        return dialog;
    }

    @Test
    public void forcedRequestCallsBackOnlyWhenGranted() {
        // a listener that only the request holds, through a collection
        FmPermissionHelper.requestForcePermissions(activity, CAMERA, "tip", () -> calls++);
        // Collecting garbage right after the call would leave calls at zero later if the listener
        // were held only weakly.
        System.gc();
        assertArrayEquals(CAMERA, lastRequest().requestedPermissions);
        // Forced requests choose their own code, so it is read back rather than assumed.
        int code = lastRequest().requestCode;

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA[0], true);
        // The permission is denied while a rationale may still be shown. The helper handles the
        // result and returns true, but neither calls back nor opens a dialog.
        assertTrue(FmPermissionHelper.onRequestPermissionsResult(activity, code, CAMERA, DENIED));
        assertEquals(0, calls);
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // The listener runs once the permission is granted both in the result array and in the
        // package state.
        FmPermissionHelper.onRequestPermissionsResult(activity, code, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, calls);
        // The request is finished, so its code is no longer recognised and false is returned.
        assertFalse(FmPermissionHelper.onRequestPermissionsResult(activity, code, CAMERA, DENIED));
    }

    @Test
    public void forcedRequestShowsRationaleThenSettingsDialog() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA[0], true);
        FmPermissionHelper.requestForcePermissions(activity, CAMERA, "camera tip", listener);
        // A rationale is due, so no request is made until the dialog is accepted.
        assertNull(lastRequest());
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals("camera tip", ((TextView) rationale.findViewById(R.id.fm_dialog_content)).getText().toString());
        // The negative button is hidden, so the forced rationale offers only going on.
        assertEquals(View.GONE, rationale.findViewById(R.id.fm_dialog_negative).getVisibility());
        clickPositive();
        assertArrayEquals(CAMERA, lastRequest().requestedPermissions);

        // Denied for good: the settings dialog, which cannot be refused, opens the app's settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA[0], false);
        FmPermissionHelper.onRequestPermissionsResult(activity, lastRequest().requestCode, CAMERA, DENIED);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertNotSame(rationale, settings);
        // The settings text is the tip, a newline, then the rationale_ask_again string.
        assertEquals("camera tip\n" + activity.getString(R.string.rationale_ask_again),
                ((TextView) settings.findViewById(R.id.fm_dialog_content)).getText().toString());
        assertEquals(View.GONE, settings.findViewById(R.id.fm_dialog_negative).getVisibility());
        clickPositive();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The intent opens this app's details page through its package URI.
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
        assertFalse(settings.isShowing());
        // Going to settings does not count as a grant.
        assertEquals(0, calls);
    }

    @Test
    public void unforcedRequestAsksAtMostOnceIn48Hours() {
        FmPermissionHelper.requestUnForcePermissions(activity, CAMERA, "tip", 77, listener);
        PermissionsRequest first = lastRequest();
        // Unforced requests use the caller's code, here 77.
        assertEquals(77, first.requestCode);
        // An unforced request completes whatever the answer.
        assertTrue(FmPermissionHelper.onRequestPermissionsResult(activity, 77, CAMERA, DENIED));
        assertEquals(1, calls);

        FmPermissionHelper.requestUnForcePermissions(activity, CAMERA, "tip", 77, listener);
        // Within 48 hours no new request is made, so the same recorded request is still the last
        // one.
        assertSame(first, lastRequest());
        // The listener is called at once instead.
        assertEquals(2, calls);

        // The time of the last ask is kept under "fm_permission_" plus the code. Setting it 49
        // hours back, 176,400,000 ms, passes the 48-hour limit.
        FmStorageManager.setItem(activity, "fm_permission_77", System.currentTimeMillis() - 49L * 3600 * 1000);
        FmPermissionHelper.requestUnForcePermissions(activity, CAMERA, "tip", 77, listener);
        assertNotSame(first, lastRequest());
        // The new request has not been answered yet, so the count stays at two.
        assertEquals(2, calls);
    }
}
