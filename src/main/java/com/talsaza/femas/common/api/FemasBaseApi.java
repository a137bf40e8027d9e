package com.talsaza.femas.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.StrictMode;

import com.talsaza.femas.common.FmLogUtil;
import com.talsaza.femas.common.bean.LinkConfig;
import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.interfaces.IFemasInitListener;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;

import java.util.HashMap;
import java.util.Map;

import org.syvarel.hybridx.ActivityStack;
import org.syvarel.hybridx.utils.FileUtil;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The SDK's entry: init with the application (reads the business host from the manifest setting
 * "femas-business-host" and has ActivityStack keep track of the app's pages), the market URL
 * request, events.
 */
public class FemasBaseApi {

    private static final String TAG = "FemasBaseApi";
    public static final String META_BUSINESS_HOST = "femas-business-host";
    /** Events recorded by recordEvent, one JSON object a line, in the app's files dir. */
    public static final String EVENT_FILE = "femas_events.log";

    private static final FemasBaseApi INSTANCE = new FemasBaseApi();

    private Application application;
    private boolean strictMode;
    private boolean enableDebug;
    private String businessHost;

    private FemasBaseApi() {
    }

    public static FemasBaseApi getInstance() {
        return INSTANCE;
    }

    /**
     * Strict mode (Android's StrictMode, violations logged) is switched on by init.
     */
    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    public synchronized void init(Application app) {
        if (app == null || app == application) {
            return;
        }
        application = app;
        enableDebug = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        businessHost = null;
        try {
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                businessHost = info.metaData.getString(META_BUSINESS_HOST);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (FmStringUtil.isNotEmpty(businessHost) && !businessHost.endsWith("/")) {
            businessHost += "/";
        }
        if (strictMode) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }
        // ActivityStack tracks the pages (registered once, here or by the app's Application)
        ActivityStack.getInstance().register(app);
        FmLogUtil.log(TAG, "init: business host " + businessHost);
    }

    /**
     * @return the business host, ending with "/", or null before init
     */
    public String getBusinessHost() {
        return businessHost;
    }

    public boolean isEnableDebug() {
        return enableDebug;
    }

    /**
     * @return true when a page of the app other than the given one is alive and not finishing
     */
    public boolean hasOtherActivities(Context context) {
        for (Activity activity : ActivityStack.getInstance().getActivities()) {
            if (activity != context && !activity.isFinishing()) {
                return true;
            }
        }
        return false;
    }

    /** The market-URL configuration on the business host. */
    interface MarketApi {
        @GET("market/config")
        Call<LinkConfig> config(@Query("tagId") String tagId);
    }

    /**
     * Fetches the LinkConfig (of the tag, when given) from the business host and hands it, or
     * null when it cannot be had, to onMarketUrlCallBack of both listeners, on a worker thread.
     */
    public void requestMarketUrl(String tagId, IFemasInitListener listener, IFemasInitListener otherListener) {
        MarketApi api = FmFundRequest.createApi(businessHost, MarketApi.class);
        if (api == null) {
            onMarketUrl(null, listener, otherListener);
            return;
        }
        FmFundRequest.enqueue(api.config(tagId), new FmFundCallBack<LinkConfig>() {
            @Override
            public void onSuccess(Call<LinkConfig> call, LinkConfig response) {
                onMarketUrl(response, listener, otherListener);
            }

            @Override
            public void onFailure(Call<LinkConfig> call, Throwable t) {
                onMarketUrl(null, listener, otherListener);
            }
        });
    }

    private static void onMarketUrl(LinkConfig config, IFemasInitListener... listeners) {
        for (IFemasInitListener listener : listeners) {
            if (listener != null) {
                listener.onMarketUrlCallBack(config);
            }
        }
    }

    /**
     * Ends the app: finishes every page, then kills the process.
     */
    public void killApp() {
        for (Activity activity : ActivityStack.getInstance().getActivities()) {
            activity.finish();
        }
        Process.killProcess(Process.myPid());
    }

    /**
     * Appends the event, with its time and parameters, to EVENT_FILE.
     */
    public void recordEvent(Context context, String eventId, Map<String, ?> params) {
        Map<String, Object> event = new HashMap<>();
        event.put("time", System.currentTimeMillis());
        event.put("event", eventId);
        event.put("params", params);
        String line = FmGsonUtil.toJson(event);
        FmLogUtil.log(TAG, "recordEvent: " + line);
        FileUtil.appendFile(context, EVENT_FILE, line + "\n");
    }
}
