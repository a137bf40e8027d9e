/*
 * Builds UpdateParams for the checker from app configuration and saved state, and opens the update
 * screen. loadParams checks the base URL and credentials and reads the main and sub version codes
 * from application meta-data. It then compares them with codes saved in private SharedPreferences
 * to choose which pair to send, rewriting the saved status flag whenever validation passes.
 * startUpdateActivity hands the params and check results to UpdateActivity as intent extras.
 */
package org.syvarel.hybridx.update.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import org.syvarel.hybridx.R;
import org.syvarel.hybridx.update.UpdateActivity;
import org.syvarel.hybridx.update.UpdateManager;
import org.syvarel.hybridx.update.model.UpdateInfo;
import org.syvarel.hybridx.update.model.UpdateParams;

public class UpdateHelper {

    private static final String TAG = "UpdateHelper";

    private static final int UPDATE_PATH_PACKAGE = 1;
    private static final int UPDATE_PATH_NATIVE  = 2;


    /**
     * Returns null when the URL, key, secret or either manifest code is invalid, so callers must
     * check for null before passing the result to UpdateChecker.checkUpdate.
     */
    public static UpdateParams loadParams(Context context,String baseUrl, String appKey, String appSecret) {

        if(!isValidUrl(baseUrl)){
            //基础地址不合法
            return null;
        }
        if(TextUtils.isEmpty(appKey)
                || TextUtils.isEmpty(appSecret) ){
            //appkey/appsecret 都不能为空
            return null;
        }
        //从 meta-data 读取主/子版本号
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo =context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int main  = -1;
        int sub   = -1;
        if (applicationInfo != null && applicationInfo.metaData !=null) {
            // Bundle.getInt yields 0 for a missing key, and the next check treats 0 like an absent
            // code.
            main = applicationInfo.metaData.getInt("main-version-code");
            sub  = applicationInfo.metaData.getInt("sub-version-code");
        }

        if (main < 1 || sub < 1) {
            return null;
        }


        // The manifest codes are the default; the saved codes win only when they share the
        // manifest's main code and carry a higher sub code. Example: manifest 3/5 with saved
        // "3"/"7" sends 3/7, while saved "4"/"7" or "3"/"5" falls back to 3/5.
        int  path     = UPDATE_PATH_PACKAGE;
        int  mainV    = -1;
        int  subV     = -1;
        SharedPreferences sharedData = context.getSharedPreferences("hbridx_update_share_data", Activity.MODE_PRIVATE);
        if(sharedData != null){
            String mainVersionCode = sharedData.getString("hbridx_update_share_data_maincode" ,"");
            String subVersionCode  = sharedData.getString("hbridx_update_share_data_subcode" ,"");
            if(!TextUtils.isEmpty(mainVersionCode) && !TextUtils.isEmpty(subVersionCode)){
                try {
                    mainV  = Integer.parseInt(mainVersionCode);
                    subV   = Integer.parseInt(subVersionCode);

                } catch (NumberFormatException e) {
                    // If a saved string fails to parse, the affected value stays -1, which can
                    // never equal a main code or exceed a sub code of at least 1, so the package
                    // path is kept.
                    e.printStackTrace();
                }
                if(main == mainV && subV  > sub ){
                    path = UPDATE_PATH_NATIVE;
                }
            }
        }
        // The native path records status true and adopts the saved codes for the request.
        if(path == UPDATE_PATH_NATIVE){
            Log.w(TAG,"native path " +" , mainCode ="+mainV +",subCode = "+subV);
            SharedPreferences shared = context.getSharedPreferences("hbridx_update_share_data", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor      = shared.edit();
            editor.putBoolean("hbridx_update_share_data_status", true);
            editor.apply();
            main   = mainV;
            sub    = subV;
        }else{
            // The package path clears the saved codes and sets status false, so saved codes are
            // dropped once they no longer beat the manifest.
            Log.w(TAG,"package path " +" , mainCode ="+main +",subCode = "+sub);
            SharedPreferences shared = context.getSharedPreferences("hbridx_update_share_data", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor      = shared.edit();
            editor.putBoolean("hbridx_update_share_data_status", false);
            editor.putString("hbridx_update_share_data_maincode","");
            editor.putString("hbridx_update_share_data_subcode","");
            editor.apply();
        }
        UpdateParams params = new UpdateParams();
        params.setBaseUrl(baseUrl);
        params.setAppKey(appKey);
        params.setAppSecret(appSecret);
        params.setMainCode(main);
        params.setSubCode(sub);
        return params;
    }

    /**
     * Accepts any string java.net.URL can parse, which requires a known protocol; "host/path"
     * without a scheme is rejected.
     */
    private static boolean isValidUrl(String urlString) {
        if(urlString == null || urlString.length()<= 0){
            return false;
        }
        try {
            new URL(urlString);

            return true;
        } catch (MalformedURLException e) {
            Log.d(TAG, "isValidURL: e ="+e);

        }
        return false;
    }

    public static void startUpdateActivity(Context context, UpdateParams params, int checkStatus, UpdateInfo mainV, UpdateInfo subV) {
        final Intent intent = new Intent(context, UpdateActivity.class);
        // NEW_TASK lets the activity start from a non-Activity context such as the application
        // context; the fade transition is applied only when the context is an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("params", params);
        intent.putExtra("checkStatus", checkStatus);
        intent.putExtra("mainV", mainV);
        intent.putExtra("subV", subV);
        context.startActivity(intent);
        if(context instanceof Activity){
            ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }

        // Clears the manager's update-available flag once the screen has been launched.
        UpdateManager.getInstance().setUpdateAvailable(false);
    }

}
