package org.syvarel.hybridx.update.download;

/** What a download reports: progress in percent, the saved file, or a failure. */
public interface DownloadListener {

    void onProgress(int progress);

    /** type 0: an APK, 1: an H5 package; the file is dir/fileName. */
    void onSuccess(int type, String dir, String fileName);

    void onFailed();
}
