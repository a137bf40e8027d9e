// Stand-in for the account-opening SDK's service access (com.cfmmc.app.cfmmckh), which cannot be
// had: asks the account-opening service (the stand-in server) over HTTP for a broker's address.
package com.cfmmc.app.cfmmckh.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class ManagerUtil {

    /**
     * GETs {service}cfmmc/getCfmmcUrl?brokerId=&ip= and calls back on its own worker thread with
     * the JSON answer as a map (null for an empty answer), or fail for an HTTP error status, an
     * unreachable service or an answer that is not JSON. The manifest setting "cfmmc-host" stands
     * in for the host the caller names.
     */
    public static void getCfmmcUrl(String host, String brokerId, String ip, HttpCallback callback) {
        Thread worker = new Thread(() -> {
            Map<String, Object> map = null;
            String error = null;
            try {
                URL url = new URL(service(host) + "cfmmc/getCfmmcUrl?brokerId=" + URLEncoder.encode(brokerId, "UTF-8")
                        + "&ip=" + URLEncoder.encode(ip, "UTF-8"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = "HTTP " + connection.getResponseCode();
                } else {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            body.write(buffer, 0, n);
                        }
                    }
                    map = new Gson().fromJson(body.toString("UTF-8"), new TypeToken<Map<String, Object>>() {
                    }.getType());
                }
                connection.disconnect();
            } catch (Exception e) {
                error = e.toString();
            }
            if (error != null) {
                callback.fail(error);
            } else {
                callback.success(map);
            }
        }, "cfmmc-url");
        // A request still waiting on the service must not keep the process.
        worker.setDaemon(true);
        worker.start();
    }

    private static String service(String host) throws Exception {
        Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        String service = meta == null ? null : meta.getString("cfmmc-host");
        return service != null ? service : host + "/";
    }
}
