/*
 * Bridges page-level requests from the web page to Android: asyncHandle and syncHandle pick a
 * private helper by method name and pull its arguments out of the JSON object. Each asynchronous
 * helper returns at once without a WebView; otherwise it queues its work with webView.post so that
 * activity launches, callback calls and toasts run on the UI thread, and it checks the host
 * activity or callback only when the task runs. Navigation helpers build intents for
 * HybridActivity, RemoteActivity, a named class or ACTION_VIEW. Refresh, load-more, full-screen
 * and event calls are forwarded to the HybridCallback. Capture and pick first store the request
 * code and editor mode on the callback, then start the camera or the media picker under their own
 * request type.
 */
package org.syvarel.hybridx.manager;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONObject;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.R;
import org.syvarel.hybridx.RemoteActivity;
import org.syvarel.hybridx.callback.HybridCallback;
import org.syvarel.hybridx.utils.MediaUriHelper;
import org.syvarel.hybridx.views.picker.MediaPicker;
import org.syvarel.hybridx.views.picker.loader.ImageLoaderEngine;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 处理各个页面之间交互
 */
public class PageManager extends BaseHandler {

    /**
     * 构造方法
     *
     * @param activity：宿主Activity示例，可以为null
     * @param webView：WebView实例
     * @param callback：回调实例
     */
    public PageManager(Activity activity, WebView webView, HybridCallback callback) {
        super(activity, webView, callback);
    }

