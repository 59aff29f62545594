/*
 * Drives playback of the silent clip: onUpdate starts or adjusts playback, and destroy releases
 * the player.
 */
package com.brivivan.tz.lib;

/**
 * Plays the silent clip that keeps the app's process alive.
 */
public interface ZMediaManager {

    void onUpdate();

    void destroy();
}
