/*
 * Gathers terminal information for supervision reporting from one of four collectors, chosen by an
 * info-type code, and hands the result, together with the device IP and MAC, to a caller listener.
 * A single process-wide instance keeps the application context and weak references to a result
 * listener and an optional permission listener. Each collecting call to getDeepInfo replaces the
 * result listener. When permission checking is on and a phone or network permission is missing,
 * the call requests permissions and reports failure instead of collecting. Every collector ends in
 * callBackDeepInfo, which builds a DeepSupervise, notifies both listeners and records an analytics
 * event.
 */
package com.talsaza.femas.deep.api;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.apexsoft.deviceinfo.library.DeviceInfo;
import com.apexsoft.deviceinfo.library.DeviceResult;
import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmPermissionHelper;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.deep.R;
import com.talsaza.femas.deep.bean.DeepSupervise;
import com.talsaza.femas.deep.util.IPUtil;
import com.talsaza.femas.deep.util.MacUtil;
import com.hundsun.base.HsSysInfoUtils;
import com.sfit.ctp.info.DeviceInfoManager;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.deepsupervise.UserApi;

/**
 * 看穿式监管 Deep Supervision
 * 收集看穿式监管信息
 */
public class FemasDeepApi {
    private static final String TAG = "FemasDeepApi";
    /**
     * These are the results of checkPermissions, where the phone and network groups are tested
     * separately and each missing combination has its own code.
     */
    public static final byte HAS_ALL_PERMISSIONS = 0;
    public static final byte NO_PHONE_PERMISSIONS = 1;
    public static final byte NO_LOCATION_PERMISSIONS = 2;
    public static final byte NO_ALL_PERMISSIONS = 3;

    private final Context context;
    /**
     * The field is volatile so that the double-checked lazy creation in getInstance publishes a
     * fully built instance to other threads.
     */
    private volatile static FemasDeepApi instance = null;
    /**
     * With weak references, a listener may be gone by the time collection finishes, and its
     * callback is then skipped.
     */
    private WeakReference<IFmDeepListener> deepListener;
    private WeakReference<IFmDeepPermissionListener> permissionListener;

    /**
     * Only the first call's context is used, and later contexts are ignored.
     */
    public static FemasDeepApi getInstance(Context context) {
        if (instance == null) {
            synchronized (FemasDeepApi.class) {
                if (instance == null) {
                    instance = new FemasDeepApi(context);
                }
            }
        }
        return instance;
    }

