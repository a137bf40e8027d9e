/*
 * Bound service that runs one signed package download at a time for the update flow. Clients bind,
 * take the instance from LocalBinder and call startDownload with a type, a package id and params.
 * startDownload cancels any running task, picks a storage directory by type and builds the signed
 * package URL. It hands that URL to a new DownloadTask, which reports through the listener.
 */
package org.syvarel.hybridx.update.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import org.syvarel.hybridx.update.model.UpdateParams;
import org.syvarel.hybridx.utils.FileUtils;
import org.syvarel.hybridx.utils.SignUtils;
import org.syvarel.hybridx.utils.StringUtils;

public class DownloadService extends Service {

    public static final int DOWN_TYPE_APK = 0;
    public static final int DOWN_TYPE_H5  = 1;


    /**
     * Holds only the most recent task; each startDownload cancels it and then replaces it.
     */
    private DownloadTask downloadTask;


    public void startDownload(int type, long pkgId , UpdateParams params, DownloadListener listener){


        // Cancelling first keeps two tasks from writing to the same directory.
        cancelDownload();

        String baseURL  = params.getBaseUrl();
        String appKey = params.getAppKey();
        String appSecret = params.getAppSecret();

        // Missing credentials return without calling the listener, so the caller receives neither
        // a success nor a failure callback.
        if( TextUtils.isEmpty(baseURL)  || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret) ){
            Log.e("DownloadService","baseUrl 、appkey and appsecret can not null ");
            return ;
        }

        String savePath = "";

        if (type == DOWN_TYPE_H5) { // 下载H5更新包
            savePath = getFilesDir().getAbsolutePath() + File.separator + "hybridx";
        } else if (type == DOWN_TYPE_APK) { // 下载APK更新包
            // APK packages go to the cache directory, whose hybridx folder is deleted first; H5
            // packages keep their existing folder under the files directory.
            savePath = getCacheDir().getAbsolutePath() + File.separator + "hybridx";
            FileUtils.deleteFile(new File(savePath));
        } else {
            Log.e("DownloadService","downType error ="+type);
        }
        final String timestamp = "" + System.currentTimeMillis();
        final String nonce = StringUtils.randomString(10);
        final String url = baseURL + "/v1/packages/" + pkgId +"?app_key=" + appKey +"&timestamp=" + timestamp +"&nonce=" + nonce +"&signature=" + SignUtils.sign(appKey, appSecret, timestamp, nonce);
        // The secret goes to the task because the download's Signature header is checked against
        // it.
        downloadTask = new DownloadTask(appSecret, type, savePath, listener);
        downloadTask.execute(url);

    }

    public class LocalBinder extends Binder{

        public DownloadService getService(){
            return DownloadService.this;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public void cancelDownload() {
        if (downloadTask != null) {
            // cancel(true) may interrupt the worker, and a cancelled AsyncTask skips
            // onPostExecute, so the listener hears neither success nor failure.
            downloadTask.cancel(true);
            Log.d("DownloadService", "calcelDownLoad: downLoadTask canceled.");
        }
    }


}
