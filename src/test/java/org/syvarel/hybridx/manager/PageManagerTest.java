/*
 * Calls the "page" module as a page would. It opens pages for a result and sends the closed page's
 * result back to the opener. It starts activities by class name, remote URLs and viewers, and
 * captures or picks media. It also toggles fullscreen, refresh and load-more, fires events and
 * reads the orientation. Robolectric's ShadowActivity hands each started intent to the test, which
 * feeds the answer back with receiveResult. The module then reports it to the page as a "result"
 * event, read back through Pages.lastResult.
 */
package org.syvarel.hybridx.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.syvarel.hybridx.Pages.*;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.RemoteActivity;
import org.syvarel.hybridx.views.picker.MediaPicker;
import org.syvarel.hybridx.views.picker.MediaPickerActivity;

import java.util.ArrayList;
import java.util.Collections;

/** The page module as pages call it. */
@RunWith(RobolectricTestRunner.class)
public class PageManagerTest {

    @Test
    public void openForResultHandsParamsOnAndTheClosedPagesResultBack() throws Exception {
        HybridActivity opener = open("a.html", null, null);
        // params and options are passed as nested JSON objects and end up as intent extras of the
        // new page.
        async(opener, "page", "openForResult", "{\"uri\":\"b.html\",\"params\":{\"id\":7},\"options\":{\"title\":\"B\"},\"requestCode\":5}");
        IntentForResult next = shadowOf(opener).getNextStartedActivityForResult();
        // The page's own requestCode 5 is used directly for startActivityForResult here.
        assertEquals(5, next.requestCode);

        HybridActivity page = open(HybridActivity.class, next.intent);
        assertEquals("B", page.getSupportActionBar().getTitle().toString());
        // getParams returns the params object serialised back to a string.
        assertEquals("{\"id\":7}", sync(page, "page", "getParams", null));
        // The apostrophe checks that the result survives escaping into the event script and back
        // out through lastEvent.
        async(page, "page", "closeWithResult", "{\"completed\":true,\"result\":\"it's done\"}");
        assertTrue(page.isFinishing());

        // Hands the finished page's result code and data back to the opener, as the system would
        // on return.
        shadowOf(opener).receiveResult(next.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // The opener answers with a result event that pairs the returned values with the original
        // requestCode.
        JSONObject result = lastResult(opener);
        assertEquals(5, result.getInt("requestCode"));
        assertTrue(result.getBoolean("completed"));
        assertEquals("it's done", result.getString("result"));
    }

    @Test
    public void launchOpenUrlAndViewStartTheirActivities() throws Exception {
        HybridActivity a = open("a.html", null, null);
        // The class is named by string, and the plain string params goes through as the "params"
        // extra.
        async(a, "page", "launchForResult", "{\"className\":\"" + MediaPickerActivity.class.getName() + "\",\"params\":\"p\",\"requestCode\":9}");
        IntentForResult launched = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), launched.intent.getComponent().getClassName());
        assertEquals("p", launched.intent.getStringExtra("params"));
        // A cancelled launch with no data still gets a result event, with completed false and the
        // same requestCode.
        shadowOf(a).receiveResult(launched.intent, Activity.RESULT_CANCELED, null);
        assertEquals(9, lastResult(a).getInt("requestCode"));
        assertEquals(false, lastResult(a).getBoolean("completed"));

        async(a, "page", "openUrl", "{\"url\":\"https://example.org/\",\"options\":{\"title\":\"W\"}}");
        // openUrl opens RemoteActivity, not a HybridActivity, and passes its options on as a JSON
        // string.
        Intent remote = shadowOf(a).getNextStartedActivity();
        assertEquals(RemoteActivity.class.getName(), remote.getComponent().getClassName());
        assertEquals("https://example.org/", remote.getStringExtra("uri"));
        assertEquals("{\"title\":\"W\"}", remote.getStringExtra("options"));

        // The page gives the uri and mime type; the module starts a plain ACTION_VIEW intent with
        // both set.
        async(a, "page", "view", "{\"uri\":\"content://x/doc.pdf\",\"mime\":\"application/pdf\"}");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://x/doc.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void capturedAndPickedMediaReachThePage() throws Exception {
        // Permissions and mounted storage come first, because capture needs a file to write to
        // before it starts the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HybridActivity a = open("a.html", null, null);

        // level 2 comes back as editorMode 2 in the result.
        async(a, "page", "capture", "{\"mime\":\"image/jpeg\",\"level\":2,\"requestCode\":3}");
        IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The activity request code is the module's 2001, not the page's 3, which is restored in
        // the result event.
        assertEquals(2001, camera.requestCode);
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(out);
        // The camera returns no data, so the result lists the output URI that was handed to it.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        JSONObject captured = lastResult(a);
        assertEquals(3, captured.getInt("requestCode"));
        assertEquals(2, captured.getInt("editorMode"));
        assertEquals(out.toString(), captured.getJSONArray("result").getString(0));

        // multi true asks the picker for more than one item; the result is still an array with one
        // entry here.
        async(a, "page", "pick", "{\"mime\":\"video/*\",\"multi\":true,\"requestCode\":4}");
        IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The picker also runs under the module's own request code, 2008, while the page's 4 comes
        // back in the event.
        assertEquals(2008, picker.requestCode);
        String video = "content://media/external/video/media/12";
        // The picker's answer is a string list under MediaPicker.EXTRA_RESULT, copied into the
        // result array unchanged.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(MediaPicker.EXTRA_RESULT, new ArrayList<>(Collections.singletonList(video))));
        assertEquals(4, lastResult(a).getInt("requestCode"));
        assertEquals(video, lastResult(a).getJSONArray("result").getString(0));
    }

    @Test
    public void fullScreenRefreshLoadMoreEventsAndOrientation() {
        HybridActivity a = open("a.html", null, null);
        // Only the fullscreen bit is checked, both when it is set and when it is cleared.
        async(a, "page", "setFullScreen", "{\"fullScreen\":true}");
        assertNotEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        async(a, "page", "setFullScreen", "{\"fullScreen\":false}");
        assertEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        async(a, "page", "startRefresh", null);
        async(a, "page", "startLoadMore", null);
        // Refresh and load-more can show at the same time; they are overlays 1 and 2.
        assertEquals(View.VISIBLE, overlay(a, 1).getVisibility());
        assertEquals(View.VISIBLE, overlay(a, 2).getVisibility());
        async(a, "page", "stopRefresh", null);
        async(a, "page", "stopLoadMore", null);
        assertEquals(View.GONE, overlay(a, 1).getVisibility());
        assertEquals(View.GONE, overlay(a, 2).getVisibility());

        // data is a JSON text given as a string; lastEvent returns it with the escaping removed.
        async(a, "page", "fireEvent", "{\"name\":\"tick\",\"data\":\"{\\\"n\\\":1}\"}");
        assertEquals("tick|{\"n\":1}", lastEvent(a));
        // The orientation comes back as a string through the sync path.
        assertEquals("1", sync(a, "page", "getOrientation", null));
    }
}
