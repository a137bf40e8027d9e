/*
 * Splash screen base that runs a fixed startup sequence before handing off to the hybrid H5 main
 * page. onCreate either finishes at once (policy already agreed, app already running, intent
 * marked as a splash launch) or prepares the views and a main-looper Handler; onResume then
 * schedules checkDeviceSafety, which may show a root warning before handlePolicyCheck. Once the
 * policy is accepted, onPolicyRuleCallBack broadcasts the consent and requests ad data and the
 * link config, then opens the account page, takes the guide path or shows the cached splash ad
 * with a countdown. Every path that continues ends in enterMainPage, which waits up to three
 * seconds for onMarketUrlCallBack to fill mLinkConfig, builds the version info and starts
 * FmHybridActivity. Ad data persists across launches in sharedPreferences under femasAdUrl,
 * femasAdInfo and femasAdDuration.
 */
package com.talsaza.femas.common.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.talsaza.femas.common.R;
import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.api.FmFundRequest;
import com.talsaza.femas.common.bean.FmAD;
import com.talsaza.femas.common.bean.FmAppVersionInfo;
import com.talsaza.femas.common.bean.LinkConfig;
import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.interfaces.IFemasInitListener;
import com.talsaza.femas.common.interfaces.IFmPolicyRuleListener;
import com.talsaza.femas.common.manager.FmBroadcastManager;
import com.talsaza.femas.common.manager.FmPageManager;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.common.view.dialog.FmConfirmDialog;
import com.talsaza.femas.common.view.dialog.PolicyDialog;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit2.Call;

/**
 * isFullScreen, isKeepScreenOn and setContentView are final, so every subclass uses the same
 * full-screen layout; subclasses can change the flow through the protected non-final hooks.
 */
public abstract class FmSplashActivity extends FmBaseActivity implements IFemasInitListener, IFmPolicyRuleListener {

    private static final String LOG_TAG = FmSplashActivity.class.getSimpleName();

    // 启动页
    protected static final long DELAY_MILLIS_SHORT = 500;
    /**
     * The splash derives its waits from these two values: 3000 ms for the link-config latch, 1500
     * ms before the first countdown tick and 1000 ms between later ticks.
     */
    protected static final long DELAY_MILLIS_LONG = 1000;
    /**
     * Assigned only when onCreate does not finish early; written only through updateMsgView.
     */
    private TextView mMsgView;

    // 广告页
    private ViewGroup mAdLayout;
    private ImageView mAdImageView;
    private TextView mCountdownView;
    /**
     * Seconds currently shown on the skip button; mCountdownRunnable decrements it and enters the
     * main page when it reaches zero.
     */
    private int mCountdownSeconds;
    /**
     * Count of one, so the first onMarketUrlCallBack releases enterMainPage and any later await
     * returns at once; if no callback arrives, enterMainPage continues after 3000 ms with
     * mLinkConfig still null.
     */
    private final CountDownLatch mMarketUrlLatch = new CountDownLatch(1);

    /**
     * onActivityResult finishes the splash when this value comes back as either the request code
     * or the result code.
     */
    protected static final int REQUEST_CODE_FROM_SPLASH = 2333;

    protected String mCurAppVersionName;
    /**
     * Created in onCreate only when the splash is not finishing immediately, so it stays null on
     * that path; onDestroy checks for null.
     */
    protected Handler mHandler;
    /**
     * Set in onCreate and cleared by checkDeviceSafety, so the root and policy checks run once
     * even though onResume fires on every return to the foreground.
     */
    private boolean mPendingDeviceCheck;
    /**
     * Filled by onMarketUrlCallBack; only its config URL and first link item are copied into the
     * version info.
     */
    private LinkConfig mLinkConfig;

