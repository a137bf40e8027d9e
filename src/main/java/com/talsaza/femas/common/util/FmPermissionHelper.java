/*
 * Requests runtime permissions for an Activity or Fragment host through EasyPermissions and runs a
 * listener once the outcome is settled. Each request is stored in a shared static table under its
 * request code, with its permissions, a force flag, a tip and the listener. The host must pass its
 * permission results to onRequestPermissionsResult, which finds the entry by code. Unforced
 * requests run the listener on any result. Forced ones go to a receiver that runs it only when
 * every permission is held, or offers the app's settings screen after a permanent denial.
 */
package com.talsaza.femas.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talsaza.femas.common.R;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.view.dialog.FmConfirmDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;
import pub.devrel.easypermissions.helper.BaseSupportPermissionsHelper;

public class FmPermissionHelper {
    /**
     * Shared by every host; an entry leaves only through callBack, by being overwritten under the
     * same code, or by the clear-all at ten entries.
     */
    private static final PermissionArray pendingRequests = new PermissionArray();

    /**
     * Keeps four parallel tables keyed by request code: the permissions in the array itself, plus
     * the force flag, tip and listener beside it. put and remove keep all four in step.
     */
    private static class PermissionArray extends SparseArray<String[]> {

        private final SparseBooleanArray forceFlags = new SparseBooleanArray();
        private final SparseArray<String> tips = new SparseArray<>();
        private final SparseArray<OnPermissionListener> listeners = new SparseArray<>();

        /**
         * The listener runs at most once, and then the whole entry is dropped.
         */
        public final void callBack(int requestCode) {
            OnPermissionListener listener = listeners.get(requestCode);
            if (listener != null) {
                listener.callBack();
            }
            remove(requestCode);
        }

        public final String getTip(int requestCode) {
            return tips.get(requestCode);
        }

        public final boolean isForce(int requestCode) {
            return forceFlags.get(requestCode, false);
        }

        public final void put(int requestCode, @NonNull String[] permissions,
                              boolean force, String tip) {
            put(requestCode, permissions, force, tip, null);
        }

        public final void put(int requestCode, @NonNull String[] permissions,
                              boolean force,
                              String tip,
                              @Nullable OnPermissionListener listener
        ) {
            // When ten requests are pending, all of them are dropped before the new one is added,
            // so listeners of those older requests never run.
            if (size() >= 10) {
                clear();
                forceFlags.clear();
                tips.clear();
                listeners.clear();
            }

            super.put(requestCode, permissions);
            forceFlags.put(requestCode, force);
            tips.put(requestCode, tip);
            // With a null listener, an earlier listener stored under the same code is kept.
            if (listener != null) {
                // Held until the result comes, so a listener that only the request knows still runs.
                listeners.put(requestCode, listener);
            }
        }

        @Override
        public final void remove(int key) {
            super.remove(key);
            forceFlags.delete(key);
            tips.remove(key);
            listeners.remove(key);
        }
    }

    /**
     * Forwards every call to the wrapped helper except the rationale step. The constructors reuse
     * the wrapped helper's host, so the base class sees the same Activity or Fragment.
     */
    private static class FmPermissionsHelperProxy<T> extends BaseSupportPermissionsHelper<T> {
        private final BaseSupportPermissionsHelper<T> delegate;
        private final boolean showRationale;

        private FmPermissionsHelperProxy(T host,
                                         BaseSupportPermissionsHelper<T> delegate,
                                         boolean showRationale
        ) {
            super(host);
            this.delegate = delegate;
            this.showRationale = showRationale;
        }

        public FmPermissionsHelperProxy(BaseSupportPermissionsHelper<T> delegate) {
            this(delegate.getHost(), delegate, false);
        }

        @SuppressWarnings("SameParameterValue")
        public FmPermissionsHelperProxy(BaseSupportPermissionsHelper<T> delegate,
                                        boolean showRationale
        ) {
            this(delegate.getHost(), delegate, showRationale);
        }

        @Override
        public void directRequestPermissions(int code, @NonNull String... perms) {
            delegate.directRequestPermissions(code, perms);
        }

        @Override
        public Context getContext() {
            return delegate.getContext();
        }

        @Override
        public FragmentManager getSupportFragmentManager() {
            return delegate.getSupportFragmentManager();
        }

        @Override
        public boolean shouldShowRequestPermissionRationale(@NonNull String perm) {
            return delegate.shouldShowRequestPermissionRationale(perm);
        }

