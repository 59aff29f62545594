/*
 * Checks that ZVolumeManager passes the current music volume to its listener only for music-stream
 * volume broadcasts, and only while registered.
 */
package com.brivivan.tz.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZVolumeManagerTest {

    public Context context = RuntimeEnvironment.getApplication();
    public List<Integer> volumes = new ArrayList<>();

    private void sendVolumeChanged(int stream) {
        // Each broadcast carries the stream type extra that the manager filters on; idling the
        // main looper delivers it before the next step.
        context.sendBroadcast(new Intent(ZVolumeManager.ACTION_VOLUME_CHANGED)
                .putExtra(ZVolumeManager.EXTRA_VOLUME_STREAM_TYPE, stream));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void musicVolumeChangesReachTheListenerUntilUnregistered() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The volume is set beforehand, so the listener must report this value, 7.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        ZVolumeManager manager = new ZVolumeManager(context);
        manager.setListener(new ZVolumeManager.VolumeListener() {
            @Override
            public void onVolumeChanged(int v) {
                volumes.add(v);
            }
        });
        manager.register();

        sendVolumeChanged(AudioManager.STREAM_MUSIC);
        sendVolumeChanged(AudioManager.STREAM_RING);
        // Only the music broadcast counts; the ring-stream one must leave the list unchanged.
        assertEquals(List.of(7), volumes);

        manager.unregister();
        sendVolumeChanged(AudioManager.STREAM_MUSIC);
        // After unregister, a music broadcast must add nothing.
        assertEquals(List.of(7), volumes);
    }
}