    /**
     * 进入应用主页面
     */
    private void enterMainPage() {

        // 等待onMarketUrlCallBack触发，最多等待3秒继续往下走
        try {
            // Blocks the calling thread, the main looper for every caller in this class, until the
            // latch opens or 3000 ms pass; an interrupt is only logged and the flow continues.
            mMarketUrlLatch.await(DELAY_MILLIS_LONG * 3, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Checked before the version is written, so isFirstInstall and doNewVersionOption apply to
        // the first launch after install or update; once saved, isAppVersionChanged returns false.
        boolean isFirstInstall = isAppVersionChanged();
        if (isFirstInstall) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("femas_app_version", mCurAppVersionName);
            editor.apply();

            doNewVersionOption();
        }

        int appVersionNum = FmSystemInfoUtil.getVersionCode(this);

        FmAppVersionInfo.Builder builder = new FmAppVersionInfo.Builder("android")
                .currentVersion(mCurAppVersionName)
                .currentReleaseTime("")
                .currentVersionNum(appVersionNum)
                .isFirstInstall(isFirstInstall);

        // 应用地址WebSocket
        if (mLinkConfig != null) {
            builder.ipConfig(mLinkConfig.getConfig_url());
            List<LinkConfig.LinkItem> linkItems = mLinkConfig.getLink();
            if (linkItems != null && !linkItems.isEmpty()) {
                LinkConfig.LinkItem linkItem = linkItems.get(0);
                builder.ipPush(linkItem.getIp_push()).ipQuery(linkItem.getIp_query())
                        .ipDetail(linkItem.getIp_detail()).ipWarn(linkItem.getIp_warn());
            }
        }

        // 补全页面地址，# 号之后为路由地址
        if (FmStringUtil.isNullOrEmpty(mPageUri)) {
            mPageUri = "index.html";
        }
        // A URI already containing "html" anywhere is kept as is; otherwise it becomes a route,
        // e.g. "/trade", "#/trade" and "trade" all become "index.html#/trade".
        if (!mPageUri.contains("html")) {
            if (mPageUri.startsWith("/")) {
                mPageUri = "index.html#" + mPageUri;
            } else if (mPageUri.startsWith("#/")) {
                mPageUri = "index.html" + mPageUri;
            } else {
                mPageUri = "index.html#/" + mPageUri;
            }
        }
        // mPageUri包含#的话，设置首页页面名称
        if (mPageUri.contains("#")) {
            // Splits on every "#" and takes the second piece, so "index.html#/trade" yields the
            // index page name "/trade"; a bare "index.html" sets none.
            String[] split = mPageUri.split("#");
            if (split.length > 1) {
                builder.indexPageName(split[1]);
            }
        }

        // 处理跳转界面参数
        String pageOptions = "{\"isMainPage\":true,\"topBarVisibility\":\"hidden\"}";

        launchHybridH5MainPage(mPageUri, builder, pageOptions);
    }

    /**
     * 处理政策规则
     */
    private void handlePolicyCheck() {
        // A prior agreement skips the dialog and calls onPolicyRuleCallBack(true) directly; the
        // dialog itself is given this activity as its listener.
        if (isPolicyAgreed()) {   // 已同意
            onPolicyRuleCallBack(true);
        } else {  // 展示政策规则
            showPolicyDialog();
        }
    }

    /**
     * 检查设备root提醒
     */
    private void checkDeviceSafety() {
        // The guard and reset make this body run once per activity instance even if onResume posts
        // it several times.
        if (!mPendingDeviceCheck) {
            return;
        }
        mPendingDeviceCheck = false;

        // Waits a further 500 ms; every branch ends in handlePolicyCheck, either directly or from
        // the warning dialog's button or cancel.
        mHandler.postDelayed(() -> {
            // 是否开启root检测
            if (isCheckDeviceRooted()) {    // 如果有，检测root
                if (FmSystemInfoUtil.isDeviceRooted()) {
                    boolean isReadRootTips = sharedPreferences.getBoolean("isReadRootTips", false);
                    // 之前没有阅读过 root 提醒 或者 应用版本已更新重装，都需要重新提醒
                    if (!isReadRootTips || isAppVersionChanged()) {
                        // Confirming records isReadRootTips so the warning is skipped next time
                        // unless the version changes; cancelling continues the flow without
                        // recording it.
                        runOnUiThread(() -> {
                            String content = "当前设备环境存在安全风险，请谨慎运行APP";
                            FmConfirmDialog dialog = new FmConfirmDialog.Builder<>(this)
                                    .setTitle("风险提示")
                                    .setContent(content)
                                    .setPositiveButton("确定", (tipDialog, which) -> {
                                        tipDialog.dismiss();
                                        handlePolicyCheck();
                                        sharedPreferences.edit().putBoolean("isReadRootTips", true).apply();
                                    }).setNegativeButtonVisibility(View.GONE)
                                    .build();
                            dialog.setOnCancelListener(tipDialog -> handlePolicyCheck());
                            dialog.show();
                        });
                        // The dialog now owns the flow, so handlePolicyCheck below runs only when
                        // no warning is shown.
                        return;
                    }
                }
            }
            handlePolicyCheck();
        }, DELAY_MILLIS_SHORT);
    }

    /**
     * Hook run from enterMainPage on the first launch after install or update, right after the new
     * version name is saved.
     */
    protected void doNewVersionOption() {
    }

    /**
     * Root detection stays off unless a subclass returns true.
     */
    protected boolean isCheckDeviceRooted() {
        return false;
    }

    @Override
    protected final boolean isFullScreen() {
        return true;
    }

    @Override
    protected final boolean isKeepScreenOn() {
        return true;
    }

    /**
     * 是否展示启动页背景大图
     */
    protected boolean isShowWindowImage() {
        return true;
    }

    /**
     * 根据mPageUri判断启动第三方页面，如openAccount。
     *
     * @return 跳转第三方页面。
     */
    protected boolean isStartActivityFromSplash() {
        // 打开开户页面
        if (FmStringUtil.isNotEmpty(mPageUri) && mPageUri.startsWith("openAccount")) {
            // Example: mPageUri "openAccount&1001" with no mPageParams sends params
            // {"brokerId":"1001"}; pieces after the second "&" are ignored.
            String[] split = mPageUri.split("&");
            String params = mPageParams;
            // 未带参数时，从mPageUri中取brokerId
            if (FmStringUtil.isNullOrEmpty(params) && split.length > 1) {
                params = "{\"brokerId\":\"" + split[1] + "\"}";
            }
            try {
                // The target is resolved by action plus this package as category; if starting it
                // throws, the method returns false and callers continue with the normal splash
                // flow.
                Intent intent = new Intent("com.talsaza.femas.open.action.OPEN_ACTIVITY");
                intent.addCategory(getPackageName());
                intent.putExtra("params", params);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(intent, REQUEST_CODE_FROM_SPLASH);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 启动H5混合开发主页面
     *
     * @param pageUrl     H5页面路由地址
     * @param builder     应用版本信息对象
     * @param pageOptions WebView页面配置参数
     */
    protected void launchHybridH5MainPage(String pageUrl, FmAppVersionInfo.Builder builder, String pageOptions) {
        // The same JSON is stored under two keys and also passed as the params extra.
        String versionJson = FmGsonUtil.toJson(builder.build());
        FmStorageManager.save(this, "femas_version_info", versionJson);
        FmStorageManager.save(this, "talsaza_version_info", versionJson);

        Intent intent = new Intent(this, FmHybridActivity.class);
        intent.putExtra("uri", pageUrl);
        intent.putExtra("params", versionJson);
        intent.putExtra("options", pageOptions);
        intent.putExtra("$IS_FEMAS_MAIN_PAGE", true);
        // Clearing the task leaves FmHybridActivity as the root; finish in the finally block
        // closes the splash even if the start throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            finish();
        }
    }

    /**
     * 跳转用户引导界面
     */
    protected void launchUserGuidePage(int[] imageResIds) {
        // onPolicyRuleCallBack passes null, so there the empty branch posts enterMainPage after
        // 500 ms; a non-empty array opens the guide with request code 1, whose result reaches
        // onActivityResult and enters the main page.
        if (imageResIds != null && imageResIds.length != 0) {
            Intent intent = new Intent(this, FmUserGuideActivity.class);
            intent.putExtra(FmUserGuideActivity.PARAMS_KEY_IMAGE_RES, imageResIds);
            try {
                startActivityForResult(intent, 1);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mHandler.postDelayed(this::enterMainPage, DELAY_MILLIS_SHORT);
        }
    }

    /**
     * 下载广告数据方法，返回广告实体类
     *
     * @param call 用于查询广告信息的接口调用
     */
    protected void onADDownLoad(Call<FmAD> call) {
        // Only the first item is used; an empty or missing list passes null, which clears
        // femasAdUrl in parseADResp. Failures are only logged, leaving the stored ad unchanged.
        FmFundRequest.enqueue(call, new FmFundCallBack<FmAD>() {
            @Override
            public void onFailure(Call<FmAD> call, Throwable t) {
                t.printStackTrace();
            }

            @Override
            public void onSuccess(Call<FmAD> call, FmAD response) {
                List<FmAD.AdItem> data = response.getData();
                FmAD.AdItem adItem = null;
                if (data != null && !data.isEmpty()) {
                    adItem = data.get(0);
                }
                parseADResp(adItem);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other return, such as from the guide or an ad page, proceeds to the main page.
        if (requestCode == REQUEST_CODE_FROM_SPLASH || resultCode == REQUEST_CODE_FROM_SPLASH) {
            finish();
        } else {
            enterMainPage();
        }
    }

    public void onAdClick(View v) {
        // isFastOperate drops rapid repeated taps.
        if (FmSystemInfoUtil.isFastOperate()) {
            return;
        }

        // Reads the ad saved by parseADResp; the key is removed for ads with isLink "0", so those
        // ignore taps.
        String adItemJson = sharedPreferences.getString("femasAdInfo", "");
        FmAD.AdItem adItem = FmGsonUtil.fromJson(adItemJson, FmAD.AdItem.class);
        if (adItem == null) {
            return;
        }

        boolean isClick = false;
        String adLink = adItem.getLink();
        String adId = adItem.getEventId();

        // The link, or the event id when there is no link, goes to the one-argument hook, which
        // returns false unless overridden; an unhandled link then falls back to the two-argument
        // hook with the full parsed JSON.
        if (FmStringUtil.isNotEmpty(adLink)) {
            isClick = onAdImageClick(adLink);
        } else if (FmStringUtil.isNotEmpty(adId)) {
            isClick = onAdImageClick(adId);
        }
        if (!isClick && FmStringUtil.isNotEmpty(adLink)) {
            isClick = onAdImageClick(adLink, FmGsonUtil.fromJson(adItemJson));
        }
        if (isClick) {
            // 注意：这里的跳转会在 onActivityResult 方法中结束本页面
            mHandler.removeCallbacks(mCountdownRunnable);
        }
    }

    /**
     * 响应广告图点击事件
     *
     * @param adIdOrUrl 广告id或者h5图链接
     * @return true=做了响应，false=忽略点击
     */
    protected boolean onAdImageClick(String adIdOrUrl) {
        return false;
    }

    /**
     * 广告图点击的自定义响应函数
     *
     * @param link     广告H5链接
     * @param jsonData 广告完整数据
     * @return true=做了响应，false=忽略点击
     */
    protected boolean onAdImageClick(String link, JSONObject jsonData) {
        if (!FmStringUtil.isNumeric(link)) {
            // 广告链接
            if (link.startsWith("http") || link.startsWith("www.")) {
                FmPageManager.openRemoteH5ForResult(this, link, null, 2);
            } else {    // 内置 H5 页面
                FmPageManager.openH5ForResult(this, link, null, null, 2);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隐藏底部NavBar
        Window window = getWindow();
        // ORs the flags into the current visibility so bits already set are kept.
        int visibility = window.getDecorView().getSystemUiVisibility();
        int fullscreenFlag = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        window.getDecorView().setSystemUiVisibility(visibility | fullscreenFlag);

        // The layout's splash ImageView becomes visible only when a subclass returns false here.
        if (!isShowWindowImage()) {
            ImageView splashImageView = findViewById(R.id.splashImageView);
            splashImageView.setVisibility(View.VISIBLE);
        }

        // True only when the policy is already agreed, the app is already running and the intent
        // is a splash launch; the splash then closes unless it hands off to the account page, and
        // the fields below stay unset.
        if (shouldFinishActivity()) {

            if (!isStartActivityFromSplash()) {
                finish();
            }

        } else {
            mMsgView = findViewById(R.id.msg);
            mAdLayout = findViewById(R.id.ad_layout);
            mAdImageView = findViewById(R.id.adImageView);
            mCountdownView = findViewById(R.id.btn_skip_second);

            mHandler = new Handler(Looper.getMainLooper());
            // Arms the one-time checkDeviceSafety run that onResume schedules.
            mPendingDeviceCheck = true;

            mCurAppVersionName = FmSystemInfoUtil.getVersionName(this);
        }
    }

    @Override
    public final void onMarketUrlCallBack(LinkConfig linkConfig) {
        // Assigned before countDown, so the thread released from the await reads the new config.
        mLinkConfig = linkConfig;
        // 应用地址查询完成，释放等待
        mMarketUrlLatch.countDown();
    }

    @Override
    public void onPolicyRuleCallBack(boolean success) {
        // The ad and link-config requests run alongside the rest of the flow; the ad response only
        // updates the stored data that loadSplashAd reads, while the link config releases
        // enterMainPage's latch.
        if (success) {
            // 发送广播，同意政策规则
            FmBroadcastManager.send(this, "AGREE_APP_RULE", null);

            // 请求广告数据
            onADDownLoad(null);

            // 请求应用地址
            requestMarketUrl(null, null);

            // 跳转 第三方页面
            if (isStartActivityFromSplash()) {
                return;
            }

            // The new version is not saved until enterMainPage, so the first launch after install
            // or update takes the guide path here.
            if (isAppVersionChanged()) { // 首次启动或更新，展示用户引导
                launchUserGuidePage(null);
            } else { // 加载闪屏广告
                loadSplashAd();
            }
        } else {
            // Declining the policy closes the splash and ends the app through FemasBaseApi.
            finish();
            FemasBaseApi.getInstance().killApp();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 检测设备root提醒
        if (mPendingDeviceCheck) {
            // The 1000 ms delay plus checkDeviceSafety's own 500 ms puts the first check about 1.5
            // s after resume.
            mHandler.postDelayed(this::checkDeviceSafety, DELAY_MILLIS_LONG);
        }
    }

    @Override
    protected void onDestroy() {
        // A pending tick or main-page post must not run for a splash that is gone.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    public void onSkipClick(View v) {
        if (FmSystemInfoUtil.isFastOperate()) {
            return;
        }
        // Cancelling the pending tick keeps the countdown from calling enterMainPage a second
        // time.
        mHandler.removeCallbacks(mCountdownRunnable);
        enterMainPage();
    }

    /**
     * 解析广告数据
     *
     * @param adItem 广告实体类
     */
    protected final <T extends FmAD.AdItem> void parseADResp(T adItem) {
        // All edits go through this one editor and take effect together at one of the two apply
        // calls.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (adItem != null) {
            // Fills gaps between the two field spellings: id falls back to eventId and picUrl to
            // adPic, then each pair gets the same value so either getter works on the saved JSON.
            String adId = adItem.getId();
            if (FmStringUtil.isNullOrEmpty(adId)) {
                adId = adItem.getEventId();
            }

            String url = adItem.getPicUrl();
            if (FmStringUtil.isNullOrEmpty(url)) {
                url = adItem.getAdPic();
            }

            adItem.setId(adId);
            adItem.setEventId(adId);
            adItem.setPicUrl(url);
            adItem.setAdPic(url);

            // A null item or one without any picture URL falls through to removing femasAdUrl, so
            // loadSplashAd goes straight to the main page.
            if (!FmStringUtil.isNullOrEmpty(url)) {
                editor.putString("femasAdUrl", url);

                // Only the exact string "0" disables the link; null, empty or any other value
                // keeps it.
                boolean isLinkDisabled = !FmStringUtil.isNullOrEmpty(adItem.getIsLink()) && "0".equals(adItem.getIsLink());
                // 广告是否设置链接，否的话不会响应广告页点击
                if (isLinkDisabled) {
                    editor.remove("femasAdInfo");
                } else {
                    // 适配 adId
                    String adLink = adItem.getLink();
                    if (FmStringUtil.isNotEmpty(adLink)) {
                        if (FmStringUtil.isNotEmpty(adId) && !adLink.contains("?")) {
                            adLink += "?id=" + adId;
                        }
                        adItem.setLink(adLink);
                    }
                    String adItemJson = FmGsonUtil.toJson(adItem);
                    editor.putString("femasAdInfo", adItemJson);
                }

                // A non-positive duration removes the key, so startCountdown falls back to 3
                // seconds.
                int duration = adItem.getDuration();
                if (duration > 0) { // 广告停留秒数
                    editor.putInt("femasAdDuration", duration);
                } else {
                    editor.remove("femasAdDuration");
                }

                editor.apply();

                // Glide 预加载广告图
                if (!isDestroyed() && !isFinishing()) {
                    // Preloads into Glide's resource disk cache so a later loadSplashAd of the
                    // same URL can reuse it; both listener methods return false, letting Glide
                    // proceed normally.
                    Glide.with(this).asBitmap().load(url).listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            Log.d(LOG_TAG, "onPreLoadFailed: ");
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            Log.d(LOG_TAG, "onResourceReady: ");
                            return false;
                        }
                    }).diskCacheStrategy(DiskCacheStrategy.RESOURCE).preload();
                }

                return;
            }
        }

        editor.remove("femasAdUrl").apply();
    }

    /**
     * 获取市场相关数据，如WebSocket地址
     *
     * @param tagId    标签，用于区别不同业务标识
     * @param listener 查询应用地址接口回调
     */
    protected void requestMarketUrl(String tagId, IFemasInitListener listener) {
        // Passes this activity, itself an IFemasInitListener, along with the optional listener.
        FemasBaseApi.getInstance().requestMarketUrl(tagId, this, listener);
    }

    @Override
    protected final int setContentView() {
        return R.layout.fm_activity_splash;
    }

    /**
     * 应用政策规则提醒
     */
    protected void showPolicyDialog() {
        PolicyDialog.show(this, this);
    }

    /**
     * 更新屏幕msg文字
     *
     * @param info 文字内容
     */
    protected void updateMsgView(final String info) {
        // Posting to the UI thread lets background callers update the text.
        runOnUiThread(() -> mMsgView.setText(info));
    }

    private boolean isPolicyAgreed() {
        return PolicyDialog.checkPolicyRule(this);
    }

    /**
     * 加载闪屏广告图
     */
    private void loadSplashAd() {
        // Reads the URL saved by an earlier parseADResp; with none stored the main page opens
        // after 1000 ms.
        String adUrl = sharedPreferences.getString("femasAdUrl", "");
        if (FmStringUtil.isNullOrEmpty(adUrl)) {
            mHandler.postDelayed(this::enterMainPage, DELAY_MILLIS_LONG);
            return;
        }

        if (!isDestroyed() && !isFinishing()) {
            Glide.with(this).asBitmap().load(adUrl).listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    Log.d(LOG_TAG, "onLoadFailed: ");

                    mHandler.postDelayed(() -> enterMainPage(), DELAY_MILLIS_SHORT);

                    // Returning true marks the failure as handled, so mAdImageTarget gets no
                    // callback and the posted enterMainPage replaces the countdown.
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    // False lets Glide deliver the bitmap to mAdImageTarget, which shows the ad
                    // and starts the countdown.
                    return false;
                }
            }).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(mAdImageTarget);
        }
    }

    private boolean isAppVersionChanged() {
        String appVersion = sharedPreferences.getString("femas_app_version", "");
        // With no stored version, the empty default differs from any non-empty version name, so a
        // fresh install counts as changed.
        return !appVersion.equals(mCurAppVersionName);
    }

    private boolean shouldFinishActivity() {
        boolean shouldFinish = false;

        // Without prior agreement the splash always stays, so the policy dialog can be shown.
        if (!isPolicyAgreed()) {
            return false;
        }

        Intent intent = getIntent();
        //true-APP已运行，false-未运行
        boolean isAppRunning = FmSystemInfoUtil.isAppAlreadyRunning(this);
        //true-splash，false-activity
        boolean isSplashPage = intent != null && intent.getBooleanExtra("is_splash_page", true);

        // The extra defaults to true, so only a launch that passes is_splash_page=false keeps the
        // splash alive when the app is already running.
        if (isAppRunning && isSplashPage) {
            shouldFinish = true;
        }

        Log.d(LOG_TAG, "isShouldFinishActivity: " + shouldFinish);
        return shouldFinish;
    }

    private final Runnable mCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Example with duration 3: the button shows 3, then 2 at 1.5 s, 1 at 2.5 s, and at 3.5
            // s the count reaches 0 and the main page opens.
            mCountdownSeconds--;
            if (mCountdownSeconds <= 0) {
                enterMainPage();
            } else {
                mCountdownView.setText("" + mCountdownSeconds);
                mHandler.postDelayed(this, DELAY_MILLIS_LONG);
            }
        }
    };

    /**
     * Receives the bitmap only when loadSplashAd's listener returns false; onLoadCleared leaves
     * the ImageView's bitmap in place.
     */
    private final CustomTarget<Bitmap> mAdImageTarget = new CustomTarget<Bitmap>() {
        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            mAdImageView.setImageBitmap(resource);
            mAdLayout.setVisibility(View.VISIBLE);
            startCountdown();
        }
    };

    /**
     * 广告页倒计时
     */
    private void startCountdown() {
        // Removing first prevents two tick chains if the target is delivered again.
        mHandler.removeCallbacks(mCountdownRunnable);
        mCountdownSeconds = sharedPreferences.getInt("femasAdDuration", 3);
        mCountdownView.setText("" + mCountdownSeconds);
        mHandler.postDelayed(mCountdownRunnable, DELAY_MILLIS_LONG + DELAY_MILLIS_SHORT);
    }
}
