/*
 * Asks the update server for the latest main and sub versions and reports the result through a
 * callback. checkUpdate validates the parameters and builds a signed GET query from the key, the
 * secret, a millisecond timestamp and a random ten-character nonce. It then makes the network call
 * on a new thread. parseVersion turns the content object of the JSON reply into UpdateInfo
 * objects, and that pair decides the status passed to onResult. The network result is delivered on
 * that worker thread, not the caller's, so the receiver must move any UI work to the main thread
 * itself.
 */
package org.syvarel.hybridx.update.check;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.syvarel.hybridx.update.model.PackageInfo;
import org.syvarel.hybridx.update.model.ReleaseInfo;
import org.syvarel.hybridx.update.model.UpdateInfo;
import org.syvarel.hybridx.update.model.UpdateParams;
import org.syvarel.hybridx.utils.SignUtils;
import org.syvarel.hybridx.utils.StringUtils;

public class UpdateChecker {

    private static final String TAG = "UpdateChecker";

    /**
     * The status values form a small bit set: UPDATE_BOTH (3) is UPDATE_MAIN (1) combined with
     * UPDATE_SUB (2), while -1, used as a literal below, means the check failed.
     */
    private static final int UPDATE_NONE = 0;
    public static final int UPDATE_MAIN = 1;
    public static final int UPDATE_SUB  = 2;
    public static final int UPDATE_BOTH = 3;



    //检查更新的结果回调
    public interface UpdateCallback{

        /**
         * status is -1 on failure and otherwise one of the UPDATE_ constants; mainV or subV is
         * null whenever the reply has no object for that side.
         */
        void onResult(int status, UpdateInfo mainV, UpdateInfo subV);

    }



    /**
     * @param params  检查更新的参数
     * @param callback 检查结果回调
     */
    public void checkUpdate(UpdateParams params, UpdateCallback callback){

        // A null params or an invalid field reports -1 synchronously on the calling thread, unlike
        // the network result, which arrives later on a worker thread.
        if(params == null){
            if(callback != null) callback.onResult(-1, null, null);
            return ;
        }
        String baseURL   = params.getBaseUrl();
        String appKey    = params.getAppKey();
        String appSecret = params.getAppSecret();
        int    mainCode  = params.getMainCode();
        int    subCode   = params.getSubCode();
        // Version codes below 1 are rejected, which matches UpdateHelper.loadParams refusing
        // manifest codes under 1.
        if(TextUtils.isEmpty(baseURL) || TextUtils.isEmpty(appKey) ||  TextUtils.isEmpty(appSecret)|| mainCode < 1 || subCode < 1 ){
            Log.e(TAG, "params can not null ");
            if(callback != null) callback.onResult(-1, null, null);
            return ;
        }
        // Timestamp and nonce are fixed before the URL is built because the same values must
        // appear both as query fields and as inputs to the signature.
        final String  timestamp  = "" +  System.currentTimeMillis();
        final String  nonce      = StringUtils.randomString(10);
        String urlString         = baseURL + "/v1/versions/latest" +"?app_key=" + appKey +"&timestamp=" + timestamp +"&nonce=" + nonce +"&signature=" + SignUtils.sign(appKey, appSecret, timestamp, nonce) +"&platform=android" +"&main_code=" + mainCode +"&sub_code=" + subCode;

        new Thread(() -> {
            HttpURLConnection connection = null;
            // status starts at -1 and changes only after a 200 reply that contains a content
            // object; any other reply, a thrown exception or a missing content object leaves it at
            // -1.
            int               status      = -1;
            UpdateInfo        mainV       = null;
            UpdateInfo        subV        = null;
            InputStream       is          = null;
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10 * 1000);
                connection.setReadTimeout(10 * 1000);

                // getResponseCode performs the request; with both timeouts at 10 seconds, a
                // stalled server ends in the catch block with status -1.
                int responseCode = connection.getResponseCode();
                Log.i(TAG, "check response.status=" + responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    is = connection.getInputStream();
                    byte[] buffer = new byte[1024];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    baos.close();

                    // toString decodes the collected bytes with the platform default charset.
                    String responseStr = baos.toString();
                    JSONObject object = new JSONObject(responseStr);
                    // The body's own status and message fields are only logged; the result depends
                    // solely on the content object.
                    int    statusCode = object.optInt("status", 0);
                    String message    = object.optString("message", "");
                    Log.d(TAG, "status: " + statusCode + " message: " + message);
                    JSONObject content = object.optJSONObject("content");
                    if (content != null) {

                        mainV  = parseVersion(content.optJSONObject("main"));
                        subV   = parseVersion(content.optJSONObject("sub"));
                        // Example: content with main present and sub missing gives UPDATE_MAIN
                        // (1), and an empty content object gives UPDATE_NONE (0).
                        if(mainV !=null && subV !=null){
                            status = UPDATE_BOTH;
                        }else if(mainV != null){
                            status = UPDATE_MAIN;
                        }else if(subV != null){
                            status = UPDATE_SUB;
                        }else{
                            status = UPDATE_NONE;
                        }
                    }
                }
            } catch (Exception e) {
                // Malformed JSON and network errors are caught here and reported as -1 rather than
                // thrown to the caller.
                Log.w(TAG, "", e);
            } finally {
                if(is != null){
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e(TAG,"",e);

                    }
                }
                if (connection != null) {
                    connection.disconnect();

                }
            }

            // The callback is invoked once per started thread, after the finally block has
            // released the stream and the connection.
            if(callback != null){
                callback.onResult(status,mainV,subV);

            }

        }).start();

    }
    /**
     * Copies the version fields level by level; absent keys take the opt defaults (0 or an empty
     * string), and a missing release or pkg object leaves that field unset on its parent.
     */
    private UpdateInfo parseVersion(JSONObject object){
        if(object == null){
            return null;
        }
        UpdateInfo versionInfo = new UpdateInfo();
        versionInfo.setId(object.optLong("id"));
        versionInfo.setName(object.optString("name"));
        versionInfo.setType(object.optInt("type"));
        versionInfo.setMode(object.optInt("mode"));
        versionInfo.setMainCode(object.optInt("mainCode"));
        versionInfo.setSubCode(object.optInt("subCode"));
        versionInfo.setDesc(object.optString("desc"));
        JSONObject  releaseObj = object.optJSONObject("release");
        if(releaseObj != null){
            ReleaseInfo release = new ReleaseInfo();
            release.setId(releaseObj.optLong("id"));
            release.setBacklog(releaseObj.optString("backlog"));
            JSONObject  pkgObj = releaseObj.optJSONObject("pkg");
            if(pkgObj != null){
                PackageInfo pkg = new PackageInfo();
                pkg.setId(pkgObj.optLong("id"));
                pkg.setName(pkgObj.optString("name"));
                pkg.setSize(pkgObj.optLong("size"));
                release.setPkg(pkg);

            }
            versionInfo.setRelease(release);
        }
        return versionInfo;
    }
}
