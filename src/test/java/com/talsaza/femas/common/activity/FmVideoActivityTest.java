/*
 * Drives FmVideoActivity's recorder on shadowed camera, camcorder and media player classes. Before
 * each test, openCamera mounts external storage, grants the camera, audio and storage permissions,
 * adds a camcorder profile for each of the two cameras, gives every media source a 6000 ms
 * duration and calls surfaceCreated on the preview's holder by hand. The record helper taps start
 * and moves the virtual clock. The tests check the mm:ss timer, which buttons are shown after
 * stop, cancel and camera switch, the result path, the under-five-second refusal and the stop at
 * thirty seconds.
 */
package com.talsaza.femas.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.talsaza.femas.common.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FmVideoActivityTest {

    private FmVideoActivity activity;

    @Before
    public void openCamera() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int camera = 0; camera < 2; camera++) {
            // the preview is narrow here; the front camera lacks the 480p profile that this picks
            int quality = camera == 0 ? CamcorderProfile.QUALITY_480P : CamcorderProfile.QUALITY_HIGH;
            // Each profile describes 1280x720 video at 30 frames per second.
            ShadowCamcorderProfile.addProfile(camera, quality, ShadowCamcorderProfile.createProfile(
                    30, quality, 2, 2, 3145728, 30, 1280, 720, 3, 12200, 8000, 1));
        }
        // Every source reports 6000 ms, so the clip played back after stop has a length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FmVideoActivity.class).putExtra("params", "{}");
        activity = Robolectric.buildActivity(FmVideoActivity.class, intent).setup().get();
        SurfaceView surface = activity.findViewById(R.id.surfaceview);
        // The holder of the layout's SurfaceView is passed to the activity directly, which starts
        // the camera preview.
        activity.surfaceCreated(surface.getHolder());
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    private void record(int seconds) {
        tap(R.id.start);
        // The extra 500 ms makes sure the tick at the last full second has run, so record(6)
        // leaves the timer at "00:06".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000L + 500));
    }

    private String timer() {
        return ((TextView) activity.findViewById(R.id.timer)).getText().toString();
    }

    @Test
    public void recordsPlaysBackAndConfirmsThePath() throws Exception {
        record(6);
        assertEquals("00:06", timer());
        // After stop, the pause and confirm buttons take over from the recording controls.
        tap(R.id.stop);
        assertTrue(shown(R.id.pause));
        assertTrue(shown(R.id.confirm));
        tap(R.id.pause);

        // cancel records again; switch camera turns to the front one
        tap(R.id.cancel);
        assertTrue(shown(R.id.start));
        tap(R.id.change);
        // The switch opens camera 1, the front camera that was given only the QUALITY_HIGH
        // profile.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        record(5);
        tap(R.id.stop);
        tap(R.id.confirm);
        // Confirm finishes off the main thread, so this polls for up to 2 s of real time (100
        // times 20 ms).
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
        }
        String path = shadowOf(activity).getResultIntent().getStringExtra("result");
        // The path must end in DCIM/Camera/VID_, then eight digits, an underscore, six digits and
        // ".mp4".
        assertTrue(path, path.matches(".*/DCIM/Camera/VID_\\d{8}_\\d{6}\\.mp4"));
    }

    @Test
    public void aClipUnderFiveSecondsIsRefused() {
        record(4);
        tap(R.id.stop);
        // A 4-second clip is refused with a toast; start is shown again and confirm stays hidden.
        assertEquals("视频小于5秒，暂不支持", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.start));
        assertFalse(shown(R.id.confirm));

        tap(R.id.back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recordingStopsAtThirtySeconds() {
        // After 31 s the timer stops at "00:30" and the recorder shows pause and confirm, as after
        // a manual stop.
        record(31);
        assertEquals("00:30", timer());
        assertFalse(shown(R.id.stop));
        assertTrue(shown(R.id.confirm));
        assertTrue(shown(R.id.pause));
    }
}
