/*
 * Plays sound assets from the femas/ asset folder in two ways. A single MediaPlayer plays longer
 * clips and can pair each with a vibration sized to the clip. A one-stream SoundPool caches loaded
 * samples by file name for quick replay. Both players are created on first use and kept in static
 * fields, so every caller shares them. Each new MediaPlayer clip stops the one before it.
 */
package com.talsaza.femas.common.util;

import android.app.Service;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers that share one MediaPlayer and one SoundPool. Both are held strongly, so a
 * sound still playing after a call has returned is not collected.
 */
public class FmMediaUtil {
    private static SoundPool soundPool;
    private static MediaPlayer mediaPlayer;
    private static final Map<String, Integer> soundIds = new HashMap<>();
    // the files still loading, by sample id
    private static final Map<Integer, String> loadingFiles = new HashMap<>();

    /**
     * The pool has room for one stream, so starting a sound stops whichever one is still playing.
     * The legacy music stream type means the media volume controls it.
     */
    private static SoundPool createSoundPool() {
        SoundPool.Builder builder = new SoundPool.Builder();
        builder.setMaxStreams(1);
        AudioAttributes.Builder attributes = new AudioAttributes.Builder();
        attributes.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        builder.setAudioAttributes(attributes.build());
        return builder.build();
    }

    /**
     * Stopping and resetting first returns the shared player to idle, which setDataSource needs.
     * prepare runs synchronously, so the clip's duration is known before the vibration is sized
     * from it.
     */
    private static void playAsset(final Context context, String file, boolean vibrate) {
        cancelMediaPlay();
        cancelVibrate(context);

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        AssetManager assetManager = context.getAssets();

        try {
            AssetFileDescriptor afd = assetManager.openFd("femas/" + file);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // the player keeps its own copy of the descriptor
            afd.close();
            mediaPlayer.prepare();

            if (vibrate) {
                int duration = mediaPlayer.getDuration();
                // Converts milliseconds to whole seconds by truncation, e.g. a 3500 ms clip gives
                // 3; startVibrate then clamps this to between 2 and 120.
                startVibrate(context, duration / 1000);
            }

            // A vibration pattern longer than the clip is cut off when the clip ends.
            mediaPlayer.setOnCompletionListener(mp -> cancelVibrate(context));
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Covers failures after the vibration has started, so it does not run on without
            // sound.
            cancelVibrate(context);
        }
    }

    public static void cancelMediaPlay() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.stop();
        mediaPlayer.reset();
    }

    public static void cancelVibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.cancel();
    }

    public static void playMediaFile(Context context, String file) {
        playAsset(context, file, false);
    }

    public static void playMediaFileWithVibrate(Context context, String file) {
        playAsset(context, file, true);
    }

    public static void soundPoolPlay(Context context, final String file) {
        if (soundPool == null) {
            soundPool = createSoundPool();
        }

        Integer soundId = soundIds.get(file);
        if (soundId != null) {
            // Left and right volume 1, priority 1, no loop, normal rate.
            soundPool.play(soundId, 1, 1, 1, 0, 1);
        } else {
            AssetManager assetManager = context.getAssets();
            AssetFileDescriptor afd;
            try {
                afd = assetManager.openFd("femas/" + file);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // Loading is asynchronous, so the first play happens in the listener, for the file that
            // the sample id names. A failed load is not cached, and the next call loads the file
            // again.
            loadingFiles.put(soundPool.load(afd, 1), file);
            try {
                // the pool keeps its own copy of the descriptor
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
                String loaded = loadingFiles.remove(sampleId);
                if (status == 0 && loaded != null) {
                    soundIds.put(loaded, sampleId);
                    pool.play(sampleId, 1, 1, 1, 0, 1);
                }
            });
        }
    }

    /**
     * Builds n entries of 1000 ms, n being seconds clamped to 2..120. Vibrator patterns alternate
     * off and on, starting with a delay, so seconds = 5 gives wait, buzz, wait, buzz, wait. That
     * is two one-second buzzes over five seconds, and a repeat index of -1 plays the pattern once.
     */
    public static void startVibrate(Context context, int seconds) {
        cancelVibrate(context);

        final long time = 1000;
        long[] pattern = new long[Math.min(120, Math.max(2, seconds))];
        Arrays.fill(pattern, time);
        Vibrator vibrator = (Vibrator) context.getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, -1);
    }
}
