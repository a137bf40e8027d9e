/*
 * Shows a dialog-sized activity for one update, either main or sub, as described by the intent
 * extras. It drives the download through a bound DownloadService and reacts to DownloadListener
 * callbacks. readIntentData must run before initViews, because the views are filled from the
 * fields it sets. Confirming asks the service to download. A finished APK is handed to the
 * installer. A finished H5 package is verified and swapped into the www directory, its codes are
 * recorded in SharedPreferences, and other activities are closed. When both updates exist,
 * cancelling the main one reopens this activity for the sub one. It also reads and sets the
 * UpdateManager flags that decide whether the dialog appears again.
 */
package org.syvarel.hybridx.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.Locale;

import org.syvarel.hybridx.ActivityStack;
import org.syvarel.hybridx.R;
import org.syvarel.hybridx.update.check.UpdateChecker;
import org.syvarel.hybridx.update.dialog.UpdateHelper;
import org.syvarel.hybridx.update.download.DownloadListener;
import org.syvarel.hybridx.update.download.DownloadService;
import org.syvarel.hybridx.update.model.UpdateInfo;
import org.syvarel.hybridx.update.model.UpdateParams;
import org.syvarel.hybridx.utils.ApkUtils;
import org.syvarel.hybridx.utils.FileUtils;
import org.syvarel.hybridx.utils.FileVerifier;
import org.syvarel.hybridx.utils.SizeFormatter;

/**
 * 升级弹窗页面
 */
public class UpdateActivity extends Activity implements DownloadListener {
    private static final String TAG = "UpdateActivity";

    // --- UI Views ---
    private RelativeLayout progressLayout;
    /**
     * Progress widgets stay hidden until confirm shows progressLayout. They are filled by
     * onProgress and onFailed.
     */
    private ProgressBar progressBar;
    private TextView progressText, statusText;

    /**
     * Only one of these two layouts is shown at a time. reinstallLayout replaces downloadLayout
     * when an install cannot finish directly.
     */
    private LinearLayout downloadLayout, reinstallLayout;
    private TextView cancelButton, confirmButton;

    // --- Data ---
    private int updateMode = 0;
    /**
     * updateMode 0 shows the cancel button and 1 hides it. downType is passed unchanged to
     * DownloadService and later comes back as downloadType in onSuccess.
     */
    private int downType = 0;
    /**
     * Stays -1 when the version has no release or no package.
     */
    private long packageId = -1;
    private String versionName = "";
    private String desc = "";
    /**
     * The codes are stored as text, so a code of 12 becomes "12". onSuccess writes them to
     * SharedPreferences after an H5 swap.
     */
    private String mainCode = "";
    private String subCode = "";
    private String updateContent = "";
    private UpdateParams updateParams;
    /**
     * Stays 0 without a package, and the confirm button then shows the formatted size of 0.
     */
    private long fileSize = 0;

