/*
 * Checks the rules the update flow depends on. These are signature checks on the package and the
 * request, check results that start no page, suppression of an update page once a button is used,
 * and how loadParams treats the H5 package recorded in "hbridx_update_share_data". Downloads run
 * through DownloadTask with a DownloadListener, and page and network results are awaited with the
 * fixture's waitFor.
 */
package org.syvarel.hybridx.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.R;
import org.syvarel.hybridx.update.check.UpdateChecker;
import org.syvarel.hybridx.update.dialog.UpdateHelper;
import org.syvarel.hybridx.update.download.DownloadListener;
import org.syvarel.hybridx.update.download.DownloadTask;
import org.syvarel.hybridx.update.model.UpdateInfo;
import org.syvarel.hybridx.update.model.UpdateParams;
import org.syvarel.hybridx.utils.SignUtils;
import org.syvarel.hybridx.utils.StringUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;

/** The rules the update flow rests on: signatures, check results, suppression, the recorded H5 package. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {

    @Rule
    public UpdateFixture f = new UpdateFixture();

    /**
     * A singleton shared by the tests, so each test calls init again before use.
     */
    private final UpdateManager manager = UpdateManager.getInstance();

    /**
     * Builds parameters for the fixture's server and key with the given secret, applying the
     * recorded-package rule tested at the end.
     */
    private UpdateParams params(String secret) {
        return UpdateHelper.loadParams(f.app, f.baseUrl, UpdateFixture.KEY, secret);
    }

    @Test
    public void aPackageOrRequestWithAWrongSignatureIsRefused() {
        // the app checks the package: one signed with another secret is not saved
        File dir = new File(f.app.getCacheDir(), "signed");
        boolean[] failed = new boolean[1];
        // The request is signed with the right secret (timestamp "1", nonce "n"), so the server
        // serves the package. The task itself holds "another-secret", so its own check of the
        // package's signature fails.
        String url = f.baseUrl + "/v1/packages/1?app_key=" + UpdateFixture.KEY + "&timestamp=1&nonce=n&signature="
                + SignUtils.sign(UpdateFixture.KEY, UpdateFixture.SECRET, "1", "n");
        new DownloadTask("another-secret", 0, dir.getPath(), new DownloadListener() {
            public void onProgress(int progress) {
            }

            public void onSuccess(int type, String d, String fileName) {
            }

            public void onFailed() {
                failed[0] = true;
            }
        }).execute(url);
        UpdateFixture.waitFor(() -> failed[0]);
        // A package that fails its check leaves no file under the name it would have had.
        assertFalse(new File(dir, "femas.apk").exists());

        // the server checks the request: the page learns the download failed
        UpdateInfo[] main = new UpdateInfo[1];
        // The check uses the right secret, so the main update info really arrives.
        new UpdateChecker().checkUpdate(params(UpdateFixture.SECRET), (status, m, s) -> main[0] = m);
        UpdateFixture.waitFor(() -> main[0] != null);
        // The page gets parameters built with the wrong secret, so its download request is the one
        // the server refuses.
        UpdateHelper.startUpdateActivity(f.app, params("another-secret"), 1, main[0], null);
        UpdateActivity page = f.nextPage();
        page.findViewById(R.id.update_confirm).performClick();
        UpdateFixture.waitFor(() -> page.findViewById(R.id.download_status).getVisibility() == View.VISIBLE
                && UpdateFixture.text(page, R.id.download_status).equals("Download failed"));
        // After the failure the cancel button reads "Not now".
        assertEquals("Not now", UpdateFixture.text(page, R.id.update_cancel));
    }

    @Test
    public void aPackageNamedWithoutQuotesIsSavedUnderItsName() throws Exception {
        byte[] body = "package".getBytes(StandardCharsets.UTF_8);
        // The Signature header is SignUtils.sign over the hex MD5 of the body with the secret and
        // empty timestamp and nonce, which is what DownloadTask accepts.
        String md5 = StringUtils.toHex(MessageDigest.getInstance("MD5").digest(body));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Signature", SignUtils.sign(md5, UpdateFixture.SECRET, "", ""));
            // The filename is not quoted, and the task must still save under "web.zip".
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=web.zip");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String[] saved = new String[1];
        File dir = new File(f.app.getCacheDir(), "unquoted");
        new DownloadTask(UpdateFixture.SECRET, 1, dir.getPath(), new DownloadListener() {
            public void onProgress(int progress) {
            }

            public void onSuccess(int type, String d, String fileName) {
                saved[0] = fileName;
            }

            public void onFailed() {
                saved[0] = "failed";
            }
        }).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        UpdateFixture.waitFor(() -> saved[0] != null);
        server.stop(0);
        assertEquals("web.zip", saved[0]);
        assertTrue(new File(dir, "web.zip").exists());
    }

    @Test
    public void aCheckThatFindsNothingOrFailsShowsNoPage() {
        String[] result = new String[1];
        // the app already has the server's newest version
        f.settings().putInt("main-version-code", 2);
        manager.init(f.app, f.baseUrl, UpdateFixture.KEY, UpdateFixture.SECRET, false);
        manager.checkUpdate((ok, m, s) -> result[0] = ok + " " + m + " " + s);
        UpdateFixture.waitFor(() -> result[0] != null);
        // A check that succeeds with nothing newer calls back true with both infos null.
        assertEquals("true null null", result[0]);

        result[0] = null;
        manager.init(f.app, f.baseUrl, UpdateFixture.KEY, "another-secret", false);
        manager.checkUpdate((ok, m, s) -> result[0] = ok + " " + m + " " + s);
        UpdateFixture.waitFor(() -> result[0] != null);
        // A refused signature calls back false. Neither case starts an update page.
        assertEquals("false null null", result[0]);
        assertNull(shadowOf(f.app).getNextStartedActivity());
    }

    @Test
    public void aPageLeftUnansweredShowsAgainOnTheMainPagesResumeUntilAButtonSuppressesIt() {
        ActivityController<HybridActivity> home = Robolectric.buildActivity(HybridActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The first update page is paused without any button being used, and so counts as
        // unanswered.
        f.nextPageController().pause();
        // Resuming the home page shows the unanswered page again.
        home.pause().resume();
        UpdateActivity again = f.nextPage();

        again.findViewById(R.id.update_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After cancel on the main update page, the chained sub page is started but also left
        // unanswered.
        f.nextPageController().pause(); // the chained sub update, left unanswered
        home.pause().resume();
        // Having used a button on the main page, nothing is shown again on resume.
        assertNull(shadowOf(f.app).getNextStartedActivity());

        // a new check that finds an update shows it again
        manager.checkUpdate(null);
        f.nextPage();
    }

    @Test
    public void loadParamsTakesARecordedPackageOnlyForTheAppsMainCode() {
        SharedPreferences shared = f.app.getSharedPreferences("hbridx_update_share_data", 0);
        // The recorded main code "1" equals the app's own main code, so the recorded sub code 3 is
        // used and the status is set true.
        shared.edit().putString("hbridx_update_share_data_maincode", "1")
                .putString("hbridx_update_share_data_subcode", "3").commit();
        assertEquals(3, params(UpdateFixture.SECRET).getSubCode());
        assertTrue(shared.getBoolean("hbridx_update_share_data_status", false));

        // recorded for another main code (the app was replaced since): the app's own codes
        shared.edit().putString("hbridx_update_share_data_maincode", "0").commit();
        UpdateParams params = params(UpdateFixture.SECRET);
        assertEquals(1, params.getMainCode());
        assertEquals(1, params.getSubCode());
        assertFalse(shared.getBoolean("hbridx_update_share_data_status", true));
        assertEquals("", shared.getString("hbridx_update_share_data_subcode", null));
    }
}
