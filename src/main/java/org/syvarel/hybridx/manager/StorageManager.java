/*
 * Gives the web page synchronous access to app-private storage: listing, reading, saving,
 * appending and removing files through FileUtil, and getting, setting and removing string values
 * in the "hybridx_user_prefs" SharedPreferences file. syncHandle picks the operation by method
 * name and turns boolean outcomes into the strings "true" or "false". asyncHandle does nothing, so
 * every operation runs on the calling thread and answers directly.
 */
package org.syvarel.hybridx.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.callback.HybridCallback;
import org.syvarel.hybridx.utils.FileUtil;

/**
 * 本地存储相关处理
 */
public class StorageManager extends BaseHandler {

    /**
     * 构造函数
     *
     * @param activity :宿主Activity实例，可以为null
     * @param webView  :WebView实例
     * @param callback :回调实例
     */
    public StorageManager(Activity activity, WebView webView, HybridCallback callback) {
        super(activity, webView, callback);
    }

    /**
     * 列出应用程序私有数据目录中的文件。
     * <p>
     * activity为空或出错时返回空数组。
     *
     * @return ：JSON数组
     */
    private String listFiles() {
        if (activity != null) {
            // fileList gives the names of files in the app's private files directory, which the
            // read, save, append and remove operations work in.
            String[] fileList = activity.fileList();
            try {
                // Example: files a.txt and b.json become the string ["a.txt","b.json"]; a null
                // activity or a JSON error gives "[]".
                JSONArray jsonArray = new JSONArray(fileList);
                return jsonArray.toString();
            } catch (JSONException e) {
                Log.e("StorageManager", Log.getStackTraceString(e));
            }
        }
        return "[]";
    }

    /**
     * 存储用户首选项key-value数据。
     * key：要存储的键名，若已存在则进行覆盖；
     * value：要存储的内容，字符串格式。
     * <p>
     * 存储位置为私有数据的SharePerferences中；
     * activity为空、key为空白或value为null时不存储。
     *
     * @param key   要存储的键名
     * @param value 要存储的值，字符串
     * @return 是否已存储
     */
    private boolean setPreference(final String key, final String value) {
        // The blank check trims the key but the key is stored as given, so " a" and "a" are
        // separate entries. A value field missing from the JSON arrives as "" from optString and
        // is stored.
        if (activity == null || key == null || key.trim().isEmpty() || value == null) {
            return false;
        }

        final SharedPreferences sharedPreference = activity.getSharedPreferences("hybridx_user_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so true
        // means the change is queued, not that it is on disk yet.
        editor.apply();

        return true;
    }

    /**
     * 读取用户首选项key-value数据。
     * <p>
     * key：要读取的键值；
     * 返回值：对应的值，key不存在返回空字符串。
     *
     * @param key ：要读取的键值
     * @return ：对应的值（字符串），为空或者拿不到值返回空字符串
     */
    private String getPreference(final String key) {
        String result = "";
        if (activity == null || key == null || key.trim().isEmpty()) {
            return result;
        }

        final SharedPreferences sharedPreference = activity.getSharedPreferences("hybridx_user_prefs", Context.MODE_PRIVATE);
        // The "" default means a missing key and a stored empty string look the same to the page.
        result = sharedPreference.getString(key, "");
        return result;
    }

    /**
     * 移除用户首选项key-value数据。
     * <p>
     * key：要删除的键值对key值。
     *
     * @param key ：要删除的键值对key值
     * @return 是否已移除
     */
    private boolean removePreference(final String key) {
        if (activity == null || key == null || key.trim().isEmpty()) {
            return false;
        }

        final SharedPreferences sharedPreference = activity.getSharedPreferences("hybridx_user_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreference.edit();
        editor.remove(key);
        // true is returned even when the key was not present.
        editor.apply();

        return true;
    }

    /**
     * 读取内部存储的文件内容，以字符串格式返回。
     *
     * @param fileName ：文件名
     */
    private String readFile(final String fileName) {
        return FileUtil.readFile(activity, fileName);
    }

    /**
     * 保存内容到内部存储的文件中。
     *
     * @param fileName 保存文件名
     * @param content  内容
     */
    private boolean saveFile(final String fileName, final String content) {
        return FileUtil.saveFile(activity, fileName, content);
    }


    /**
     * 移除该文件。
     *
     * @param fileName 文件名
     */
    private boolean removeFile(final String fileName) {
        return FileUtil.removeFile(activity, fileName);
    }

    /**
     * 向文件中追加内容。
     *
     * @param fileName 文件名
     * @param content  内容
     */
    private boolean appendFile(final String fileName, final String content) {
        return FileUtil.appendFile(activity, fileName, content);
    }


    @Override
    public void asyncHandle(String methodName, JSONObject jsonObject) {
        // do nothing
    }


    @Override
    public String syncHandle(String methodName, JSONObject jsonObject) {
        // "files" is answered before the null check because it takes no arguments.
        if ("files".equals(methodName)) {
            return listFiles();
        }

        if (null == jsonObject) {
            return null;
        }

        // Each branch reads its fields with optString, so a missing fileName, content, key or
        // value arrives as "".
        if ("read".equals(methodName)) {
            final String fileName = jsonObject.optString("fileName");
            return readFile(fileName);
        } else if ("save".equals(methodName)) {
            final String fileName = jsonObject.optString("fileName");
            final String content = jsonObject.optString("content");
            return saveFile(fileName, content) ? "true" : "false";
        } else if ("append".equals(methodName)) {
            final String fileName = jsonObject.optString("fileName");
            final String content = jsonObject.optString("content");
            return appendFile(fileName, content) ? "true" : "false";
        } else if ("remove".equals(methodName)) {
            final String fileName = jsonObject.optString("fileName");
            return removeFile(fileName) ? "true" : "false";
        } else if ("getItem".equals(methodName)) {
            final String key = jsonObject.optString("key");
            return getPreference(key);
        } else if ("setItem".equals(methodName)) {
            final String key = jsonObject.optString("key");
            final String value = jsonObject.optString("value");
            return setPreference(key, value) ? "true" : "false";
        } else if ("removeItem".equals(methodName)) {
            final String key = jsonObject.optString("key");
            return removePreference(key) ? "true" : "false";
        }

        // Unknown method names return null.
        return null;
    }
}
