/*
 * Persists the install referrer string in a private preferences file named "referrer". Each
 * getInstance call builds a new wrapper, but every wrapper reads and writes that same file.
 */
package com.brivivan.obf;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the install referrer in the app's preferences. It holds no state of its own: the
 * preferences are the store, so each call hands out a wrapper of the application's.
 */
public class ReferrerManager {

    public static final String PREFS_NAME = "referrer";
    public static final String KEY_REFERRER = "referrer";

    public SharedPreferences preferences;

    public ReferrerManager(Context context) {
        // Going through the application context means the wrapper does not keep a passed-in
        // activity alive.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static ReferrerManager getInstance(Context context) {
        return new ReferrerManager(context);
    }

    public void saveReferrer(String referrer) {
        // apply writes in the background and does not report failure; a later save replaces the
        // earlier value under the same key.
        preferences.edit().putString(KEY_REFERRER, referrer).apply();
    }
}
