/*
 * Starts the app's AppSplashActivity against a local HTTP server that serves stubs/server/data.
 * The server's address is written into the app's metadata as the business host, so page links and
 * requests point at it. Each test takes the splash down one branch, driven by the
 * SharedPreferences it reads: hasShowRule, femas_app_version, the ad keys and isReadRootTips. The
 * helpers launch with a uri extra, move the virtual clock, wait for work from other threads and
 * pop started intents newest first.
 */
package com.talsaza.femas.common.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.talsaza.femas.app.AppSplashActivity;
import com.talsaza.femas.common.R;
import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.bean.FmAD;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.view.dialog.PolicyDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import standin.StandInServer;

/** The splash flow (and the user guide it opens) through the app's launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FmSplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file that FmStorageManager hands the app, so values written here are
     * what the splash reads.
     */
    private final SharedPreferences prefs = FmStorageManager.getFmSharedPreferences(app);
    private StandInServer server;
    private String host;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(Paths.get("stubs/server/data"));
        // start(0) binds a free port and returns it. The host ends in "/" because the expected
        // page URLs are built by appending paths such as "policy/client.html".
        setHost("http://127.0.0.1:" + server.start(0) + "/");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void setHost(String host) {
        this.host = host;
        // The host goes into the package metadata Robolectric keeps for the app, so launches after
        // this call see the new value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(FemasBaseApi.META_BUSINESS_HOST, host);
    }

    private void agreedSameVersion() {
        // commit() writes synchronously, so the values are in place before the next launch.
        // Recording version "1.0.0", the version the app reports, makes the splash treat the
        // launch as no new version: no guide, and isFirstInstall false.
        prefs.edit().putBoolean("hasShowRule", true).putString("femas_app_version", "1.0.0").commit();
    }

    private static AppSplashActivity launch(String uri) {
        // A null uri still puts the extra, with a null value.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppSplashActivity.class).putExtra("uri", uri);
        return Robolectric.buildActivity(AppSplashActivity.class, intent).setup().get();
    }

    private static void idle(long millis) {
        // Moves the virtual clock forward, running every delayed main-thread task that falls due
        // within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds (work of other threads), at most 10 s. */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Real sleeps let other threads progress, and 200 rounds of 50 ms make the 10 s limit; the
        // final assert fails the test if the condition still doesn't hold.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Intent next(Activity activity) {
        // Each call removes what it returns, so calling it again steps back to the activity
        // started before.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertMainPage(Intent main, String uri) {
        assertEquals(FmHybridActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(uri, main.getStringExtra("uri"));
        assertTrue(main.getBooleanExtra("$IS_FEMAS_MAIN_PAGE", false));
    }

    @Test
    public void policyAgreedGuideOnNewVersionThenMainPage() throws Exception {
        AppSplashActivity splash = launch(null);
        // With fresh preferences the policy isn't agreed yet; 1500 ms of virtual time lets the
        // splash's delayed step show the policy dialog.
        idle(1500);
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy instanceof PolicyDialog && policy.isShowing());
        TextView content = policy.findViewById(R.id.fm_dialog_content);
        // The dialog text carries clickable spans: the first opens the client policy and the
        // second the privacy policy, both in FmRemoteActivity with a URI under the host.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        links[0].onClick(content);
        Intent page = next(splash);
        assertEquals(FmRemoteActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("uri").startsWith(host + "policy/client.html?"));
        links[1].onClick(content);
        assertTrue(next(splash).getStringExtra("uri").startsWith(host + "policy/private.html?"));

        // Agreeing records the policy. Because no version has been recorded yet, the splash then
        // opens the user guide with its three images.
        policy.findViewById(R.id.fm_dialog_positive).performClick();
        assertTrue(PolicyDialog.checkPolicyRule(app));
        Intent guide = next(splash);
        assertEquals(FmUserGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertArrayEquals(new int[]{R.drawable.app_guide_1, R.drawable.app_guide_2, R.drawable.app_guide_3},
                guide.getIntArrayExtra(FmUserGuideActivity.PARAMS_KEY_IMAGE_RES));

        // enterMainPage waits at most 3 s (real time) for the market URL: let it come first
        await(() -> ReflectionHelpers.<CountDownLatch>getField(splash, "mMarketUrlLatch").getCount() == 0);
        // Handing back RESULT_OK for the guide intent is what lets the splash go on to the main
        // page.
        shadowOf(splash).receiveResult(guide, Activity.RESULT_OK, null);
        Intent main = next(splash);
        assertMainPage(main, "index.html");
        assertEquals("{\"isMainPage\":true,\"topBarVisibility\":\"hidden\"}", main.getStringExtra("options"));
        JSONObject info = new JSONObject(main.getStringExtra("params"));
        assertTrue(info.getBoolean("isFirstInstall"));
        assertEquals("1.0.0", info.getString("currentVersion"));
        assertEquals(1, info.getInt("currentVersionNum"));
        String addr = host.substring(7, host.length() - 1);
        assertEquals("http://" + addr + "/market/config", info.getString("ipConfig"));
        assertEquals("ws://" + addr + "/push", info.getString("ipPush"));
        assertEquals("http://" + addr + "/detail", info.getString("ipDetail"));
        // The same params string is also saved under femas_version_info in the hybridx_user_prefs
        // file.
        assertEquals(main.getStringExtra("params"), app.getSharedPreferences("hybridx_user_prefs", 0).getString("femas_version_info", ""));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void policyRefusedEndsTheApp() {
        AppSplashActivity splash = launch(null);
        idle(1500);
        // The negative button finishes the splash, kills the process and starts nothing, and the
        // policy stays unrecorded.
        ShadowDialog.getLatestDialog().findViewById(R.id.fm_dialog_negative).performClick();
        assertTrue(splash.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(PolicyDialog.checkPolicyRule(app));
        assertNull(next(splash));
    }

    @Test
    public void cachedAdShowsCountsDownAndIsClickedOrSkipped() throws Exception {
        // Policy agreed, a new version: the guide shows while the ad list is fetched and cached.
        prefs.edit().putBoolean("hasShowRule", true).commit();
        AppSplashActivity first = launch(null);
        idle(1500);
        // The guide is only closed after the ad picture URL is cached, so the next launch has an
        // ad to show.
        await(() -> prefs.contains("femasAdUrl"));
        // The intent popped here is the guide's, and returning RESULT_OK for it leads to the main
        // page.
        shadowOf(first).receiveResult(next(first), Activity.RESULT_OK, null);
        assertMainPage(next(first), "index.html");

        AppSplashActivity second = launch(null);
        idle(1500);
        View adLayout = second.findViewById(R.id.ad_layout);
        await(() -> adLayout.getVisibility() == View.VISIBLE);
        TextView countdown = second.findViewById(R.id.btn_skip_second);
        // The countdown starts at "3" and shows "2" after another 1.5 s of virtual time.
        assertEquals("3", countdown.getText().toString());
        idle(1500);
        assertEquals("2", countdown.getText().toString());
        second.findViewById(R.id.adImageView).performClick();
        Intent ad = next(second);
        assertEquals(FmRemoteActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals(host + "ad/promo.html?id=7", ad.getStringExtra("uri"));
        // Five more seconds pass while the ad page is open, and the ended countdown still opens
        // nothing.
        idle(5000);
        assertNull(next(second));
        // Coming back from the ad page leads to the main page even with RESULT_CANCELED.
        shadowOf(second).receiveResult(ad, Activity.RESULT_CANCELED, null);
        assertMainPage(next(second), "index.html");

        AppSplashActivity third = launch(null);
        idle(1500);
        await(() -> third.findViewById(R.id.ad_layout).getVisibility() == View.VISIBLE);
        ((View) third.findViewById(R.id.btn_skip_second).getParent()).performClick();
        assertMainPage(next(third), "index.html");
        idle(5000);
        assertNull(next(third));

        // left during the countdown: the splash that is gone opens nothing
        ActivityController<AppSplashActivity> fourth = Robolectric.buildActivity(AppSplashActivity.class).setup();
        idle(1500);
        await(() -> fourth.get().findViewById(R.id.ad_layout).getVisibility() == View.VISIBLE);
        // The splash is torn down while the countdown runs; the 5 s that follow must not start the
        // main page.
        fourth.pause().stop().destroy();
        idle(5000);
        assertNull(next(fourth.get()));
    }

    @Test
    public void pageUriIsNormalised() throws Exception {
        agreedSameVersion();
        setHost("http://127.0.0.1:1/");
        // Each case is {uri extra, expected page uri, expected indexPageName}. "home", "/home" and
        // "#/home" all become "index.html#/home" with indexPageName "/home". "page.html" passes
        // through unchanged, and its params lack the key, so optString returns the null default.
        String[][] cases = {{"home", "index.html#/home", "/home"}, {"/home", "index.html#/home", "/home"},
                {"#/home", "index.html#/home", "/home"}, {"page.html", "page.html", null}};
        for (String[] c : cases) {
            AppSplashActivity splash = launch(c[0]);
            // 2500 ms of virtual time covers the splash's delay before it opens the main page when
            // policy and version are already set.
            idle(2500);
            Intent main = next(splash);
            assertMainPage(main, c[1]);
            JSONObject info = new JSONObject(main.getStringExtra("params"));
            assertEquals(c[2], info.optString("indexPageName", null));
            assertFalse(info.getBoolean("isFirstInstall"));
        }
    }

    @Test
    public void parseADRespIdAndLinkRules() {
        AppSplashActivity splash = launch(null);
        // An item with eventId and adPic is stored with id "9" and picUrl "a.png", and "?id=9" is
        // appended to its link.
        splash.parseADResp(FmGsonUtil.fromJson("{\"eventId\":\"9\",\"adPic\":\"a.png\",\"link\":\"page.html\"}", FmAD.AdItem.class));
        assertEquals("a.png", prefs.getString("femasAdUrl", null));
        FmAD.AdItem stored = FmGsonUtil.fromJson(prefs.getString("femasAdInfo", null), FmAD.AdItem.class);
        assertEquals("9", stored.getId());
        assertEquals("a.png", stored.getPicUrl());
        assertEquals("page.html?id=9", stored.getLink());

        // With both id and eventId given, the stored eventId is "5". A link that already has a
        // query is kept as it is, and the duration 4 is stored on its own.
        splash.parseADResp(FmGsonUtil.fromJson("{\"id\":\"5\",\"eventId\":\"9\",\"picUrl\":\"b.png\",\"link\":\"p.html?a=1\",\"duration\":4}", FmAD.AdItem.class));
        stored = FmGsonUtil.fromJson(prefs.getString("femasAdInfo", null), FmAD.AdItem.class);
        assertEquals("5", stored.getEventId());
        assertEquals("p.html?a=1", stored.getLink());
        assertEquals(4, prefs.getInt("femasAdDuration", 0));

        // isLink "0" removes the stored ad info and duration. An item with only an id then removes
        // the picture URL too.
        splash.parseADResp(FmGsonUtil.fromJson("{\"id\":\"5\",\"picUrl\":\"b.png\",\"isLink\":\"0\",\"link\":\"p.html\"}", FmAD.AdItem.class));
        assertFalse(prefs.contains("femasAdInfo"));
        assertFalse(prefs.contains("femasAdDuration"));
        splash.parseADResp(FmGsonUtil.fromJson("{\"id\":\"5\"}", FmAD.AdItem.class));
        assertFalse(prefs.contains("femasAdUrl"));
    }

    @Test
    public void rootTipOnRootedDeviceThenPolicy() {
        // The "test-keys" build tag makes the splash show the risk tip first. Accepting it sets
        // isReadRootTips, and the policy dialog follows.
        ShadowBuild.setTags("test-keys");
        launch(null);
        idle(1500);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("风险提示", ((TextView) tip.findViewById(R.id.fm_dialog_title)).getText().toString());
        tip.findViewById(R.id.fm_dialog_positive).performClick();
        assertTrue(prefs.getBoolean("isReadRootTips", false));
        assertTrue(ShadowDialog.getLatestDialog() instanceof PolicyDialog);
    }

    @Test
    public void appAlreadyRunningClosesSplashOrOpensAccount() {
        agreedSameVersion();
        // A second launch while one splash is running finishes at once and leaves the first one
        // running.
        AppSplashActivity running = launch(null);
        AppSplashActivity again = launch(null);
        assertTrue(again.isFinishing());
        assertFalse(running.isFinishing());

        // "openAccount&123" keeps the splash open and starts the OPEN_ACTIVITY action, with the
        // app's package as category and the part after "&" as brokerId. The splash finishes only
        // once that activity returns, and no dialog appears even 5 s later.
        AppSplashActivity account = launch("openAccount&123");
        assertFalse(account.isFinishing());
        Intent open = next(account);
        assertEquals("com.talsaza.femas.open.action.OPEN_ACTIVITY", open.getAction());
        assertTrue(open.hasCategory(app.getPackageName()));
        assertEquals("{\"brokerId\":\"123\"}", open.getStringExtra("params"));
        shadowOf(account).receiveResult(open, Activity.RESULT_OK, null);
        assertTrue(account.isFinishing());
        idle(5000);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
