/*
 * Drives the page-side "security" module of a HybridActivity under Robolectric. Each test first
 * calls device to set up fingerprint hardware, enrolled prints and lock-screen security. sync
 * returns the support code directly. async starts an authentication whose answer comes back as
 * JavaScript run on the page, read through lastJs. Authentication can end by fingerprint, or
 * through the positive dialog button, which falls back to the system credential screen.
 */
package org.syvarel.hybridx.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.syvarel.hybridx.Pages.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.syvarel.hybridx.HybridActivity;

/** Support code, fingerprint auth and the lock screen password. */
@RunWith(RobolectricTestRunner.class)
public class SecurityManagerTest {

    private HybridActivity a;
    private ShadowFingerprintManager fingerprints;

    /**
     * Opens a fresh page on every call, so each scenario starts from new shadows. Both keyguard
     * flags come from the one secure argument, so the two never disagree.
     */
    private void device(boolean hardware, boolean secure, int enrolled) {
        a = open("a.html", null, null);
        fingerprints = Shadow.extract(a.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(hardware);
        fingerprints.setDefaultFingerprints(enrolled);
        shadowOf(a.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(secure);
        shadowOf(a.getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
    }

    @Test
    public void supportCodeFollowsTheDevice() {
        // Each scenario changes one condition from the fully ready device, which answers "2": no
        // hardware gives "3", an unsecured lock screen gives "4" and no enrolled fingerprint gives
        // "6".
        device(false, true, 1);
        assertEquals("3", sync(a, "security", "support", null));
        device(true, false, 1);
        assertEquals("4", sync(a, "security", "support", null));
        device(true, true, 0);
        assertEquals("6", sync(a, "security", "support", null));
        device(true, true, 1);
        assertEquals("2", sync(a, "security", "support", null));
    }

    @Test
    public void fingerprintAuthAnswersThePage() {
        device(true, true, 1);
        // With a fingerprint ready, auth first shows a dialog and answers only once the sensor
        // reports.
        async(a, "security", "auth", "{\"useSysPwd\":true,\"callback\":\"onAuth\"}");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        fingerprints.authenticationSucceeds();
        idle();
        assertTrue(lastJs(a).contains("onAuth('true')"));
    }

    @Test
    public void usePasswordFallsBackToTheLockScreen() {
        device(true, true, 1);
        async(a, "security", "auth", "{\"useSysPwd\":true,\"callback\":\"onAuth\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button gives up the fingerprint for the lock-screen password, started for
        // result with request code 2009.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        IntentForResult lock = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2009, lock.requestCode);
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, lock.intent.getAction());
        // A cancelled credential screen reaches the page as the string 'false' passed to the named
        // callback.
        shadowOf(a).receiveResult(lock.intent, Activity.RESULT_CANCELED, null);
        assertTrue(lastJs(a).contains("onAuth('false')"));
    }

    @Test
    public void authWithoutAFingerprintAnswersFalseAndCallsOnlyAPlainName() {
        device(false, true, 1);
        async(a, "security", "auth", "{\"useSysPwd\":true,\"callback\":\"onAuth\"}");
        // Without fingerprint hardware, auth answers 'false' straight away, with no dialog to wait
        // on.
        assertTrue(lastJs(a).contains("onAuth('false')"));
        // A callback name containing a space must not be run. lastJs keeps the first call's text,
        // whereas running "on Auth('false')" would leave text that lacks "onAuth('false')".
        async(a, "security", "auth", "{\"useSysPwd\":true,\"callback\":\"on Auth\"}");
        assertTrue(lastJs(a).contains("onAuth('false')"));
    }
}
