package com.talsaza.femas.common.interfaces;

import com.talsaza.femas.common.bean.UploadBean;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * 资金流程回调
 */
public interface FmFundCallBack<T> {

    /**
     * Both hooks default to no-op, so implementers only override what they need. onSuccess and
     * onFailure must always be implemented.
     */
    default void beforeRequest() {
    }

    default void onResponse() {
    }

    void onSuccess(Call<T> call, T response);

    void onFailure(Call<T> call, Throwable t);

    /**
     * Hands over the raw body; reading and closing it is up to the receiver.
     */
    interface FmDownloadListener {

        /**
         * 下载文件回调
         *
         * @param response 结果
         */
        void onSuccess(ResponseBody response);

        /**
         * 失败
         *
         * @param t Throwable
         */
        void onFailure(Throwable t);

    }

    /**
     * Variant for saving to a file, which reports progress and ends with the saved path.
     */
    interface FmDownloadFileListener {

        /**
         * 下载文件回调
         *
         * @param filePath filePath
         */
        void onFinished(String filePath);

        /**
         * 下载进度回调
         *
         * @param progress        进度
         * @param downloadedBytes 已下载
         * @param totalBytes      总的
         */
        void onProgress(int progress, long downloadedBytes, long totalBytes);

        /**
         * 失败
         *
         * @param t Throwable
         */
        void onFailure(Throwable t);

    }

    /**
     * Upload counterpart, which reports progress and ends with the parsed server response.
     */
    interface FmUploadFilesListener {

        /**
         * 上传文件回调
         *
         * @param response 结果
         */
        void onFinished(UploadBean.Response response);

        /**
         * 上传进度回调
         *
         * @param progress      进度
         * @param uploadedBytes 已上传
         * @param totalBytes    总的
         */
        void onProgress(int progress, long uploadedBytes, long totalBytes);

        /**
         * 失败
         *
         * @param t Throwable
         */
        void onFailure(Throwable t);

    }

}
