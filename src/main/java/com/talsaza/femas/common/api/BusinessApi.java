/*
 * Retrofit calls that take a full URL: a streamed download and an upload post.
 */
package com.talsaza.femas.common.api;

import com.talsaza.femas.common.bean.UploadBean;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * 业务接口：文件下载、上传（完整链接）
 */
public interface BusinessApi {

    /**
     * The body is not buffered into memory, so the caller reads and closes it.
     */
    @Streaming
    @GET
    Call<ResponseBody> download(@Url String url);

    @POST
    Call<UploadBean.Response> upload(@Url String url, @Body RequestBody body);
}
