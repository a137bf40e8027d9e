/*
 * Checks whether fingerprint sign-in can be used on this device and runs one attempt with a
 * dialog. authenticate shows the dialog, then starts the service with a cancellation signal that
 * both dialog buttons share. Each service outcome and button press is routed to exactly one
 * AuthCallback method. A shared flag keeps the cancel error that follows a button press from being
 * reported as a second outcome.
 */
package org.syvarel.hybridx.views.fingerprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import org.syvarel.hybridx.R;

/**
 * Fingerprint authentication over the platform's fingerprint service, in a dialog that offers
 * "use password" (when asked for) and cancel.
 */
public class FingerprintAuth {

    /**
     * Callbacks arrive on the main thread, because authenticate passes no handler.
     */
    public interface AuthCallback {
        void onSucceeded();

        /** A finger was read but not recognised; the dialog stays for another try. */
        void onFailed();

        /**
         * A service error that ends the attempt (for example a lockout), delivered after the
         * dialog is dismissed.
         */
        void onError(int code, String error);

        void onUsePassword();

        void onCancel();
    }

    private final Activity activity;
    private final boolean usePassword;
    private final FingerprintManager manager;

    private FingerprintAuth(Activity activity, boolean usePassword) {
        this.activity = activity;
        this.usePassword = usePassword;
        // The service is only looked up on Android 6 or later; below that the manager stays null,
        // so the hardware and enrolment checks return false.
        this.manager = isVersionSupported() ? (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE) : null;
    }

    /** usePassword: the dialog offers "use password". */
    public static FingerprintAuth create(Activity activity, boolean usePassword) {
        return new FingerprintAuth(activity, usePassword);
    }

    public boolean isVersionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public boolean isHardwareDetected() {
        return manager != null && manager.isHardwareDetected();
    }

    /** Fingerprints can only be used behind a secure lock screen. */
    public boolean isFingerprintEnabled() {
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardSecure();
    }

    public boolean hasEnrolledFingerprints() {
        return manager != null && manager.hasEnrolledFingerprints();
    }

    /**
     * Every check must pass: Android 6 or later, a sensor, a secure lock screen and at least one
     * enrolled fingerprint.
     */
    public boolean isAvailable() {
        return isVersionSupported() && isHardwareDetected() && isFingerprintEnabled() && hasEnrolledFingerprints();
    }

    /**
     * Calls the manager directly, so it expects isAvailable() to have returned true first.
     */
    public void authenticate(final AuthCallback callback) {
        final CancellationSignal cancel = new CancellationSignal();
        // set once the dialog's own buttons ended it, so the service's "canceled" error is not passed on
        final boolean[] ended = {false};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.hybridx_fingerprint_title)
                .setMessage(R.string.hybridx_fingerprint_touch)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, (d, w) -> {
                    ended[0] = true;
                    // Cancelling makes the service report a cancel error afterwards; the flag set
                    // just before this suppresses that error.
                    cancel.cancel();
                    callback.onCancel();
                });
        if (usePassword) {
            builder.setPositiveButton(R.string.hybridx_fingerprint_password, (d, w) -> {
                ended[0] = true;
                cancel.cancel();
                callback.onUsePassword();
            });
        }
        final AlertDialog dialog = builder.show();
        // Passes no crypto object and flags 0, so this authenticates the user only and unlocks no
        // key.
        manager.authenticate(null, cancel, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                dialog.dismiss();
                callback.onSucceeded();
            }

            @Override
            public void onAuthenticationFailed() {
                // The dialog stays open and only its message changes, so the user can try again.
                dialog.setMessage(activity.getString(R.string.hybridx_fingerprint_retry));
                callback.onFailed();
            }

            @Override
            public void onAuthenticationError(int code, CharSequence error) {
                // Once a button has ended the attempt, its own callback has already been sent.
                if (ended[0]) {
                    return;
                }
                dialog.dismiss();
                callback.onError(code, String.valueOf(error));
            }
        }, null);
    }
}