    /**
     * 打开新的HybridActivity
     * <p>
     * webView 为空时不作任何处理；
     * activity 为空时不作任何处理；
     * uri：HTML文件地址；
     * params：传递到HTML端的参数；
     * options：控制页面的一些选项；
     * <p>
     * 未找到HybridActivity时提示"HybridActivity Not Found"，其他异常仅打印日志。
     *
     * @param uri     ：HTML文件地址
     * @param params  ：js传递过来的参数
     * @param options ：打开页面的选项
     */
    private void startHybridActivity(final String uri, final String params, final String options) {
        // Without a WebView there is no UI-thread queue to post to, so the request is dropped
        // silently and the page gets no feedback.
        if (webView == null) {
            return;
        }

        webView.post(() -> {
            // The activity is checked when the posted task runs, not when the call arrives.
            if (null == activity) {
                return;
            }

            // The three strings are passed on exactly as asyncHandle read them, so a field missing
            // from the JSON arrives in the new page as an empty string rather than null.
            Intent intent = new Intent(activity, HybridActivity.class);
            intent.putExtra("uri", uri);
            intent.putExtra("params", params);
            intent.putExtra("options", options);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                Log.e("PageManager", Log.getStackTraceString(anf));
                // Only a missing activity gets a toast; any other launch failure is just logged.
                showToast(activity, "HybridActivity Not Found");
            } catch (Exception e) {
                Log.e("PageManager", Log.getStackTraceString(e));
            }
        });
    }

    /**
     * 返回页面参数
     * 回调实例为空时返回null，否则返回参数字符串
     *
     * @return :页面参数
     */
    private String getParams() {
        // syncHandle returns this value straight to the page, so with no callback the page
        // receives null.
        if (callback != null) {
            return callback.getParams();
        }
        return null;
    }

    /**
     * 在内部启动一个Activity，该Activity必须在module的AndroidManifest.xml文件中进行定义。
     * <p>
     * className为空时打印错误日志；
     * className：为Activity的完整类名；
     * params 传递到下个页面的参数
     * <p>
     * 未找到Activity时提示，其他异常仅打印日志。
     *
     * @param className Activity类名
     * @param params    传递到下个页面的参数
     */
    private void launchActivity(final String className, final String params) {
        if (null == className) {
            Log.e("PageManager", "launch() className cannot be null");
            return;
        }

        if (webView == null) {
            return;
        }

        webView.post(() -> {
            if (null == activity) {
                return;
            }
            Intent intent = new Intent();
            // setClassName takes the package name from the activity, so className is resolved
            // inside the host app's own package and must be a full class name there.
            intent.setClassName(activity, className);
            // Only params is forwarded here, under the same extra key HybridActivity launches use.
            intent.putExtra("params", params);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Log.e("PageManager", Log.getStackTraceString(ex));
                // The toast names the class that failed to resolve, which makes a misspelled
                // className visible on screen.
                showToast(activity, "Activity not found with className: " + className);
            } catch (Exception ex) {
                Log.e("PageManager", Log.getStackTraceString(ex));
            }
        });
    }

    /**
     * 在RemoteActivity中打开URL。
     * <p>
     * activity：为空时不作任何处理；
     * url：需打开的url；
     * options：浏览器页面选项
     *
     * @param url     ：需打开的url
     * @param options ：浏览器页面选项
     */
    private void openUrl(final String url, final String options) {
        if (webView == null) {
            return;
        }

        webView.post(() -> {
            if (null == activity) {
                return;
            }
            Intent intent = new Intent(activity, RemoteActivity.class);
            // The url goes into the same "uri" extra key that HybridActivity launches use.
            intent.putExtra("uri", url);
            intent.putExtra("options", options);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Log.e("PageManager", Log.getStackTraceString(ex));
                showToast(activity, "RemoteActivity Not Found");
            } catch (Exception ex) {
                Log.e("PageManager", Log.getStackTraceString(ex));
            }
        });
    }

    /**
     * 在其他App中查看文件。
     * <p>
     * 调用相应的应用打开指定的文件；
     * activity为空或uri为空时不作任何处理；
     * uri：RN/H5端的uri请求；
     * mimeType：mime类型（注意和扩展类型不一样），为空时不指定类型；
     * 无法打开时提示
     *
     * @param uri      ：RN/H5端的uri请求
     * @param mimeType ：mime类型（注意和扩展类型不一样），为空时不指定类型
     */
    private void viewFile(final String uri, final String mimeType) {
        if (webView == null) {
            return;
        }

        webView.post(() -> {
            if (null == activity) {
                return;
            }

            // A missing uri field also lands here, because optString turns it into an empty
            // string.
            if (null == uri || uri.isEmpty()) {
                return;
            }

            Uri originUri = Uri.parse(uri);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets the viewing app start in its own task rather than on top of the host
            // activity's stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Example: mime "application/pdf" calls setDataAndType, while an empty mime, which is
            // what a missing field yields, calls setData and sets no explicit type.
            if (mimeType != null && !mimeType.isEmpty()) {
                intent.setDataAndType(originUri, mimeType);
            } else {
                intent.setData(originUri);
            }

            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Log.e("PageManager", Log.getStackTraceString(ex));
                // The toast text is the cannot_open_file string with the raw uri appended as
                // received.
                String msg = activity.getString(R.string.cannot_open_file) + uri;
                showToast(activity, msg);
            } catch (Exception ex) {
                Log.e("PageManager", Log.getStackTraceString(ex));
            }
        });
    }

    /**
     * 页面刷新--开始刷新
     * <p>
     * 调用onStartRefresh方法
     */
    private void startRefresh() {
        if (webView == null) {
            return;
        }

        webView.post(() -> {
            // The callback field is read once into a local, so the null check and the call use the
            // same reference.
            HybridCallback cb = callback;
            if (cb != null) {
                cb.onStartRefresh();
            }
        });
    }

    /**
     * 停止刷新
     * <p>
     * 调用onStopRefresh方法
     */
    private void stopRefresh() {
        if (webView == null) {
            return;
        }

        webView.post(() -> {
            HybridCallback cb = callback;
            if (cb != null) {
                cb.onStopRefresh();
            }
        });
    }

    /**
     * 页面加载更多-开始加载更多
     * <p>
     * 调用onStartLoadMore方法
     */
    private void startLoadMore() {
        if (webView == null) {
            return;
        }

        webView.post(() -> {
            HybridCallback cb = callback;
            if (cb != null) {
                cb.onStartLoadMore();
            }
        });
    }

    /**
     * 加载更多-停止加载更多
     * <p>
     * 调用onStopLoadMore方法
     */
    private void stopLoadMore() {
        if (webView == null) {
            return;
        }

        webView.post(() -> {
            HybridCallback cb = callback;
            if (cb != null) {
                cb.onStopLoadMore();
            }
        });
    }

    @Override
    public void asyncHandle(String methodName, JSONObject jsonObject) {
        // Each branch that needs arguments returns on a null jsonObject; absent fields come
        // through as "" from optString, 0 from optInt and false from optBoolean, so for example
        // openForResult without requestCode launches with request code 0. close and the refresh
        // and load-more calls ignore jsonObject, and an unknown name does nothing.
        if ("open".equals(methodName)) {
            if (null == jsonObject) {
                return;
            }

            startHybridActivity(jsonObject.optString("uri"),
                    jsonObject.optString("params"),
                    jsonObject.optString("options"));
        } else if ("openForResult".equals(methodName)) {
            if (null == jsonObject) {
                return;
            }
            startHybridActivityForResult(jsonObject.optString("uri"),
                    jsonObject.optString("params"),
                    jsonObject.optString("options"),
                    jsonObject.optInt("requestCode"));
        } else if ("close".equals(methodName)) {
            closePage();
        } else if ("closeWithResult".equals(methodName)) {
            if (null == jsonObject) {
                return;
            }
            closeWithResult(jsonObject.optBoolean("completed"), jsonObject.optString("result"));
        } else if ("launch".equals(methodName)) {
            if (null == jsonObject) {
                return;
            }
            launchActivity(jsonObject.optString("className"),
                    jsonObject.optString("params"));
        } else if ("launchForResult".equals(methodName)) {
            if (null == jsonObject) {
                return;
            }
            launchActivityForResult(jsonObject.optString("className"),
                    jsonObject.optString("params"),
                    jsonObject.optInt("requestCode"));
        } else if ("openUrl".equals(methodName)) {
            if (null == jsonObject) {
                return;
            }

            openUrl(jsonObject.optString("url"),
                    jsonObject.optString("options"));
        } else if ("view".equals(methodName)) {
            if (null == jsonObject) {
                return;
            }
            viewFile(jsonObject.optString("uri"), jsonObject.optString("mime"));
        } else if ("capture".equals(methodName)) {
            if (null == jsonObject) {
                return;
            }
            // The JSON field "level" becomes the editor mode stored on the callback.
            capture(jsonObject.optString("mime"),
                    jsonObject.optBoolean("edit"),
                    jsonObject.optInt("level"),
                    jsonObject.optInt("requestCode"));
        } else if ("pick".equals(methodName)) {
            if (null == jsonObject) {
                return;
            }
            // Here too "level" supplies the editor mode, and "multi" decides between one item and
            // up to nine.
            pickMedia(jsonObject.optString("mime"),
                    jsonObject.optBoolean("multi"),
                    jsonObject.optBoolean("edit"),
                    jsonObject.optInt("level"),
                    jsonObject.optInt("requestCode"));
        } else if ("setFullScreen".equals(methodName)) {
            if (null == jsonObject) {
                return;
            }
            setFullScreen(jsonObject.optBoolean("fullScreen"));
        } else if ("startRefresh".equals(methodName)) {
            startRefresh();
        } else if ("stopRefresh".equals(methodName)) {
            stopRefresh();
        } else if ("startLoadMore".equals(methodName)) {
            startLoadMore();
        } else if ("stopLoadMore".equals(methodName)) {
            stopLoadMore();
        } else if ("fireEvent".equals(methodName)) {
            if (null == jsonObject) {
                return;
            }
            fireEvent(jsonObject.optString("name"), jsonObject.optString("data"));
        }
    }

    @Override
    public String syncHandle(String methodName, JSONObject jsonObject) {
        // Orientation is returned as its decimal string, for example "1"; any other name returns
        // null, and jsonObject is not used by either branch.
        if ("getParams".equals(methodName)) {
            return getParams();
        } else if ("getOrientation".equals(methodName)) {
            return "" + getOrientation();
        }
        return null;
    }

    /**
     * 打开新的HybridActivity，用于获取返回值。
     * <p>
     * webView 为空时不作任何处理；
     * activity 为空时不作任何处理；
     * uri：HTML文件地址；
     * params：传递到HTML端的参数；
     * options：控制页面的一些选项；
     * requestCode：需要获取返回值的请求代码
     * <p>
     * 未找到HybridActivity时提示"HybridActivity Not Found"，其他异常仅打印日志。
     *
     * @param uri         ：HTML文件地址
     * @param params      ：js传递过来的参数
     * @param options     ：打开页面的选项
     * @param requestCode ：请求代码
     */
    private void startHybridActivityForResult(final String uri, final String params, final String options, final int requestCode) {
        if (webView == null) {
            return;
        }

        webView.post(() -> {
            if (null == activity) {
                return;
            }

            Intent intent = new Intent(activity, HybridActivity.class);
            intent.putExtra("uri", uri);
            intent.putExtra("params", params);
            intent.putExtra("options", options);
            try {
                // The result reaches the host activity's onActivityResult under the requestCode
                // supplied by the page.
                activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException anf) {
                Log.e("PageManager", Log.getStackTraceString(anf));
                showToast(activity, "HybridActivity Not Found");
            } catch (Exception e) {
                Log.e("PageManager", Log.getStackTraceString(e));
            }
        });
    }

    /**
     * 在内部启动一个Activity（运行结果回调），该Activity必须在module的AndroidManifest.xml文件中进行定义。
     * <p>
     * className为空时打印错误日志；
     * className：为Activity的完整类名；
     * params 传递到下个页面的参数；
     * requestCode 请求代码
     * <p>
     * 未找到Activity时提示，其他异常仅打印日志。
     *
     * @param className   Activity类名
     * @param params      传递到下个页面的参数
     * @param requestCode 请求代码
     */
    private void launchActivityForResult(final String className, final String params, final int requestCode) {
        if (null == className) {
            Log.e("PageManager", "launch() className cannot be null");
            return;
        }

        if (webView == null) {
            return;
        }

        webView.post(() -> {
            if (null == activity) {
                return;
            }
            Intent intent = new Intent();
            intent.setClassName(activity, className);
            intent.putExtra("params", params);
            try {
                // Same flow as launchActivity, but the launched activity's result comes back to
                // the host activity under requestCode.
                activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException ex) {
                Log.e("PageManager", Log.getStackTraceString(ex));
                showToast(activity, "Activity not found with className: " + className);
            } catch (Exception ex) {
                Log.e("PageManager", Log.getStackTraceString(ex));
            }
        });
    }

    /**
     * 设置页面全屏标记
     * @param isFullScreen 是否全屏状态
     */
    private void setFullScreen(final boolean isFullScreen) {
        if (webView == null) {
            return;
        }

        webView.post(() -> {
            HybridCallback cb = callback;
            if (cb != null) {
                // The flag is only handed to the callback; this class changes no window settings
                // itself.
                cb.onPageSetFullScreen(isFullScreen);
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread, with no post, and reads Configuration.orientation
     * from the WebView's context; the 0 returned without a WebView equals
     * Configuration.ORIENTATION_UNDEFINED.
     */
    private int getOrientation() {
        Log.d("PageManager", "PageManager.getOrientation()");
        if (webView == null) {
            return 0;
        }

        return webView.getContext().getResources().getConfiguration().orientation;
    }

    /**
     * 关闭当前页面
     */
    private void closePage() {
        if (webView == null) {
            return;
        }

        webView.post(() -> {
            // Finishing sets no result, so a caller that used startActivityForResult sees
            // RESULT_CANCELED.
            if (activity != null) {
                activity.finish();
            }
        });
    }

    /**
     * 关闭当前页面并返回一个任意结果
     *
     * @param complete ：处理状态
     * @param result   ：结果
     */
    private void closeWithResult(final boolean complete, final String result) {
        Log.d("PageManager", String.format("closeWithResult(%b, '%s')", complete, result));
        if (webView == null) {
            return;
        }

        webView.post(() -> {
            if (activity == null) {
                return;
            }

            // completed=true gives RESULT_OK and false gives RESULT_CANCELED, with the page's
            // result string put in the "result" extra in both cases.
            final int resultCode = complete ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
            Intent data = new Intent();
            data.putExtra("result", result);
            // setResult has to come before finish, or the caller never receives the code and data.
            activity.setResult(resultCode, data);
            activity.finish();
        });
    }

    /**
     * 调用相机拍摄图片或视频。
     * <p>
     * activity或回调实例为空时不作任何处理；
     * 缺少相机、存储权限时先申请权限；
     * 外部存储不可用或mime类型未知时提示；
     * requestCode：请求代码
     *
     * @param mimeType    ：mime类型（注意和扩展类型不一样）
     * @param edit        是否编辑拍摄的图片
     * @param editorMode  编辑模式
     * @param requestCode 请求代码
     */
    private void capture(final String mimeType, final boolean edit, final int editorMode, final int requestCode) {
        if (webView == null) {
            return;
        }

        webView.post(() -> {
            // Both are required because the capture state is kept on the callback and the intent
            // is launched from the activity.
            if (null == activity || null == callback) {
                return;
            }

            final String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

            // When any of the three permissions is missing, they are requested under code 2104 and
            // this call ends; nothing retries it, so the page has to call capture again after they
            // are granted.
            if (!EasyPermissions.hasPermissions(activity, permissions)) {
                // Do not have permissions, request them now
                EasyPermissions.requestPermissions(activity,
                        activity.getString(R.string.perm_camera_storage_needed),
                        2104,
                        permissions);
                return;
            }

            final String externalStorageState = Environment.getExternalStorageState();
            // The output file needs mounted external storage, so any other state shows a toast and
            // stops.
            if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
                // External storage is unavailable
                showToast(activity, activity.getString(R.string.external_storage_unavailable));
                return;
            }

            // These are stored before the mime type is checked, so a call with an unknown type
            // still overwrites the values kept from an earlier request.
            callback.setRequestCode(requestCode);
            callback.setEditorMode(editorMode);

            final int requestType;
            final Uri uri;
            final String action;
            // contains is tested for "image" first, then "video": "image/jpeg" with edit=true
            // gives request type 2002 and with edit=false 2001, while "video/mp4" gives 2003
            // whatever edit is. An empty or other mime shows a toast.
            if (mimeType.contains("image")) {
                requestType = edit ? 2002 : 2001;
                uri = MediaUriHelper.createImageUri(activity, "Camera");
                action = MediaStore.ACTION_IMAGE_CAPTURE;
            } else if (mimeType.contains("video")) {
                requestType = 2003;
                uri = MediaUriHelper.createVideoUri(activity, "Camera");
                action = MediaStore.ACTION_VIDEO_CAPTURE;
            } else {
                showToast(activity, activity.getString(R.string.unknown_media_type));
                return;
            }

            // The camera writes its output to this same URI through EXTRA_OUTPUT, and the callback
            // keeps it next to the request code and editor mode.
            callback.setCaptureUri(uri);

            // Ask for results with given action
            Intent intent = new Intent();
            intent.setAction(action);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra("android.intent.extra.screenOrientation", true);
            // The grant flags let the camera app write the captured file to the URI and read it.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                // The activity result arrives under requestType, not under the page's requestCode,
                // which travels separately on the callback.
                activity.startActivityForResult(intent, requestType);
            } catch (ActivityNotFoundException ex) {
                Log.e("PageManager", Log.getStackTraceString(ex));
                String msg = activity.getString(R.string.app_not_found_camera);
                showToast(activity, msg);
            } catch (Exception e) {
                Log.e("PageManager", Log.getStackTraceString(e));
            }
        });
    }

    /**
     * 从相册中选取图片或视频。
     * <p>
     * activity或回调实例为空时不作任何处理；
     * 外部存储不可用或mime类型未知时提示；
     * multiple：是否多选，多选时最多9个；
     * edit：是否编辑；
     * editorMode：编辑模式；
     * requestCode：请求代码；
     */
    private void pickMedia(final String mimeType, final boolean multiple, final boolean edit, final int editorMode, final int requestCode) {
        if (webView == null) {
            return;
        }

        webView.post(() -> {
            // As in capture, both are needed because picker state is stored on the callback.
            if (null == activity || null == callback) {
                return;
            }

            final String externalStorageState = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
                // External storage is unavailable
                showToast(activity, activity.getString(R.string.external_storage_unavailable));
                return;
            }

            // Stored before the mime check, so an unknown type still replaces the earlier values.
            callback.setRequestCode(requestCode);
            callback.setEditorMode(editorMode);

            final boolean isImage;
            final int requestType;
            // "image/..." maps to request type 2007 and "video/..." to 2008; image is tested
            // first, and anything else shows a toast.
            if (mimeType.contains("image")) {
                requestType = 2007;
                isImage = true;
            } else if (mimeType.contains("video")) {
                requestType = 2008;
                isImage = false;
            } else {
                showToast(activity, activity.getString(R.string.unknown_media_type));
                return;
            }

            // multiple=true allows up to 9 selections, otherwise exactly 1.
            final int maxCount = multiple ? 9 : 1;
            // showImage and showVideo get opposite values, so the picker lists only one kind of
            // media; its result comes back to the activity under requestType.
            MediaPicker.getInstance().showImage(isImage).showVideo(!isImage)
                    .setMaxCount(maxCount).setSingleType(true).setImageLoader(new ImageLoaderEngine(activity))
                    .setEditable(edit).start(activity, requestType);
        });
    }

    /**
     * 通知页面事件
     *
     * @param name ：事件名称
     * @param data ：数据
     */
    private void fireEvent(final String name, final String data) {
        if (webView == null) {
            return;
        }

        webView.post(() -> {
            HybridCallback cb = callback;
            if (cb != null) {
                // Both strings are forwarded as received, so a missing name or data field arrives
                // as "".
                cb.onPageEvent(name, data);
            }
        });
    }

    private void showToast(Context context, final String msg) {
        // A null context or message is ignored, which keeps callers from having to check before
        // showing a toast.
        if (context == null || msg == null) {
            return;
        }

        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        // The toast is centred on screen instead of using the default bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