    /**
     * 获取版本信息
     */
    public JSONObject getVersionInfo() {
        // Returns fixed literal values, not anything read at run time.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("versionName", "1.5.6");
            jsonObject.put("buildTime", "2023.04.06 18:09:20");
            jsonObject.put("buildType", "dev");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * 获取看穿式监管信息
     *
     * @param activity       上下文
     * @param infoType       信息类型
     * @param deepInfoHolder 回调对象
     */
    public void getDeepInfo(Activity activity, String infoType, IFmDeepListener deepInfoHolder) {
        getDeepInfo(true, activity, infoType, deepInfoHolder);
    }

    /**
     * 获取看穿式监管信息
     *
     * @param needCheckPermissions 是否校验权限
     * @param activity             用于权限授权的页面
     * @param infoType             信息类型
     * @param deepInfoHolder       回调对象
     */
    public void getDeepInfo(boolean needCheckPermissions, Activity activity, String infoType, IFmDeepListener deepInfoHolder) {
        // With checking on, a missing permission starts a request and reports failure with the
        // reason noPermissions; nothing is collected, so the caller must call again after access
        // is granted, and deepListener is left unchanged. Passing false skips the check.
        if (needCheckPermissions) {
            if (!hasPermissions(activity, getAllPermissions())) {
                requestPermissions(activity);
                if (deepInfoHolder != null) {
                    deepInfoHolder.callBack(false, "noPermissions", null);
                }
                return;
            }
        }
        // 使用弱引用，防止内存泄漏
        deepListener = new WeakReference<>(deepInfoHolder);
        // 根据对应信息类型处理
        if ("432".equals(infoType) || "411".equals(infoType)) { // Apex
            // The listener is stored just above on each collecting call, so a CTP task still
            // running from an earlier call reports to the newest listener. Codes 432 and 411 go to
            // Apex, 111 goes to Femas, and 311, 312 or ufx in any letter case go to UFX.
            collectApexInfo();
        } else if ("111".equals(infoType)) { // 中金
            collectFemasInfo();
        } else if ("311".equals(infoType)
                || "312".equals(infoType)
                || "ufx".equalsIgnoreCase(infoType)) { // 恒生
            collectUfxInfo();
        } else {  // CTP
            // Any other code, null included, lands here; CTP collection runs off the main thread
            // and reports back later.
            new CollectInfoTask().execute();
        }
    }

    /**
     * 检查权限授权状况
     *
     * @param activity 上下文
     */
    public byte checkPermissions(Activity activity) {
        // Example: with the phone permission granted and location denied, hasNetworkPermission is
        // false and the result is NO_LOCATION_PERMISSIONS.
        String[] phonePermissions = getPhonePermissions();
        String[] networkPermissions = getNetworkPermissions();
        boolean hasPhonePermissions = hasPermissions(activity, phonePermissions);
        boolean hasNetworkPermission = hasPermissions(activity, networkPermissions);
        if (!hasPhonePermissions && !hasNetworkPermission) {
            return NO_ALL_PERMISSIONS;
        } else if (!hasPhonePermissions) {
            return NO_PHONE_PERMISSIONS;
        } else if (!hasNetworkPermission) {
            return NO_LOCATION_PERMISSIONS;
        } else {
            return HAS_ALL_PERMISSIONS;
        }
    }

    /**
     * 请求权限授权
     *
     * @param activity 上下文
     */
    @SuppressLint("InlinedApi")
    public void requestPermissions(Activity activity) {
        // The full list is requested even when only one group is missing; only the tip changes,
        // and it keeps the string resource when nothing is missing.
        String[] permissions = getAllPermissions();
        String tip = activity.getString(R.string.fm_deep_permission_tip);
        byte permissionsState = checkPermissions(activity);
        switch (permissionsState) {
            case NO_PHONE_PERMISSIONS:
                tip = "根据证监会“看穿式监管”的要求，需要设备获取电话权限以采集终端信息";
                break;
            case NO_LOCATION_PERMISSIONS:
                tip = "根据证监会“看穿式监管”的要求，需要设备获取定位权限以采集终端信息";
                break;
            case NO_ALL_PERMISSIONS:
                tip = "根据证监会“看穿式监管”的要求，需要设备获取定位权限、电话权限以采集终端信息";
                break;
            case HAS_ALL_PERMISSIONS:
            default:
                break;
        }
        requestPermissionsInternal(activity, permissions, tip);
    }

    public void setPermissionListener(IFmDeepPermissionListener listener) {
        // 使用弱引用，防止内存泄漏
        permissionListener = new WeakReference<>(listener);
    }

    private FemasDeepApi(Context context) {
        // Only the application context is kept, so the singleton holds no Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * 权限检查
     *
     * @param activity    上下文
     * @param permissions 权限
     * @return 是否有权限
     */
    private boolean hasPermissions(Activity activity, String[] permissions) {
        // A registered permission listener that is still alive replaces the default helper check.
        IFmDeepPermissionListener listener = permissionListener != null ? permissionListener.get() : null;
        if (listener != null) {
            return listener.hasPermissions(activity, permissions);
        }
        return FmPermissionHelper.hasPermissions(activity, permissions);
    }

    /**
     * 获取所有需要的权限
     *
     * @return permissions
     */
    @SuppressLint("InlinedApi")
    private String[] getAllPermissions() {
        String[] phonePermissions = getPhonePermissions();
        String[] networkPermissions = getNetworkPermissions();
        // Phone permissions come first, then network ones, so one plus four gives a five-entry
        // array.
        String[] allPermissions = Arrays.copyOf(phonePermissions, phonePermissions.length + networkPermissions.length);
        System.arraycopy(networkPermissions, 0, allPermissions, phonePermissions.length, networkPermissions.length);
        return allPermissions;
    }

    /**
     * 电话权限
     */
    @SuppressLint("InlinedApi")
    private String[] getPhonePermissions() {
        String[] phonePermissions = new String[1];
        // From API level R onward READ_PHONE_NUMBERS is used; earlier levels use READ_PHONE_STATE.
        phonePermissions[0] = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE;
        return phonePermissions;
    }

    /**
     * 网络相关权限
     */
    private String[] getNetworkPermissions() {
        // The location permissions belong to this group, and NO_LOCATION_PERMISSIONS reports on
        // it.
        String[] networkPermissions = new String[4];
        networkPermissions[0] = Manifest.permission.ACCESS_NETWORK_STATE;
        networkPermissions[1] = Manifest.permission.ACCESS_WIFI_STATE;
        networkPermissions[2] = Manifest.permission.ACCESS_FINE_LOCATION;
        networkPermissions[3] = Manifest.permission.ACCESS_COARSE_LOCATION;
        return networkPermissions;
    }

    /**
     * 申请权限
     */
    private void requestPermissionsInternal(Activity activity, String[] permissions, String tip) {
        // Requests go first to a live permission listener, which takes over completely; failing
        // that, to an AppCompatActivity's support fragment with the fixed tag; otherwise to the
        // activity itself.
        IFmDeepPermissionListener listener = permissionListener != null ? permissionListener.get() : null;
        if (listener != null) {
            listener.requestPermissions(activity, permissions);
            Log.d(TAG, "listener.requestPermissions: return");
            return;
        }
        if (activity instanceof AppCompatActivity) {
            // 通过FragmentManager 寻找对应的Fragment
            Fragment fragment = ((AppCompatActivity) activity).getSupportFragmentManager()
                    .findFragmentByTag("ZhongjinApplet_Compat_Permissions_Fragment");
            if (fragment != null) {
                FmPermissionHelper.requestForcePermissions(fragment, permissions, tip, null);
                Log.d(TAG, "fragmentByTag requestPermissions: " + fragment);
                return;
            }
            Log.d(TAG, "fragmentByTag is null");
        }
        FmPermissionHelper.requestForcePermissions(activity, permissions, tip, null);
        Log.d(TAG, "activity requestPermissions: " + activity);
    }

    /**
     * 回调采集到的信息
     *
     * @param result     结果
     * @param keyVersion 密钥版本
     * @param code       返回码
     * @param msgType    消息类型
     */
    private void callBackDeepInfo(String result, String keyVersion, int code, String msgType) {
        // This map is passed to MacUtil during the address lookup and later sent as the
        // getMacAddress event, with ip and mac added last.
        HashMap<String, Object> reportParam = new HashMap<>();
        // 获取IP and Mac地址
        String ip = IPUtil.getIPAddress(context);
        String mac = MacUtil.getMacAddress(context, ip, reportParam);
        // When no MAC is found, the device id is used instead, but only if the named class loads;
        // if it does not, the exception is swallowed and mac stays empty.
        if (TextUtils.isEmpty(mac)) {
            try {
                Class.forName("org.syvarel.hybridx.utils.DeviceUtil");
                mac = FmSystemInfoUtil.getDeviceId(context);
            } catch (Exception ignored) {
            }
        }
        DeepSupervise deepSupervise = new DeepSupervise(ip, mac, result);
        deepSupervise.setKeyVersion(keyVersion);
        deepSupervise.setCode(code);
        deepSupervise.setType(msgType);
        // 回调给SDK层
        if (deepListener != null) {
            IFmDeepListener listener = deepListener.get();
            if (listener != null) {
                listener.callBack(true, null, deepSupervise);
            }
        }
        IFmDeepPermissionListener permissionListener = this.permissionListener != null ? this.permissionListener.get() : null;
        if (permissionListener != null) {
            permissionListener.onCollectFinished();
        }
        // 上报埋点
        reportParam.put("ip", ip);
        reportParam.put("getMacAddress", mac);
        FemasBaseApi.getInstance().recordEvent(context, "getMacAddress", reportParam);
        // 日志输出
        String jsonData = FmGsonUtil.toJson(deepSupervise);
        Log.d(TAG, "callBackDeepInfo: " + jsonData);
    }

    /**
     * 采集CTP信息的异步任务
     */
    private class CollectInfoTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // Runs on the AsyncTask background thread, and NO_WRAP keeps the Base64 result on a
            // single line without newline characters.
            byte[] infos = DeviceInfoManager.getCollectInfo(context);
            return Base64.encodeToString(infos, Base64.NO_WRAP);
        }

        @Override
        protected void onPostExecute(String collectInfo) {
            callBackDeepInfo(collectInfo, null, 0, "ctp");
            Log.d(TAG, "CTP");
        }
    }

