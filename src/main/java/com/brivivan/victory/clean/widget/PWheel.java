/*
 * Adds nothing to ProgressBar and only has the XML constructor, so layouts declare it and any look
 * comes from their attributes.
 */
package com.brivivan.victory.clean.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The loading wheel of a row: an indeterminate ProgressBar.
 */
public class PWheel extends ProgressBar {

    public PWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
