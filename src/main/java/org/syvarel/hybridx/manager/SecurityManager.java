/*
 * Handles fingerprint authentication for the web page, with a fallback to the device's lock-screen
 * credential. syncHandle "support" reports a numeric capability code from FingerprintAuth checks,
 * while asyncHandle "auth" stores the JS callback name in a field and starts authentication on the
 * UI thread. Listener outcomes reach the page through callback, which runs a script calling the
 * stored function with 'true' or 'false'. callbackName is a single field, so a new auth call
 * replaces the name that an earlier, still pending one will report to.
 */
package org.syvarel.hybridx.manager;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONObject;
import org.syvarel.hybridx.R;
import org.syvarel.hybridx.callback.HybridCallback;
import org.syvarel.hybridx.plugin.PluginContext;
import org.syvarel.hybridx.views.fingerprint.FingerprintAuth;

/**
 * 处理指纹识别、密码解锁等
 */
public class SecurityManager extends BaseHandler {
    /**
     * Written by authenticate and read by callback; holds only the latest requested name.
     */
    private String callbackName;

    /**
     * 构造方法
     *
     * @param activity：宿主Activity示例，可以为null
     * @param webView：WebView实例
     * @param callback：回调实例
     */
    public SecurityManager(Activity activity, WebView webView, HybridCallback callback) {
        super(activity, webView, callback);
    }

    /**
     * 判断设备当前是否支持指纹识别，返回相应的编码。
     * <p>
     * WebView/activity为空时返回0；
     * 检测出错时返回已得到的编码。
     *
     * @return ：编码值
     */
    private int getSupportCode() {
        Log.d("SecurityManager", "support");
        if (webView == null || activity == null) {
            return 0;
        }

        // Starts at 5 and the checks narrow it: no hardware gives 3, and hardware with fingerprint
        // not enabled gives 4. A supported version gives 6 without enrolled fingerprints or 2 with
        // them, and an unsupported version leaves 5. An exception keeps the value reached before
        // it, so a failing create returns 5.
        int checkCode = 5;
        try {
            FingerprintAuth helper = FingerprintAuth.create(activity, true);
            if (!helper.isHardwareDetected()) {
                checkCode = 3;
            } else if (!helper.isFingerprintEnabled()) {
                checkCode = 4;
            } else if (helper.isVersionSupported()) {
                if (!helper.hasEnrolledFingerprints()) {
                    checkCode = 6;
                } else {
                    checkCode = 2;
                }
            }
        } catch (Exception e) {
            Log.w("SecurityManager", "support err: " + e.getMessage());
        }

        Log.d("SecurityManager", "support checkCode: " + checkCode);
        return checkCode;
    }

    @Override
    public void asyncHandle(String methodName, JSONObject jsonObject) {
        if (null == jsonObject) {
            return;
        }

        // Only "auth" is handled; other names and a null jsonObject do nothing.
        if ("auth".equals(methodName)) {
            authenticate(jsonObject.optBoolean("useSysPwd"),
                    jsonObject.optString("callback"));
        }
    }

    /**
     * 回调并脚本解析执行。
     *
     * @param success：回调结果
     */
    public void callback(final boolean success) {
        if (webView == null) {
            return;
        }

        // The name is put into the script unquoted, so only a dotted identifier path is called.
        if (callbackName != null && PluginContext.isCallbackName(callbackName)) {
            // The boolean is formatted inside quotes, so the page receives a string. With
            // callbackName app.onAuth and success true the script is
            // javascript:(function(){if(typeof app.onAuth ==='function'){app.onAuth('true');}})();
            // and nothing runs if the name is not a function.
            final String script = String.format("javascript:(function(){if(typeof %s ==='function'){%s('%s');}})();", callbackName, callbackName, success);
            Log.d("SecurityManager", "callback script: " + script);
            webView.evaluateJavascript(script, null);
        }
    }

    @Override
    public String syncHandle(String methodName, JSONObject jsonObject) {
        if ("support".equals(methodName)) {
            // The code is returned as a decimal string, for example "2", or "0" without a WebView
            // or activity.
            return "" + getSupportCode();
        }
        return null;
    }

    /**
     * 打开指纹识别验证，需要时改用系统锁屏密码验证。
     * <p>
     * webView/activity为空时不作任何处理；
     * useSysPwd：若选择使用密码，是否启用系统锁屏密码；
     * callback：回调函数名，回调参数为字符串 'true'｜'false'。
     *
     * @param useSystemPassword：是否使用系统密码
     * @param callbackName：回调方法名，回调参数为字符串 'true'｜'false'
     */
    private void authenticate(final boolean useSystemPassword, final String callbackName) {
        Log.d("SecurityManager", "auth callbackName: " + callbackName);
        if (webView == null) {
            return;
        }
        // The name is stored before posting, so it is in place by the time any listener method
        // fires.
        this.callbackName = callbackName;
        webView.post(() -> {
            if (activity == null) {
                return;
            }

            try {
                FingerprintAuth fpAuth = FingerprintAuth.create(activity, useSystemPassword);
                if (fpAuth.isAvailable()) {
                    // 启动指纹识别
                    fpAuth.authenticate(new FingerprintAuth.AuthCallback() {
                        @Override
                        public void onSucceeded() {
                            Log.d("SecurityManager", "onSucceeded");
                            // Only a success from the listener calls back true; every other path
                            // that reports calls back false.
                            callback(true);
                        }

                        @Override
                        public void onFailed() {
                            // A single rejected fingerprint sends nothing to the page.
                            Log.d("SecurityManager", "onFailed");
                        }

                        @Override
                        public void onError(int code, String error) {
                            Log.d("SecurityManager", "onError code: " + code + ", reason: " + error);
                            callback(false);
                        }

                        @Override
                        public void onUsePassword() {
                            Log.d("SecurityManager", "onUsePassword useSystemPassword: " + useSystemPassword);
                            // With useSystemPassword the flow moves to the lock-screen credential;
                            // otherwise choosing a password counts as failure.
                            if (useSystemPassword) {
                                unlockWithSystemPassword();
                            } else {
                                callback(false);
                            }
                        }

                        @Override
                        public void onCancel() {
                            // Cancelling also sends nothing to the page.
                            Log.d("SecurityManager", "onCancel");
                        }
                    });
                } else {
                    // When fingerprint authentication is not available, failure is reported at
                    // once, without a password fallback.
                    callback(false);
                }
            } catch (Exception e) {
                Log.w("SecurityManager", "auth err: " + e.getMessage());
                callback(false);
            }
        });
    }

    private void unlockWithSystemPassword() {
        // Runs on the UI thread from a listener, so activity has already been checked by the
        // posted task.
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (null == km) {
            callback(false);
            return;
        }
        // Without a secure lock screen there is no credential to confirm, so the user is told to
        // set one up and failure is reported.
        if (!km.isKeyguardSecure()) {
            Toast.makeText(activity, activity.getString(R.string.serure_lock_screen)
                    + "Go to 'Settings -> Security -> Screenlock' to set up a lock screen"
                    , Toast.LENGTH_LONG).show();
            callback(false);
            return;
        }

        // Null title and description leave the confirm screen's texts to the system. No script is
        // run from here when the screen opens; its outcome goes to the activity under request code
        // 2009, and a null intent ends the flow without any callback.
        Intent authIntent = km.createConfirmDeviceCredentialIntent(null, null);
        if (authIntent != null) {
            activity.startActivityForResult(authIntent, 2009);
        }
    }
}
