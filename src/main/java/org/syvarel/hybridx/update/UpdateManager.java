/*
 * Holds the update configuration and the latest check results in a single process-wide instance.
 * It runs UpdateChecker and opens UpdateActivity when an update exists. init must run first,
 * because checkUpdate reloads its parameters from the context and credentials stored there. Two
 * flags decide whether the dialog opens: updateAvailable and suppressed. checkUpdate sets them
 * when an update is found. UpdateActivity later sets suppressed from its buttons and sets
 * updateAvailable when it is interrupted.
 */
package org.syvarel.hybridx.update;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.syvarel.hybridx.update.check.UpdateChecker;
import org.syvarel.hybridx.update.dialog.UpdateHelper;
import org.syvarel.hybridx.update.model.UpdateInfo;
import org.syvarel.hybridx.update.model.UpdateParams;

public class UpdateManager {

    // 静态内部类单例模式
    private static class SingletonHolder {
        /**
         * The holder class is initialised on the first getInstance call, and class initialisation
         * creates the instance exactly once.
         */
        private static final UpdateManager instance = new UpdateManager();
    }

    private Context context;
    private String baseUrl;
    private String appKey;
    private String appSecret;
    private UpdateParams checkParams;

    // 缓存检测结果
    private UpdateInfo mainVersion;
    private UpdateInfo subVersion;
    /**
     * Holds the status from the last check. It is passed to UpdateActivity as checkStatus.
     */
    private int checkStatus;

    // 是否有待处理的更新
    private boolean updateAvailable = false;
    // 用户是否已经处理过当前的弹窗（取消/更新），防止重复弹窗
    private boolean suppressed = false;

    public static UpdateManager getInstance() {
        return SingletonHolder.instance;
    }

    public synchronized void init(Context context, String baseUrl, String appKey, String appSecret, boolean checkNow) {
        Log.i("UpdateManager", "init() +++");

        this.context = context;
        this.baseUrl = baseUrl;
        this.appKey = appKey;
        this.appSecret = appSecret;

        // 初始化参数
        this.checkParams = UpdateHelper.loadParams(context, baseUrl, appKey, appSecret);

        if (checkNow) {
            // 2秒后执行检查
            new Handler().postDelayed(() -> {
                checkUpdate(null);
            }, 2000);
        }
        Log.i("UpdateManager", "init() ---");
    }

    public void setUpdateAvailable(boolean value) {
        this.updateAvailable = value;
    }

    /**
     * 异步检测更新
     */
    public void checkUpdate(final UpdateCallback callback) {
        // 每次检测都重新加载参数
        this.checkParams = UpdateHelper.loadParams(context, baseUrl, appKey, appSecret);

        UpdateChecker checker = new UpdateChecker();
        checker.checkUpdate(checkParams, (int status, UpdateInfo main, UpdateInfo sub) -> {
            Log.i("UpdateManager", "onCheckResult() status=" + status);
            // The results are cached before the callback and the launch, because
            // startDownloadIfNeeded reads them from these fields.
            checkStatus = status;
            mainVersion = main;
            subVersion = sub;
            boolean hasUpdate = false;

            // 1: 主升级，2: 子升级，3: 主升级和子升级
            if (status == UpdateChecker.UPDATE_MAIN
                    || status == UpdateChecker.UPDATE_SUB
                    || status == UpdateChecker.UPDATE_BOTH) {
                hasUpdate = true;
                updateAvailable = true; // 标记有更新
                // A newly found update clears any earlier suppression so the dialog can show
                // again.
                suppressed = false;     // 重置抑制标志，准备弹窗
            }

            // 回调给调用方 (-1: 检测异常，0: 无更新)
            if (callback != null) {
                // Only -1 reports failure. Status 0 reports success with no versions. Any other
                // status, such as 2, passes both cached versions, so onResult(true, main, sub) is
                // called.
                if (status == -1) {
                    callback.onResult(false, null, null);
                } else if (status == 0) {
                    callback.onResult(true, null, null);
                } else {
                    callback.onResult(true, main, sub);
                }
            }

            if (hasUpdate) {
                // Uses the context stored by init, not one passed into this call.
                startDownloadIfNeeded(context);
            }
        });
    }

    /**
     * 触发更新流程 (拉起 UpdateActivity)
     */
    public void startDownloadIfNeeded(Context context) {
        // 双重校验：有更新 && 没被抑制
        if (updateAvailable && !suppressed) {
            // 跳转到 UpdateActivity 并展示弹窗
            UpdateHelper.startUpdateActivity(context, checkParams, checkStatus, mainVersion, subVersion);
        }
    }

    /**
     * 抑制/清除更新弹窗标志
     * true: 不再弹出更新弹窗
     * false: 恢复状态
     */
    public void setSuppressed(boolean value) {
        this.suppressed = value;
    }

    // 回调接口
    public interface UpdateCallback {
        /**
         * success is false only when the check status is -1. The versions are null unless the
         * status is something other than -1 or 0.
         */
        void onResult(boolean success, UpdateInfo mainVersion, UpdateInfo subVersion);
    }
}
