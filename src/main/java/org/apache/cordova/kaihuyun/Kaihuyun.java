/*
 * Cordova plugin that, for the handleKh action, asks a remote service through
 * ManagerUtil.getCfmmcUrl for an access URL. From the reply it either starts CfmmcMainActivity
 * with that URL or shows a toast. The request is asynchronous: the HttpCallback runs later, while
 * handleKh reports success to JavaScript straight away, so the JavaScript side never learns the
 * outcome.
 */
package org.apache.cordova.kaihuyun;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.cfmmc.app.cfmmckh.activity.CfmmcMainActivity;
import com.cfmmc.app.cfmmckh.common.HttpCallback;
import com.cfmmc.app.cfmmckh.common.ManagerUtil;
import com.hundsun.khylib.utils.NetworkUtils;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Kaihuyun extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("handleKh")) {
            handleKh(callbackContext);
            return true;
        }
        return false;
    }

    private void handleKh(CallbackContext callbackContext) {
        // Arguments are the service base URL, a fixed id that is also sent below as the brokerId
        // extra, and the device's local IP addresses.
        ManagerUtil.getCfmmcUrl("https://apptest5bus.cfmmc.com", "9999", NetworkUtils.getAllLocalIp(), new HttpCallback() {
            @Override
            public void success(Map<String, Object> map) {
                if (map == null) {
                    // The reply comes on a worker thread, which has no Looper, so toasts are shown
                    // from the UI thread.
                    cordova.getActivity().runOnUiThread(() -> Toast.makeText(cordova.getContext(), "获取访问地址为空", Toast.LENGTH_LONG).show());
                    return;
                }
                Log.d("Kaihuyun", "info=" + map.toString());
                String flag = (String) map.get("flag");
                String cfmmcUrl = (String) map.get("url");
                // Missing keys get defaults: isIPV6 becomes "false", sysStatus "-1" and sysInfo a
                // generic error message, so a reply without sysStatus falls through to the else
                // branch and toasts sysInfo.
                String isIPV6 = map.get("isIPV6") == null ? "false" : map.get("isIPV6").toString();
                String sysStatus = map.get("sysStatus") == null ? "-1" : map.get("sysStatus").toString();
                String sysInfo = map.get("sysInfo") == null ? "系统服务异常" : map.get("sysInfo").toString();
                if ("0".equals(sysStatus)) {
                    Intent intent = null;
                    // Only flag "5" starts the activity; flag "4" ends silently, and any other
                    // flag, including a missing one, toasts an error.
                    if ("4".equals(flag)) {
                        intent = null;
                    } else if ("5".equals(flag)) {
                        intent = new Intent(cordova.getContext(), CfmmcMainActivity.class);
                    } else {
                        cordova.getActivity().runOnUiThread(() -> Toast.makeText(cordova.getContext(), "响应值无效", Toast.LENGTH_LONG).show());
                        return;
                    }
                    // Flag 4 has no activity to start.
                    if (intent != null) {
                        intent.putExtra("brokerId", "9999");
                        intent.putExtra("cfmmcUrl", cfmmcUrl);
                        intent.putExtra("isIPV6", isIPV6);
                        cordova.getContext().startActivity(intent);
                    }
                } else {
                    cordova.getActivity().runOnUiThread(() -> Toast.makeText(cordova.getContext(), sysInfo, Toast.LENGTH_LONG).show());
                }
            }

            @Override
            public void fail(String message) {
                Log.e("Kaihuyun", "========" + message);
                cordova.getActivity().runOnUiThread(() -> Toast.makeText(cordova.getContext(), "获取访问地址失败", Toast.LENGTH_LONG).show());
            }
        });

        // Runs right after the request is issued, before either callback method.
        callbackContext.success();
    }
}
