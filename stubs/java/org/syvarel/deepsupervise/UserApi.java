// Stand-in for the Femas supervision collector SDK (org.syvarel.deepsupervise), which cannot be
// had: collects this device's model, system version, network and time as JSON.
package org.syvarel.deepsupervise;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class UserApi {
    private final Context context;

    private UserApi(Context context) {
        this.context = context.getApplicationContext();
    }

    public static UserApi getInstance(Context context) {
        return new UserApi(context);
    }

    /**
     * Tells the listener it is prepared, then hands it the facts (code 0), or code -1 with the
     * error.
     */
    public void cffexit_staticGetSystemInfo(boolean isProduct, Listener listener) {
        listener.onPrepared(0, isProduct ? "product" : "test");
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        try {
            JSONObject info = new JSONObject().put("model", Build.MODEL).put("os", "Android " + Build.VERSION.RELEASE)
                    .put("network", network == null ? "" : network.getTypeName()).put("time", System.currentTimeMillis());
            listener.onCompleted(0, info.toString());
        } catch (JSONException e) {
            listener.onCompleted(-1, e.toString());
        }
    }

    public interface Listener {
        void onPrepared(int code, String message);

        void onCompleted(int code, String message);
    }
}
