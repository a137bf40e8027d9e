/*
 * Checks that FmMediaUtil plays an asset tone while the vibrator runs a pattern, and that the
 * vibration is cancelled once playback completes.
 */
package com.talsaza.femas.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class FmMediaUtilTest {

    @Test
    public void playsAnAssetWithVibrationThatEndsWithTheSound() {
        Context context = RuntimeEnvironment.getApplication();
        // the shipped tone is read from assets/femas/; the player is told it lasts 3.5 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3500, 0));
        ShadowVibrator vibrator = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));

        FmMediaUtil.playMediaFileWithVibrate(context, "tone.wav");
        // The vibrator receives the pattern 1000, 1000, 1000 milliseconds.
        assertArrayEquals(new long[]{1000, 1000, 1000}, vibrator.getPattern());
        assertTrue(vibrator.isVibrating());

        // Advancing the main looper by 4 s passes the 3.5 s duration, so completion fires and the
        // vibration is cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(vibrator.isCancelled());
    }
}
