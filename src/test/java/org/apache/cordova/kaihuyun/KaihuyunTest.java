/*
 * Drives the Kaihuyun plugin's handleKh against a local StandInServer that answers from a data
 * directory, with the app's "cfmmc-host" meta-data pointed at it. A flag 5 answer for broker 9999
 * starts CfmmcMainActivity with its extras. Rewriting or deleting the broker's properties file, or
 * stopping the server, picks each other outcome: a toast, or for flag 4 nothing at all. Every
 * answer is fetched on a worker thread named "cfmmc-url", and each case waits for that thread to
 * end before moving on.
 */
package org.apache.cordova.kaihuyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.cfmmc.app.cfmmckh.activity.CfmmcMainActivity;
import com.hundsun.khylib.utils.NetworkUtils;

import org.apache.cordova.CordovaPage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class KaihuyunTest {
    private StandInServer server;

    /** The stand-in server on data, the "cfmmc-host" setting pointed at it. */
    private void serve(Path data) throws Exception {
        // Kept in a field so stop() can shut it down after each test, even a failing one.
        server = new StandInServer(data);
        // Passes 0 and builds the host from the port that start returns, so the URL always matches
        // the running server.
        int port = server.start(0);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Edits the package's live ApplicationInfo meta-data in place so the plugin reads this
        // host; it must happen before exec.
        shadowOf(pm).getInternalMutablePackageInfo(pkg).applicationInfo.metaData
                .putString("cfmmc-host", "http://127.0.0.1:" + port + "/");
    }

    @After
    public void stop() {
        // Null when serve was never called or when the test already stopped the server and cleared
        // the field.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void handleKhStartsAccountOpeningForFlag5() throws Exception {
        serve(Paths.get("stubs/server/data"));
        CordovaPage page = new CordovaPage();
        page.pluginManager.exec("Kaihuyun", "handleKh", "Kaihuyun1", "[]");

        Intent[] started = new Intent[1];
        // A one-slot array carries the intent out of the lambda. It is saved in the same call that
        // consumes it, because the next call would return null. await does not fail on timeout, so
        // a missing intent shows up as a failure on the next line.
        CordovaPage.await(() -> (started[0] = shadowOf(page.activity).getNextStartedActivity()) != null);
        assertEquals(CfmmcMainActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("9999", started[0].getStringExtra("brokerId"));
        assertEquals("http://127.0.0.1:8765/cfmmc/kh/9999", started[0].getStringExtra("cfmmcUrl"));
        // isIPV6 is "true" exactly when some local address contains a colon, so the expectation is
        // computed the same way on any machine.
        assertEquals(String.valueOf(NetworkUtils.getAllLocalIp().contains(":")), started[0].getStringExtra("isIPV6"));
    }

    @Test
    public void handleKhToastsEmptyInvalidNonZeroStatusAndFailedAnswers() throws Exception {
        // A fresh directory holds account/9999.properties, which is rewritten between calls so
        // each request gets a different answer.
        Path data = Files.createTempDirectory("account");
        Path broker = Files.createDirectories(data.resolve("account")).resolve("9999.properties");
        serve(data);
        CordovaPage page = new CordovaPage();

        Files.write(broker, new byte[0]);
        assertToast(page, "获取访问地址为空");
        Files.write(broker, "flag=3\nurl=http://127.0.0.1/x\n".getBytes());
        assertToast(page, "响应值无效");
        // flag 4 starts nothing, and the worker ends without a fault
        Files.write(broker, "flag=4\nurl=http://127.0.0.1/x\n".getBytes());
        List<Throwable> faults = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Worker threads have no handler of their own, so any uncaught exception lands in this
        // list; the previous handler is put back right after the wait.
        Thread.setDefaultUncaughtExceptionHandler((thread, fault) -> faults.add(fault));
        page.pluginManager.exec("Kaihuyun", "handleKh", "Kaihuyun3", "[]");
        CordovaPage.await(KaihuyunTest::workersEnded);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(List.of(), faults);
        assertEquals(null, shadowOf(page.activity).getNextStartedActivity());
        // With the broker's file gone, the answer is the not-opened message for 9999.
        Files.delete(broker);
        assertToast(page, "期货公司9999未开通开户云");
        // Clearing the field keeps stop() from stopping the server a second time; with nothing
        // listening, the fetch itself fails.
        server.stop();
        server = null;
        assertToast(page, "获取访问地址失败");
    }

    private static void assertToast(CordovaPage page, String text) throws InterruptedException {
        // The callback id is never answered here; only the toast and the absence of a started
        // activity are checked.
        page.pluginManager.exec("Kaihuyun", "handleKh", "Kaihuyun2", "[]");
        // showedToast looks at every toast shown so far, not just the latest, which works here
        // because each expected text is different.
        CordovaPage.await(() -> ShadowToast.showedToast(text));
        // await returns quietly on timeout, so the result is asserted again here.
        assertTrue(text, ShadowToast.showedToast(text));
        // the worker that brought the answer is not held by its toast
        CordovaPage.await(KaihuyunTest::workersEnded);
        assertTrue(workersEnded());
        assertEquals(null, shadowOf(page.activity).getNextStartedActivity());
    }

    private static boolean workersEnded() {
        // Detects the plugin's worker by its thread name "cfmmc-url"; if that name changes, this
        // returns true at once and the waits check nothing.
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("cfmmc-url"));
    }
}
