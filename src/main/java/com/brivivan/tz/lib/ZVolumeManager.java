/*
 * Watches music-stream volume changes and reports the new level to a single listener. register
 * installs a broadcast receiver for the volume-changed action. Each matching STREAM_MUSIC
 * broadcast reads the level from AudioManager, not from the intent, and passes it to the listener.
 * unregister removes the receiver and clears the listener.
 */
package com.brivivan.tz.lib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.lang.ref.WeakReference;

/**
 * 同步音量设置
 *
 */
@SuppressLint("WrongConstant")
public class ZVolumeManager {
    public interface VolumeListener {
        public void onVolumeChanged(int v);
    }

    public static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";

    public static final String ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";

    public VolumeChangeReceiver receiver;

    public VolumeListener listener;

    public boolean registered;

    public Context context;

    public AudioManager audioManager;

    public ZVolumeManager(Context context) {
        registered = false;
        this.context = context;

        // AudioManager comes from the application context, while receiver registration uses the
        // context that was passed in.
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }


    public int getVolume() {
        if (audioManager != null) {
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        // -1 means no AudioManager, and the receiver skips notifying on negative values.
        return -1;
    }

    public void setListener(VolumeListener l) {
        listener = l;
    }

    public int getMaxVolume() {
        if (audioManager != null) {
            return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        // Fallback maximum used when no AudioManager is available.
        return 15;
    }


    public VolumeListener getListener() {
        return listener;
    }

    public static class VolumeChangeReceiver extends BroadcastReceiver {
        /**
         * Held weakly so the registered receiver does not keep the manager reachable. Once the
         * manager is collected, broadcasts are ignored.
         */
        public WeakReference<ZVolumeManager> manager;

        public VolumeChangeReceiver(ZVolumeManager mgr) {
            manager = new WeakReference<>(mgr);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!ACTION_VOLUME_CHANGED.equals(action)) {
                return;
            }

            // A missing extra gives -1, which fails the STREAM_MUSIC check.
            int stream = intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1);
            if (stream != AudioManager.STREAM_MUSIC) {
                return;
            }

            ZVolumeManager m = manager.get();
            if (m == null) {
                return;
            }

            VolumeListener listener = m.getListener();
            if (listener == null) {
                return;
            }

            // The level is queried from AudioManager at delivery time rather than read from the
            // broadcast extras.
            int currVolume = m.getVolume();

            if (currVolume < 0) {
                return;
            }

            listener.onVolumeChanged(currVolume);
        }
    }

    /**
     * Each call builds and registers a new receiver. Only the latest is stored in receiver, and
     * that is the one unregister removes.
     */
    public void register() {
        receiver = new VolumeChangeReceiver(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_VOLUME_CHANGED);
        context.registerReceiver(receiver, filter);

        registered = true;
    }

    public void unregister() {
        if (!registered) {
            return;
        }

        // If unregisterReceiver throws, listener and registered keep their values and only the
        // stack trace is printed.
        try {
            context.unregisterReceiver(receiver);
            listener = null;
            registered = false;
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }


}