    /**
     * 收集Apex信息
     */
    private void collectApexInfo() {
        // Runs synchronously on the calling thread, so the callback fires before getDeepInfo
        // returns.
        DeviceResult deviceResult =
                DeviceInfo.getInstance(context).getInfo(0, 0);
        String apexInfo = deviceResult.getResult();
        String keyVersion = deviceResult.getRsaVersion();
        int code = deviceResult.getCode();

        callBackDeepInfo(apexInfo, keyVersion, code, "apex");
        Log.d(TAG, "ApexSoft");
    }

    /**
     * 收集中金采集信息
     */
    private void collectFemasInfo() {
        // The result arrives only in onCompleted, carrying the collector's code and message as the
        // result; onPrepared is ignored and no key version is reported.
        UserApi.getInstance(context).cffexit_staticGetSystemInfo(false, new UserApi.Listener() {
            @Override
            public void onPrepared(int code, String message) {

            }

            @Override
            public void onCompleted(int code, String message) {
                callBackDeepInfo(message, null, code, "femas");
                Log.d(TAG, "Femas / isProduct:" + false);
            }
        });
    }

    /**
     * 收集恒生信息
     */
    private void collectUfxInfo() {
        // init runs first on every collection, before the three reads below.
        HsSysInfoUtils.getInstance().init(context);
        String ufxInfo = HsSysInfoUtils.getInstance().getSysInfo();
        String keyVersion = HsSysInfoUtils.getInstance().getSysInfoCompletion();
        String errorCodeStr = HsSysInfoUtils.getInstance().getAbnormalType();
        // The code must be a numeric string, otherwise parseInt throws NumberFormatException and
        // no callback is made. A positive value only adds a detail log line, and the code is still
        // passed on.
        int errorCode = Integer.parseInt(errorCodeStr);
        if (errorCode > 0) {
            String errorMsg = HsSysInfoUtils.getInstance().getDetailError();
            Log.d(TAG, "getUfxInfo: " + errorMsg);
        }
        callBackDeepInfo(ufxInfo, keyVersion, errorCode, "ufx");
        Log.d(TAG, "UFX");
    }
}
