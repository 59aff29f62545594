/*
 * Runs the same playback checks against both balanced media managers through ZMediaManager,
 * reading their fields through lambdas. The setup registers a 250 ms silent clip with
 * Robolectric's player and sets the music stream to 12 of 15. The checks cover a fresh start, a
 * volume change within the play interval, a restart after it, a paused clip, and destroy.
 */
package com.brivivan.tz.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Oppo and Vivo managers are separate copies of one rule; each gets the same checks.
 */
@RunWith(RobolectricTestRunner.class)
public class ZBalancedMediaManagerTest {

    public Context context = RuntimeEnvironment.getApplication();
    public AudioManager audioManager;

    @Before
    public void silentClip() {
        // The host's part: Robolectric's MediaPlayer plays only media that it was told of.
        Uri clip = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.aksilence);
        // MediaInfo(250, 0) declares a 250 ms clip with no preparation delay, so prepare finishes
        // at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, clip), new ShadowMediaPlayer.MediaInfo(250, 0));
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
    }

    @Test
    public void oppoPlaysTheSilentClip() throws Exception {
        ZOppoBalancedMediaManager manager = new ZOppoBalancedMediaManager(context);
        // The lambdas read the fields each time they run, so they see what onUpdate has just set.
        // expire moves lastPlayTime back one interval, so the next onUpdate sees the interval as
        // over without waiting.
        checkPlayback(manager, () -> manager.player, () -> manager.gain, () -> manager.lastPlayTime,
                () -> manager.lastPlayTime -= ZOppoBalancedMediaManager.DEFAULT_PLAY_INTERVAL);
    }

    @Test
    public void vivoPlaysTheSilentClip() throws Exception {
        ZVivoBalancedMediaManager manager = new ZVivoBalancedMediaManager(context);
        checkPlayback(manager, () -> manager.player, () -> manager.gain, () -> manager.lastPlayTime,
                () -> manager.lastPlayTime -= ZVivoBalancedMediaManager.DEFAULT_PLAY_INTERVAL);
    }

    private void checkPlayback(ZMediaManager manager, Field<MediaPlayer> player, Field<Float> gain, Field<Long> lastPlayTime,
                               Runnable expire) {
        // The gain figures below assume a maximum music volume of 15.
        assertEquals(15, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        manager.onUpdate();
        MediaPlayer first = player.get();
        // As on a phone, a call in a state that does not allow it throws.
        shadowOf(first).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        assertTrue(first.isPlaying());
        // At volume 12: 4.5 / 15 = 0.3, then 0.3 / 12 = 0.025.
        assertEquals(4.5f / 15 / 12, gain.get(), 1e-6);
        assertEquals(gain.get(), shadowOf(first).getLeftVolume(), 1e-6);
        long started = lastPlayTime.get();

        // Within 30 s a playing clip only gets the new gain.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        manager.onUpdate();
        assertSame(first, player.get());
        assertEquals(started, (long) lastPlayTime.get());
        // At volume 5 the expected gain is 8 / 15 / 5, about 0.1067, set on the same player
        // without a restart.
        assertEquals(8f / 15 / 5, shadowOf(first).getLeftVolume(), 1e-6);

        // After 30 s a clip still playing starts again.
        expire.run();
        manager.onUpdate();
        assertSame(first, player.get());
        assertTrue(first.isPlaying());
        // The check is >= rather than > because the clock may not have moved between the two
        // updates.
        assertTrue(lastPlayTime.get() >= started);

        // A clip no longer playing is left alone until the 30 s are over.
        first.pause();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
        manager.onUpdate();
        // The gain stays at the volume-5 value, which shows that the paused clip was not touched
        // after the change to 15.
        assertEquals(8f / 15 / 5, shadowOf(first).getLeftVolume(), 1e-6);

        manager.destroy();
        assertNull(player.get());
        // destroy must both clear the field and release the player, which leaves it in the END
        // state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    interface Field<T> {
        T get();
    }
}