    /**
     * Held only for status 3, so that cancel can reopen this activity for the sub update.
     */
    private UpdateInfo subVersion = null;
    // 重新打开标志
    private boolean subUpdatePending = false;
    // 下载开始后为 true，此时 onPause 不关闭页面
    private boolean inBackground = false;
    /**
     * Null until onServiceConnected runs. Until then startDownload does nothing.
     */
    private DownloadService downloadService;
    /**
     * Set by onSuccess for an APK. It is read by the reinstall click and by the delayed install in
     * onActivityResult.
     */
    private File apkFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title must be removed before setContentView, which is why requestWindowFeature comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_update);

        readIntentData();
        initViews();
        bindDownloadService();
    }

    private void readIntentData() {
        updateParams = (UpdateParams) getIntent().getSerializableExtra("params");
        // Status 1 shows mainV and 2 shows subV. Status 3 shows mainV first and keeps subV for
        // later. Any other value leaves version null and the field defaults in place.
        int checkStatus = (int) getIntent().getSerializableExtra("checkStatus");
        UpdateInfo version = null;
        if (checkStatus == UpdateChecker.UPDATE_MAIN) {
            // 主升级
            version = (UpdateInfo) getIntent().getSerializableExtra("mainV");
        } else if (checkStatus == UpdateChecker.UPDATE_SUB) {
            // 子升级
            version = (UpdateInfo) getIntent().getSerializableExtra("subV");
        } else if (checkStatus == UpdateChecker.UPDATE_BOTH) {
            version = (UpdateInfo) getIntent().getSerializableExtra("mainV");
            //主升级和子升级 ,先升级主域名
            subUpdatePending = true;
            subVersion = (UpdateInfo) getIntent().getSerializableExtra("subV");
        }
        // With no usable version, the fields keep their defaults and the dialog still opens with
        // empty text.
        if (version == null) {
            return;
        }

        updateMode = version.getMode();
        downType = version.getType();
        versionName = version.getName();
        desc = version.getDesc();
        // Concatenating with an empty string turns the numeric code into text.
        mainCode = version.getMainCode() + "";
        subCode = version.getSubCode() + "";
        // 检查 release 与 pkg 不为 null
        if (version.getRelease() != null) {
            updateContent = version.getRelease().getBacklog();
            if (version.getRelease().getPkg() != null) {
                packageId = version.getRelease().getPkg().getId();
                fileSize = version.getRelease().getPkg().getSize();
            }
        }

        Log.d(TAG, "initdata: updateMode = " + updateMode +
                "\n,packageId = " + packageId +
                "\n,downType = " + downType +
                "\n,versionName = " + versionName +
                "\n,desc = " + desc +
                "\n,isReOpen = " + subUpdatePending
        );
    }

    private void bindDownloadService() {
        Intent intent = new Intent(this, DownloadService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The binder arrives
        // asynchronously through serviceConnection, and onDestroy unbinds it.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void initViews() {

        // The sizes are in dp and are converted to pixels using the density. At density 3.0 the
        // window becomes 780 by 1050 pixels.
        setDialogSize(260,350);

        progressLayout = findViewById(R.id.ll_progress);
        progressBar = findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.tv_progress);
        statusText = findViewById(R.id.download_status);
        cancelButton = findViewById(R.id.update_cancel);
        confirmButton = findViewById(R.id.update_confirm);

        // 设置更新按钮文本
        String updateButtonText = getString(R.string.update_update_now) + "(" + SizeFormatter.format(fileSize) + ")";
        confirmButton.setText(updateButtonText);

        // 设置版本信息
        TextView tvVersion = findViewById(R.id.tv_version);
        tvVersion.setText(getString(R.string.update_find_new_version));

        TextView tvVersionNum = findViewById(R.id.tv_version_num);
        tvVersionNum.setText(getString(R.string.update_version_num) + versionName);

        TextView tvContent = findViewById(R.id.tv_content);
        tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        String fullContent = "\n" + getString(R.string.update_update_content) + "\n" + updateContent;
        tvContent.setText(fullContent);

        downloadLayout = findViewById(R.id.ll_down);
        reinstallLayout = findViewById(R.id.ll_reinstall);

        // Retries the install with the APK saved by onSuccess. A return value of 0 from installApk
        // means the installer was launched, so the dialog closes.
        reinstallLayout.setOnClickListener(v -> {
            if (apkFile != null && apkFile.exists()) {
                if (ApkUtils.installApk(this, apkFile) == 0) finish();
            }
        });

        // 暂不更新 (取消)
        cancelButton.setOnClickListener(v -> {
            // Only a pending sub update with a package is chained. After 500 ms this activity is
            // reopened in sub-only mode with no main version.
            if (subUpdatePending && subVersion != null
                    && subVersion.getRelease() != null
                    && subVersion.getRelease().getPkg() != null) {

                new Handler().postDelayed(() -> {
                    UpdateHelper.startUpdateActivity(this, updateParams, UpdateChecker.UPDATE_SUB, null, subVersion);
                }, 500);
            }
            // 设置抑制标志，防止重复弹窗
            UpdateManager.getInstance().setSuppressed(true);
            finish();
        });

        // 立即更新 -> 确认下载
        confirmButton.setOnClickListener(v -> {
            // 设置抑制标志，防止重复弹窗
            UpdateManager.getInstance().setSuppressed(true);
            // Clearing subUpdatePending stops a later tap on the same button, now labelled for
            // background download, from chaining the sub update.
            startDownload(downType, packageId);
            progressLayout.setVisibility(View.VISIBLE);
            subUpdatePending = false;
        });

        // Mode 1 hides cancel. Since onKeyDown also consumes the back key, the dialog then has no
        // button to dismiss it.
        if (updateMode == 0) {
            cancelButton.setVisibility(View.VISIBLE);
        } else if (updateMode == 1) {
            cancelButton.setVisibility(View.GONE);
        } else {
            Log.e(TAG, "updateMode error =" + updateMode);
        }
    }

    private void showSuccessDialog() {
        // The dialog is shown on the current activity from ActivityStack, so it does not depend on
        // this activity staying open.
        Activity activity = ActivityStack.getInstance().getCurrentActivity();
        if (activity != null) {
            Resources resources = activity.getResources();
            new AlertDialog.Builder(activity)
                    .setTitle(resources.getString(R.string.update_update_successfully))
                    .setMessage(resources.getString(R.string.update_new_version) + versionName)
                    .setPositiveButton(resources.getString(R.string.confirm), null)
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode = " + requestCode + ",resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // 2110: 安装未知来源应用授权
        if (requestCode == ApkUtils.REQUEST_INSTALL_PERMISSION) {
            // Both results switch to the reinstall layout so the user can retry. A cancelled
            // request stops there.
            if (resultCode == RESULT_CANCELED) {
                reinstallLayout.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.GONE);
            } else {
                reinstallLayout.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.GONE);

                // Returning to this activity does not mean the permission was granted, so it is
                // checked again before installing.
                if (!ApkUtils.checkInstallPermission(this)) {
                    Log.w(TAG, "auth permission failure");
                    return;
                }

                // After a 100 ms delay the installer is opened with a FileProvider content URI,
                // whose authority is the package name plus ".hybridx.provider". It relies on
                // apkFile having been set by onSuccess.
                new Handler().postDelayed(() -> {
                    Intent installApkIntent = new Intent(Intent.ACTION_VIEW);
                    installApkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    installApkIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String authority = getPackageName() + ".hybridx.provider";
                    Log.w(TAG, "authority = " + authority);
                    Uri contentUri = FileProvider.getUriForFile(this, authority, apkFile);
                    Log.w(TAG, "contentUri = " + contentUri);
                    installApkIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    startActivity(installApkIntent);
                }, 100);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Pairs with bindService in onCreate.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key so it does not reach the default key handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // inBackground becomes true only on the first onProgress or on an APK onSuccess. Until
        // then, any interruption marks the update as pending in UpdateManager and closes the
        // dialog.
        if (!inBackground) {
            // 未开始下载时页面被打断
            // 1. 设置 "有待处理的更新" 标志
            UpdateManager.getInstance().setUpdateAvailable(true);
            inBackground = false;
            // 2. 销毁自己
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onProgress(int progress) {
        // Listener callbacks are moved onto the UI thread before views are touched. A progress of
        // 42 shows as "42%", and the cancel button is relabelled to show the download continues in
        // the background.
        runOnUiThread(() -> {
            inBackground = true;
            cancelButton.setText(getString(R.string.update_background_download));
            progressBar.setProgress(progress);
            progressText.setText(String.format(Locale.getDefault(), "%d%%", progress));
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.update_downloading));
        });
    }

    @Override
    public void onSuccess(int downloadType, String dir, String fileName) {
        Log.d(TAG, "onSuccess: downloadType " + downloadType + "，dir =" + dir + "，fileName = " + fileName);
        // 0: APK 包，1: H5 资源包
        if (downloadType == DownloadService.DOWN_TYPE_APK) {
            inBackground = true;
            // The APK path is dir plus the separator plus fileName. If that file is missing,
            // nothing else happens.
            apkFile = new File(dir + File.separator + fileName);
            if (apkFile.exists()) {
                // A result of 0 closes the dialog. Any other result swaps to the reinstall layout,
                // and the reinstall click or onActivityResult installs again.
                int result = ApkUtils.installApk(this, apkFile);
                if (result == 0) finish();
                else {
                    reinstallLayout.setVisibility(View.VISIBLE);
                    downloadLayout.setVisibility(View.GONE);
                }
            }
        } else if (downloadType == DownloadService.DOWN_TYPE_H5) {
            // An archive that fails verification leaves www unchanged, and no error is shown.
            if (FileVerifier.verify(dir, fileName)) {
                // The package is expected to be unpacked into dir/temp. The old www is moved
                // aside before temp is moved into its place. If the move fails, the old www comes
                // back, temp and the archive are left in place and nothing is recorded.
                String targetDir = dir + File.separator + "temp";
                String wwwPath = dir + File.separator + "www";

                String oldPath = wwwPath + ".old";
                // Any leftover .old directory is removed first so www can be moved into that name.
                FileUtils.delete(oldPath);
                FileUtils.moveDir(wwwPath, oldPath);
                if (FileUtils.moveDir(targetDir, wwwPath)) {
                    FileUtils.delete(oldPath);
                    FileUtils.delete(targetDir);
                    FileUtils.delete(dir + File.separator + fileName);

                    runOnUiThread(() -> {
                        // The codes and a status of true go to the "hbridx_update_share_data"
                        // preferences. apply writes them asynchronously.
                        SharedPreferences sharedPreferences = getSharedPreferences("hbridx_update_share_data", Context.MODE_PRIVATE); //私有数据
                        SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
                        editor.putString("hbridx_update_share_data_maincode", mainCode);
                        editor.putString("hbridx_update_share_data_subcode", subCode);
                        editor.putBoolean("hbridx_update_share_data_status", true);
                        editor.apply();//提交修改

                        Log.w(TAG, "onSuccess: h5 update ,\n, maincode = "
                                + sharedPreferences.getString("hbridx_update_share_data_maincode", "")
                                + "\n, subcode = "
                                + sharedPreferences.getString("hbridx_update_share_data_subcode", "")
                        );

                        // Other activities are finished before the dialog is built, so it appears
                        // on whichever activity is left on top of the stack.
                        finishOtherActivities();

                        showSuccessDialog();

                        // The local broadcast reaches only receivers in this process that
                        // registered for this action. It carries the new versionName.
                        Intent intent = new Intent();
                        intent.setAction("org.syvarel.hybridx.action.update");
                        intent.putExtra("versionName", versionName);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    });
                } else {
                    FileUtils.moveDir(oldPath, wwwPath);
                }
            }
        }
    }

    private void finishOtherActivities() {
        // Pops and finishes from the top until one entry is left, so a stack of 3 loses 2. A null
        // pop is skipped.
        while (ActivityStack.getInstance().size() > 1) {
            Activity topActivity = ActivityStack.getInstance().popTopActivity();
            if (topActivity != null) topActivity.finish();
        }
    }

    @Override
    public void onFailed() {
        Log.d(TAG, "onFailed: ");
        // Makes the cancel button visible with a hold-update label, even when updateMode 1 had
        // hidden it.
        runOnUiThread(() -> {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.update_download_failure));
            cancelButton.setText(getString(R.string.update_hold_update));
            cancelButton.setVisibility(View.VISIBLE);
        });
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Works only with the in-process LocalBinder. A disconnect leaves the old reference in
            // place.
            downloadService = ((DownloadService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private void setDialogSize(int windowWidth,int windowHeight) {
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        Log.d(TAG, "onCreate: density = " + dm.density);
        // Multiplying dp by density gives pixels. The cast drops the fraction.
        lp.width = (int) (windowWidth * dm.density);
        lp.height = (int) (windowHeight * dm.density);
        lp.alpha = 1.0f;
        getWindow().setAttributes(lp);
        getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }
    /**
     * 开始下载
     */
    private void startDownload(int downType, long packageId) {
        // Does nothing, and reports nothing, if the service is not connected yet or the params
        // extra was absent.
        if (downloadService !=null && updateParams != null) {
            downloadService.startDownload(downType, packageId, updateParams, this);
        }
    }
}
