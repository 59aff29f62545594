/*
 * Writes each tracked click, and each tracked check change with its new state, to the debug log
 * under the tag ClickTracker, keyed by the view's id.
 */
package com.brivivan.similarpicture;

import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

/**
 * Logs the clicks and checks that the screens track.
 */
public class ClickTracker {

    public static final String TAG = "ClickTracker";

    public static void trackClick(View v) {
        Log.d(TAG, "click " + v.getId());
    }

    public static void trackCheckedChange(CompoundButton buttonView, boolean isChecked) {
        Log.d(TAG, "check " + buttonView.getId() + " " + isChecked);
    }
}
