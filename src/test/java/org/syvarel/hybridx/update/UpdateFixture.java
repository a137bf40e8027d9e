/*
 * A JUnit rule shared by the update tests. before starts a local HTTP server on a free port and
 * writes its address into the app's manifest meta-data as "update-server-url". It also makes
 * bindService for DownloadService hand back the binder of a Robolectric-built service, so
 * UpdateActivity can bind without a real service start. waitFor advances the main looper together
 * with real time, so the update code's worker threads can finish. nextStarted and nextPage then
 * take the activities the app started, in order. after stops the server.
 */
package org.syvarel.hybridx.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.syvarel.hybridx.update.download.DownloadService;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The update tests' shared part: the stand-in server on a free port, waits and look-ups. */
public class UpdateFixture extends ExternalResource {

    /**
     * The app key and signing secret the tests hand to the update code. Tests that pass
     * "another-secret" instead expect the signature checks to fail.
     */
    static final String KEY = "femas-app";
    static final String SECRET = "stand-in-secret";

    final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * Set only in before, so it is valid inside a test but not in field initialisers.
     */
    String baseUrl;

    @Override
    protected void before() throws Exception {
        server = new StandInServer(Paths.get("stubs/server/data"));
        // start(0) asks for any free port, and its result is appended as the port of the base URL.
        baseUrl = "http://127.0.0.1:" + server.start(0);
        // settings returns the live meta-data bundle, so this write is what the app later reads as
        // the server address.
        settings().putString("update-server-url", baseUrl);
        // bindService under Robolectric hands over the binder named here
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** The manifest's meta-data as the app reads it. */
    Bundle settings() {
        // The internal mutable package info is used so that writes made here are seen by later
        // reads of the application's meta-data.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /** Runs the main looper, its clock going with the wall clock, until done holds (at most 10 s). */
    static void waitFor(BooleanSupplier done) {
        // The condition is tested first, so a condition that already holds costs no waiting. Each
        // of the at most 200 rounds advances the looper clock by 50 ms and sleeps 50 ms, giving
        // the 10 s bound in both clocks. The sleep lets background threads progress, since idleFor
        // moves only the looper's clock.
        boolean held = done.getAsBoolean();
        for (int i = 0; i < 200 && !held; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being ignored.
                throw new AssertionError(e);
            }
            held = done.getAsBoolean();
        }
        assertTrue(held);
    }

    Intent nextStarted() {
        // A one-element array lets the lambda keep the intent it found. getNextStartedActivity
        // removes what it returns, so successive calls see successive starts.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The UpdateActivity started next, created, shown and bound to DownloadService. */
    UpdateActivity nextPage() {
        return nextPageController().get();
    }

    ActivityController<UpdateActivity> nextPageController() {
        Intent intent = nextStarted();
        // Fails at once if the app started something other than an update page.
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible.
        ActivityController<UpdateActivity> page = Robolectric.buildActivity(UpdateActivity.class, intent).setup();
        // Runs the work posted during setup, such as delivering the service binding, before the
        // test reads the page.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
