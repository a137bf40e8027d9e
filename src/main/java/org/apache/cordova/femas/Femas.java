/*
 * Cordova plugin that opens the SDK's H5 page index_femas.html for two actions, handle_quote and
 * handle_trade, which differ only in the pageName they send. execute builds a params map (app
 * version, theme, page name) and an options map, serializes both to JSON with FmGsonUtil and
 * passes them to FmPageManager.openH5. initSDK runs before openH5 on each path and uses a static
 * flag so the SDK is set up once per process.
 */
package org.apache.cordova.femas;

import android.app.Application;

import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.manager.FmPageManager;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class Femas extends CordovaPlugin {

  /**
   * Static, so it is shared by every instance of this plugin and stays true for the life of the
   * process once initSDK has run.
   */
  private static boolean isInit;


  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    cordova.setActivityResultCallback(this);
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

    String version = FmSystemInfoUtil.getVersionName(this.cordova.getContext());
    Map<String, Object> pageParams = new HashMap<>();
    // Both maps are built on every call, even for actions that are then rejected; each branch
    // overwrites pageName before serializing.
    pageParams.put("currentVersion", version);
    pageParams.put("themeColor", "light");

    pageParams.put("pageName", "/quote");
    pageParams.put("isOpenType", false);

    Map<String, Object> pageOptions = new HashMap<>();
    pageOptions.put("isMainPage", false);
    pageOptions.put("topBarVisibility","hidden");
    pageOptions.put("orientations", 1);

    if (action.equals("handle_quote")) {
      Application app = this.cordova.getActivity().getApplication();
      initSDK(app);

      // 设置首页地址
      pageParams.put("pageName", "/quote");
      String params = FmGsonUtil.toJson(pageParams);
      String options = FmGsonUtil.toJson(pageOptions);
      String htmlPath = "index_femas.html";
      FmPageManager.openH5(this.cordova.getContext(), htmlPath, params, options);

      // Success is reported as soon as openH5 returns, not when the page has loaded or closed.
      callbackContext.success();
      return true;
    } else if(action.equals("handle_trade")) {
      Application app = this.cordova.getActivity().getApplication();
      initSDK(app);

      // 设置首页地址
      pageParams.put("pageName", "/trade");
      String params = FmGsonUtil.toJson(pageParams);
      String options = FmGsonUtil.toJson(pageOptions);
      String htmlPath = "index_femas.html";
      FmPageManager.openH5(this.cordova.getContext(), htmlPath, params, options);

      callbackContext.success();
      return true;
    }
    // Any other action returns false, so Cordova treats it as not handled.
    return false;
  }

  private void initSDK(Application app) {
    if (!isInit) {
      FemasBaseApi.getInstance().setStrictMode(true);
      // 初始化
      FemasBaseApi.getInstance().init(app);
      isInit = true;
    }
  }


}
