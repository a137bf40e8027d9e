/*
 * Runs whole update flows against the fixture's local server. In the first test, starting
 * HybridActivity triggers a check that offers a new app and new H5 pages; cancelling the app page
 * chains the pages' update. Confirming it downloads the package and unpacks it into
 * files/hybridx/www, then the home page reloads from there. In the second test, the check is
 * started directly through UpdateManager, and an APK reaches the installer only after the
 * unknown-sources setting is granted.
 */
package org.syvarel.hybridx.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.Pages;
import org.syvarel.hybridx.R;
import org.syvarel.hybridx.update.dialog.UpdateHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The check at start, UpdateActivity, the download and the install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {

    @Rule
    public UpdateFixture f = new UpdateFixture();

    @Test
    public void h5PackageFromTheMainPageReplacesWww() throws Exception {
        HybridActivity home = Robolectric.buildActivity(HybridActivity.class).setup().get();
        // Gives the check started with the main page two seconds of looper time before the first
        // update page is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // the server has a newer app and newer pages: the app first, cancel chains the pages
        UpdateActivity main = f.nextPage();
        assertEquals("Version: 2.0.0", UpdateFixture.text(main, R.id.tv_version_num));
        main.findViewById(R.id.update_cancel).performClick();
        // Lets the cancel's chained work run, so the sub update page gets started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        UpdateActivity sub = f.nextPage();
        assertEquals("Version: 1.0.2", UpdateFixture.text(sub, R.id.tv_version_num));

        sub.findViewById(R.id.update_confirm).performClick();
        // The status flag in this preferences file turns true once the H5 package is in place, so
        // it marks the end of download and unpacking.
        UpdateFixture.waitFor(() -> f.app.getSharedPreferences("hbridx_update_share_data", 0)
                .getBoolean("hbridx_update_share_data_status", false));
        // the pages above the main page are closed, the main page tells of the update
        assertTrue(sub.isFinishing() && main.isFinishing() && !home.isFinishing());
        assertEquals("Updated", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        File index = new File(f.app.getFilesDir(), "hybridx/www/index.html");
        assertTrue(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8).contains("updated www 1.0.2"));
        // After the update, loadParams reports the recorded package's sub code, 2.
        assertEquals(2, UpdateHelper.loadParams(f.app, f.baseUrl, UpdateFixture.KEY, UpdateFixture.SECRET).getSubCode());

        // the main page reloads from it
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.fromFile(index).toString(), shadowOf(Pages.webView(home)).getLastLoadedUrl());
    }

    @Test
    public void apkReachesTheInstallerOnceUnknownSourcesAreAllowed() {
        // Starts the check without any HybridActivity; the null callback still lets the update
        // page be started.
        UpdateManager.getInstance().init(f.app, f.baseUrl, UpdateFixture.KEY, UpdateFixture.SECRET, false);
        UpdateManager.getInstance().checkUpdate(null);
        UpdateActivity page = f.nextPage();
        page.findViewById(R.id.update_confirm).performClick();

        // no permission yet: its setting is asked for, and the page offers to install again
        UpdateFixture.waitFor(() -> page.findViewById(R.id.ll_reinstall).getVisibility() == View.VISIBLE);
        Intent asked = f.nextStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.getAction());

        // The permission is granted before the settings result arrives, so the page's result
        // handling finds installs allowed.
        shadowOf(f.app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(page).receiveResult(asked, Activity.RESULT_OK, null);
        Intent install = f.nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent carries the APK mime type and a content URI from the app's file
        // provider, not a file URI.
        assertEquals("com.talsaza.femas.app.hybridx.provider", install.getData().getAuthority());
    }
}
