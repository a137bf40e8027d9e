/*
 * Builds Retrofit services over an OkHttp client and uses them to fetch raw response bodies, save
 * downloads to external storage with progress, and upload files as a multipart form. createApi
 * assembles the client with fixed timeouts, a GET timestamp interceptor, optional header logging
 * and any caller interceptors. Every request goes through enqueue, which calls beforeRequest, then
 * onResponse on any outcome, then exactly one of onSuccess or onFailure. Retrofit delivers
 * callbacks on a shared cached thread pool rather than the main thread, so every listener method
 * here is called on a background thread.
 */
package com.talsaza.femas.common.api;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.talsaza.femas.common.bean.FmFileRequestBody;
import com.talsaza.femas.common.bean.UploadBean;
import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.util.FmFileUtil;
import com.talsaza.femas.common.util.FmStringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 基于 {@link Retrofit} 的封装，主要用于上传/下载文件
 */
public class FmFundRequest {

    private static final String TAG = "FmFundRequest";
    // Shared by every api: callbacks still run off the main thread, and idle threads end.
    private static final Executor CALLBACK_EXECUTOR = Executors.newCachedThreadPool();

    /**
     * 获取一个 Retrofit 请求对象
     *
     * @param apiUrl       {@link String} 接口域名地址，缺少结尾的 / 时自动补上
     * @param service      {@link Class<T>} 接口请求对象类
     * @param interceptors {@link Interceptor} 拦截器
     * @param <T>          service
     * @return T 请求对象，创建失败时为 null
     */
    public static <T> T createApi(String apiUrl, Class<T> service, Interceptor... interceptors) {
        // Interceptors run in the order added, so the timestamp interceptor rewrites the URL
        // before logging or caller interceptors see it; the 10-second timeouts apply to every call
        // unless an interceptor overrides them per call, as TimeoutInterceptor does for uploads.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)//连接超时
                .readTimeout(10, TimeUnit.SECONDS)//读数据超时
                .writeTimeout(10, TimeUnit.SECONDS)//写数据超时
                .addInterceptor(new FmDefaultInterceptor());
        if (FemasBaseApi.getInstance().isEnableDebug()) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> {
                Log.d("OkHttp", message);
            });
            // HEADERS level logs request and response lines and headers but never bodies, which
            // keeps downloaded and uploaded file contents out of the log.
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            builder.addInterceptor(loggingInterceptor);
        }
        // A null varargs array and null entries inside it are both skipped, so passing no
        // interceptors is the same as passing none.
        if (interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                if (interceptor == null) {
                    continue;
                }
                builder.addInterceptor(interceptor);
            }
        }

        OkHttpClient client = builder.build();
        // Retrofit rejects a base URL that does not end in "/", so a full file URL such as
        // ".../a.png" becomes ".../a.png/"; a null or empty apiUrl is left unchanged and makes
        // baseUrl throw.
        if (FmStringUtil.isNotEmpty(apiUrl) && !apiUrl.endsWith("/")) {
            apiUrl += "/";
        }
        T api = null;
        // Any failure while building, such as a malformed URL or a service that is not an
        // interface, is logged and yields null, which download, downloadFile and uploadFiles turn
        // into onFailure with a NullPointerException.
        try {
            api = new Retrofit.Builder()
                    .baseUrl(apiUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(CALLBACK_EXECUTOR)
                    .build().create(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return api;
    }

    /**
     * 下载图片、视频、文件等
     *
     * @param url      完整的url
     * @param listener 下载回调
     */
    public static void download(String url, FmFundCallBack.FmDownloadListener listener) {
        // The full file URL serves as the base URL here and is also passed to the service call.
        BusinessApi api = createApi(url, BusinessApi.class);
        if (api == null) {
            listener.onFailure(new NullPointerException());
            return;
        }
        enqueue(api.download(url), new FmFundCallBack<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onFailure(t);
            }

            @Override
            public void onSuccess(Call<ResponseBody> call, ResponseBody body) {
                listener.onSuccess(body);
            }
        });
    }

    /**
     * 下载图片、视频、文件等
     *
     * @param context  一般使用 ApplicationContext
     * @param url      完整的url
     * @param fileName 后缀为文件格式，例如：picture.jgp,视频使用MP4结尾
     * @param listener 下载回调
     */
    public static void downloadFile(Context context, String url, String fileName, final FmFundCallBack.FmDownloadFileListener listener) {
        BusinessApi api = createApi(url, BusinessApi.class);
        if (api == null) {
            listener.onFailure(new NullPointerException());
            return;
        }

        enqueue(api.download(url), new FmFundCallBack<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, ResponseBody body) {
                // Copies in 2048-byte chunks and reports progress after each chunk; for a
                // 8192-byte body, two chunks give progress 4096 and (4096 / 8192) * 100 = 50
                // percent.
                byte[] bytes = new byte[2048];
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    // Opening a FileOutputStream on this file truncates any existing file of the
                    // same name.
                    File file = FmFileUtil.getExternalFile(context, Environment.DIRECTORY_DOWNLOADS, fileName);
                    inputStream = body.byteStream();
                    outputStream = new FileOutputStream(file);

                    int current;
                    long progress = 0;
                    long total = body.contentLength();
                    while ((current = inputStream.read(bytes)) != -1) {
                        progress += current;
                        outputStream.write(bytes, 0, current);
                        // without a content length (total -1) the percentage stays 0
                        listener.onProgress(total > 0 ? (int) (((progress * 1.0f) / total) * 100) : 0, progress, total);
                    }
                    // onFinished is reached only after the whole stream has been copied; any
                    // exception from creating the file, reading or writing goes to onFailure
                    // instead.
                    listener.onFinished(file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFailure(e);
                } finally {
                    // Runs whether the copy succeeded or failed; errors while closing are only
                    // logged and never reach the listener.
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.flush();
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onFailure(t);
            }
        });
    }

    /**
     * 添加到请求队列（异步）
     *
     * @param request  {@link Call<T>} 请求对象
     * @param callBack {@link FmFundCallBack<T>}  回调
     */
    public static <T> void enqueue(Call<T> request, final FmFundCallBack<T> callBack) {
        // With a null call or callback the method returns silently and no callback of any kind
        // fires.
        if (request == null || callBack == null) {
            return;
        }
        // beforeRequest runs on the caller's thread before the call is queued.
        callBack.beforeRequest();
        request.enqueue(new Callback<T>() {
            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // onResponse runs first on both the failure and response paths, so it marks the
                // end of the request whatever the outcome.
                callBack.onResponse();
                t.printStackTrace();
                callBack.onFailure(call, t);
            }

            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                callBack.onResponse();
                if (response == null) {
                    callBack.onFailure(call, new NullPointerException());
                    return;
                }

                // The error body is read only for logging; reading it consumes the stream.
                if (response.errorBody() != null) {
                    try {
                        String errorMsg = response.errorBody().string();
                        Log.d(TAG, "onResponse: " + errorMsg);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                T body = response.body();
                // Success needs both a 2xx status and a non-null body; an HTTP error or empty body
                // both reach onFailure as a NullPointerException, and exceptions thrown inside
                // onSuccess are logged without reaching onFailure.
                if (body != null && response.isSuccessful()) {
                    try {
                        callBack.onSuccess(call, body);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    callBack.onFailure(call, new NullPointerException());
                }
            }
        });
    }

    /**
     * 上传文件（优先使用集合中的文件类型、名）
     *
     * @param context   一般使用 ApplicationContext
     * @param url       上传地址，完整链接
     * @param fileItems 待上传的文件列表，文件地址需要转换为本地地址
     * @param listener  上传回调，请求结果使用 <br><br>{@link FmFundCallBack.FmUploadFilesListener#onFinished(UploadBean.Response)} <br><br>回调
     */
    public static void uploadFiles(Context context, String url, List<UploadBean.FileItem> fileItems, FmFundCallBack.FmUploadFilesListener listener) {
        // Raises connect, read and write timeouts to 300 seconds for this call, replacing the
        // client's 10 seconds.
        BusinessApi api = createApi(url, BusinessApi.class, new TimeoutInterceptor(300, 300, 300));
        if (api == null) {
            listener.onFailure(new NullPointerException());
            return;
        }

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // A null fileItems throws NullPointerException here; items whose path FmFileUtil cannot
        // resolve to a File, or that end up with no name, are skipped without notice.
        for (int i = 0; i < fileItems.size(); i++) {
            UploadBean.FileItem item = fileItems.get(i);
            File file = FmFileUtil.getFileFromUrl(context, item.getFilePath());
            if (file != null) {
                // The item's own name wins; the file's name on disk is the fallback.
                String filename = item.getFileName();
                if (FmStringUtil.isNullOrEmpty(filename)) {
                    filename = file.getName();
                }
                if (!FmStringUtil.isNullOrEmpty(filename)) {
                    String mimeType = FmFileUtil.getMimeType(file.getPath());
                    if (FmStringUtil.isNullOrEmpty(mimeType)) {
                        String fileType = item.getFileType();
                        if ("image".equalsIgnoreCase(fileType)) {
                            mimeType = "image/*";
                        } else if ("video".equalsIgnoreCase(fileType)) {
                            mimeType = "video/*";
                        } else {
                            mimeType = "file/*";
                        }
                    }
                    // add the file to the multipart body
                    builder.addFormDataPart("file", filename, RequestBody.create(file, MediaType.parse(mimeType)));
                }
            }
        }
        MultipartBody requestBody;
        try {
            requestBody = builder.build();
        } catch (IllegalStateException e) {
            // no file could be added, and a multipart body needs at least one part
            listener.onFailure(e);
            return;
        }
        // Percent is computed from the progress and total that FmFileRequestBody reports, e.g. 512
        // of 2048 bytes gives 25.
        FmFileRequestBody progressBody = new FmFileRequestBody(requestBody, (progress, total) -> {
            listener.onProgress((int) (((progress * 1.0f) / total) * 100), progress, total);
        });
        // Gson parses the server reply into UploadBean.Response, which is handed to onFinished.
        enqueue(api.upload(url, progressBody), new FmFundCallBack<UploadBean.Response>() {
            @Override
            public void onFailure(Call<UploadBean.Response> call, Throwable t) {
                listener.onFailure(t);
            }

            @Override
            public void onSuccess(Call<UploadBean.Response> call, UploadBean.Response body) {
                listener.onFinished(body);
            }
        });

    }

    /**
     * GET 请求追加时间戳参数，避免使用缓存
     */
    private static class FmDefaultInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // The timestamp is appended as a bare query value with no key, e.g. "/list" becomes
            // "/list?1234567" and "/list?a=1" becomes "/list?a=1&1234567".
            if ("GET".equalsIgnoreCase(request.method())) {
                String url = request.url() + (request.url().query() == null ? "?" : "&") + System.currentTimeMillis();
                Request.Builder builder = request.newBuilder();
                request = builder.url(url).build();
            }
            return chain.proceed(request);
        }
    }

    /**
     * Overrides the client's connect, read and write timeouts, in seconds, for each call that
     * passes through it.
     */
    private static class TimeoutInterceptor implements Interceptor {

        private final int connectTimeout;
        private final int readTimeout;
        private final int writeTimeout;

        private TimeoutInterceptor(int connectTimeout, int readTimeout, int writeTimeout) {
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            this.writeTimeout = writeTimeout;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // Added with addInterceptor, so it runs as an application interceptor, where OkHttp
            // allows these per-call timeout overrides.
            return chain.withConnectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .withReadTimeout(readTimeout, TimeUnit.SECONDS)
                    .withWriteTimeout(writeTimeout, TimeUnit.SECONDS)
                    .proceed(request);
        }
    }
}
