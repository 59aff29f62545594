/*
 * Gives a caller-driven onUpdate loop that replays the raw resource aksilence through MediaPlayer
 * on the music stream. The first call and any call made after DEFAULT_PLAY_INTERVAL milliseconds
 * start playback. Calls made sooner only adjust the player volume, and only while it is playing.
 * The volume is set inversely to the current music volume. destroy frees the player, and a later
 * onUpdate builds a fresh one.
 */
package com.brivivan.tz.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

@SuppressLint("WrongConstant")
public class ZVivoBalancedMediaManager implements ZMediaManager {

    /**
     * Milliseconds that must pass after a start before the next restart.
     */
    public static final int DEFAULT_PLAY_INTERVAL = 30000;

    public Context context;

    public AudioManager audioManager;

    public int maxVolume;

    public PowerManager powerManager;

    public MediaPlayer player;

    /**
     * Epoch milliseconds of the most recent start. Starting at 0 makes the first onUpdate play at
     * once.
     */
    public long lastPlayTime = 0;

    public float gain = 0;

    public ZVivoBalancedMediaManager(Context context) throws Exception {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (audioManager == null || powerManager == null) {
            throw new Exception("get service failed");
        }

        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        Log.e("JSJS", "Use VivoBalancedMediaManager");
    }

    /**
     * Non-positive volumes leave gain unchanged. Otherwise the base is 8 for ratios up to the low
     * threshold, 4.5 above it and 4 above the high one, and gain = base / maxVolume / volume.
     * Example with max 15: volume 10 has ratio ≈ 0.667, giving 8/15/10 ≈ 0.053. Volume 15 has
     * ratio 1.0, giving 4/225 ≈ 0.018.
     */
    private void updateGain(int volume) {
        if (volume <= 0) {
            return;
        }

        float ratio = (float) volume / maxVolume;

        float DEFAULT_GAIN = 8;

        float DEFAULT_GAIN_ABOVE_LOW = 4.5f;

        float DEFAULT_GAIN_ABOVE_HIGH = 4;

        float GAIN_DECIDER_LOW = 0.73333335f;

        float GAIN_DECIDER_HIGH = 0.93333334f;

        if (ratio > GAIN_DECIDER_HIGH) {
            DEFAULT_GAIN = DEFAULT_GAIN_ABOVE_HIGH;
        } else if (ratio > GAIN_DECIDER_LOW) {
            DEFAULT_GAIN = DEFAULT_GAIN_ABOVE_LOW;
        }

        gain = DEFAULT_GAIN / maxVolume / volume;
    }

    @Override
    public void destroy() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    @Override
    public void onUpdate() {
        // Before the interval ends, only an already playing player gets its gain updated; the
        // method then returns without restarting.
        if (lastPlayTime + DEFAULT_PLAY_INTERVAL > System.currentTimeMillis()) {
            if (player != null && player.isPlaying()) {
                updateGain(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                player.setVolume(gain, gain);
            }
            return;
        }

        if (player == null) {
            // create hands back a prepared player, so a new one can start directly.
            player = MediaPlayer.create(context, R.raw.aksilence);
            player.setLooping(false);
        }

        // A stopped player must be prepared again before it can start.
        if (player != null && player.isPlaying()) {
            player.stop();
            try {
                player.prepare();
            } catch (IOException e) {
                Log.e("JSJS", "prepare failed", e);
            }
        }

        // The gain is read from the current music volume each time, just before start.
        updateGain(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        player.setVolume(gain, gain);
        player.setLooping(false);

        player.start();
        lastPlayTime = System.currentTimeMillis();

    }
}