        @Override
        public void showRequestPermissionRationale(
                @NonNull String rationale, @Nullable String positiveButton,
                @Nullable String negativeButton, int theme,
                int requestCode, @NonNull String... perms
        ) {
            // Unforced requests skip the rationale and go straight to the system prompt.
            if (!showRationale) {
                delegate.directRequestPermissions(requestCode, perms);
                return;
            }

            // showRationale is true here, so the negative button is hidden. Because the dialog
            // cannot be cancelled, it can only be left through the positive button, which asks the
            // system for the permissions.
            final FmConfirmDialog dialog = new FmConfirmDialog.Builder<>(getContext())
                    .setContent(rationale)
                    .setPositiveButton(positiveButton, (confirmDialog, which) -> {
                        delegate.directRequestPermissions(requestCode, perms);
                        confirmDialog.dismiss();
                    })
                    .setNegativeButtonVisibility(showRationale ? View.GONE : View.VISIBLE)
                    .build();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Receives the granted and denied lists that EasyPermissions works out for forced requests. It
     * uses the host to check permissions and to build the settings dialog.
     */
    private static class Receiver implements EasyPermissions.PermissionCallbacks {

        private final Object host;

        public Receiver(Object host) {
            this.host = host;
        }

        @Override
        public void onRequestPermissionsResult(
                int requestCode, @NonNull String[] permissions,
                @NonNull int[] grantResults
        ) {
        }

        @Override
        public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
            // A request whose entry is unforced or already gone reads as not forced here, and its
            // entry is simply closed out.
            boolean force = pendingRequests.isForce(requestCode);
            if (!force) {
                pendingRequests.callBack(requestCode);
                return;
            }

            Context context = null;
            boolean permanentlyDenied = false;

            if (host instanceof Activity) {
                Activity activity = (Activity) host;
                context = activity;
                permanentlyDenied = EasyPermissions.somePermissionPermanentlyDenied(activity, perms);
            }

            if (host instanceof Fragment) {
                Fragment fragment = (Fragment) host;
                context = fragment.getContext();
                permanentlyDenied = EasyPermissions.somePermissionPermanentlyDenied(fragment, perms);
            }

            // When the user can still be asked, nothing is shown and the entry stays pending. Only
            // a permanent denial leads to this dialog, whose button opens the app's details page
            // in system settings, where the permission can be granted by hand.
            if (permanentlyDenied) {
                String tip = pendingRequests.getTip(requestCode);
                final Context ctx = context;
                FmConfirmDialog dialog = new FmConfirmDialog.Builder<>(context)
                        .setContent(tip + "\n" + context.getString(R.string.rationale_ask_again))
                        .setPositiveButton(context.getString(R.string.fm_go_shouquan), (confirmDialog, which) -> {
                            Uri uri = Uri.parse("package:" + ctx.getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                            ctx.startActivity(intent);
                            confirmDialog.dismiss();
                        }).setNegativeButtonVisibility(force ? View.GONE : View.VISIBLE)
                        .build();
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        @Override
        public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
            // A partial grant can be reported here, so the listener runs only once every stored
            // permission is held; the rest is left to the deny path.
            String[] permissions = pendingRequests.get(requestCode);

            if (host instanceof Activity && hasPermissions((Activity) host, permissions)) {
                pendingRequests.callBack(requestCode);
            }

            if (host instanceof Fragment) {
                Fragment fragment = (Fragment) host;
                Context context = fragment.getContext();
                // A fragment with no context cannot be checked, so its entry is closed out and its
                // listener runs.
                if (context == null) {
                    pendingRequests.callBack(requestCode);
                    return;
                }

                if (hasPermissions(context, permissions)) {
                    pendingRequests.callBack(requestCode);
                }
            }
        }
    }

    private static void requestPermissionsInternal(Object host,
                                                   String[] perms,
                                                   String tip,
                                                   boolean showRationale,
                                                   int requestCode,
                                                   @Nullable OnPermissionListener listener
    ) {
        // Reduces the code modulo 65535 so it fits in 16 bits, e.g. 70000 becomes 4465. The host
        // receives this reduced code back, and the table is keyed by it.
        requestCode = Math.abs(requestCode) % 65535;

        if (host instanceof Activity) {
            Activity activity = (Activity) host;

            // Stored before the check, so callBack finds the listener whether the permissions are
            // already held or the result comes later. The force flag stored is showRationale.
            pendingRequests.put(requestCode, perms, showRationale, tip, listener);

            // Already granted: the listener runs now and no prompt is shown.
            if (hasPermissions(activity, perms)) {
                pendingRequests.callBack(requestCode);
            } else {
                PermissionRequest.Builder builder = new PermissionRequest.Builder(activity, requestCode, perms)
                        .setRationale(tip)
                        .setPositiveButtonText(activity.getString(R.string.femas_ok))
                        .setNegativeButtonText(activity.getString(R.string.femas_cancel));

                PermissionRequest request = builder.build();
                // Must come before requestPermissions, since the request's helper is what shows
                // the rationale.
                wrapWithProxy(request, showRationale);
                try {
                    // Exceptions are printed and swallowed, and the entry then stays pending.
                    EasyPermissions.requestPermissions(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (host instanceof Fragment) {
            Fragment fragment = (Fragment) host;

            pendingRequests.put(requestCode, perms, showRationale, tip, listener);

            Context context = fragment.getContext();
            // A fragment without a context cannot be prompted, so its listener runs at once.
            if (context == null || hasPermissions(context, perms)) {
                pendingRequests.callBack(requestCode);
            } else {
                PermissionRequest.Builder builder = new PermissionRequest.Builder(fragment, requestCode, perms)
                        .setRationale(tip)
                        .setPositiveButtonText(fragment.getString(R.string.femas_ok))
                        .setNegativeButtonText(fragment.getString(R.string.femas_cancel));

                PermissionRequest request = builder.build();
                wrapWithProxy(request, showRationale);
                try {
                    EasyPermissions.requestPermissions(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Replaces the request's permissions helper via reflection so the rationale dialog can be customized
    private static void wrapWithProxy(PermissionRequest request, boolean showRationale) {
        Field[] fields = request.getClass().getDeclaredFields();
        for (Field field : fields) {
            // Matches a field declared as this helper type or any supertype of it. Only the first
            // match is replaced, and only when it holds a support helper (an AppCompat activity or
            // a fragment); otherwise the request is left unchanged.
            if (field.getType().isAssignableFrom(BaseSupportPermissionsHelper.class)) {
                // Lets a non-public field be read and written.
                field.setAccessible(true);

                try {
                    Object helper = field.get(request);
                    if (helper instanceof BaseSupportPermissionsHelper) {
                        @SuppressWarnings("unchecked")
                        BaseSupportPermissionsHelper<Object> source = (BaseSupportPermissionsHelper<Object>) helper;
                        field.set(request, new FmPermissionsHelperProxy<>(source, showRationale));
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    public static boolean hasPermissions(Context context, String... perms) {
        return EasyPermissions.hasPermissions(context, perms);
    }

    public static boolean onRequestPermissionsResult(
            Object host,
            int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        // Returns false for codes this helper did not store, so the host can handle those results
        // itself.
        String[] cached = pendingRequests.get(requestCode);

        if (cached == null) {
            return false;
        }

        // For an unforced request the listener runs whatever the user chose.
        if (!pendingRequests.isForce(requestCode)) {
            pendingRequests.callBack(requestCode);
            return true;
        }

        // A forced request is handed to EasyPermissions, which splits the result into granted and
        // denied lists for the Receiver.
        EasyPermissions.onRequestPermissionsResult(
                requestCode, permissions, grantResults,
                new Receiver(host)
        );
        return true;
    }

    public static void requestForcePermissions(Object host, String[] perms, String tip, @Nullable OnPermissionListener listener) {
        // The code comes from the permission array's hash, so a later request for the same
        // permissions in the same order reuses the code and replaces the earlier entry.
        requestPermissionsInternal(host, perms, tip, true, Math.abs(Arrays.hashCode(perms)), listener);
    }

    @Deprecated
    public static void requestPermissions(Object host, String[] perms, String tip, @Nullable OnPermissionListener listener) {
        requestPermissionsInternal(host, perms, tip, false, Math.abs(Arrays.hashCode(perms)), listener);
    }

    @Deprecated
    public static void requestPermissions(Object host, String[] perms, String tip, boolean showRationale,
                                          @Nullable OnPermissionListener listener) {
        requestPermissionsInternal(host, perms, tip, showRationale, Math.abs(Arrays.hashCode(perms)), listener);
    }

    // Asks at most once every 48 hours per id; otherwise the listener is called right away
    public static void requestUnForcePermissions(Context context, String[] perms, String tip, int id,
                                                 @Nullable OnPermissionListener listener) {
        // Reads the time of the last request for this id, -1 when none is stored.
        long timestamp = (long) FmStorageManager.getItem(context, "fm_permission_" + id, -1L);
        long currentTimeStamp = System.currentTimeMillis();

        // 48 hours is 172,800,000 ms. A call 47 hours after the stored time only runs the
        // listener, while a call 49 hours after asks again.
        if (timestamp > 0 && currentTimeStamp > 0 && currentTimeStamp - timestamp < 48L * 3600 * 1000) {
            if (listener != null) {
                listener.callBack();
            }
            return;
        }

        // The id is used as the request code. Only an Activity context leads to a prompt, since
        // the host checks are for Activity and Fragment, and the time is stored after every
        // attempt either way.
        requestPermissionsInternal(context, perms, tip, false, id, listener);
        FmStorageManager.setItem(context, "fm_permission_" + id, currentTimeStamp);
    }

    /**
     * Carries no result, so a listener that needs to know what was granted checks hasPermissions
     * itself.
     */
    public interface OnPermissionListener {
        void callBack();
    }
}
