/*
 * Shows a confirmation before a clean, with a message built from a count, and reports the user's
 * choice to one listener. Set the listener and count before showing the dialog. Every button click
 * closes it first, then calls the listener.
 */
package com.brivivan.similarpicture;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivivan.victory.clean.R;

/**
 * Asks before a clean. Confirm calls agree and cancel calls cancel; both close the dialog.
 */
public class CleanConfirmDialog extends Dialog implements View.OnClickListener {

    public interface CleanConfirmListener {
        void agree();

        void cancel();
    }

    public CleanConfirmListener listener;
    public TextView countView;

    public CleanConfirmDialog(Context context, boolean cancelable) {
        super(context);
        // When cancelable is false, back and outside touches do not close the dialog, so only the
        // two buttons end it.
        setCancelable(cancelable);
        setContentView(R.layout.dialog_clean_confirm);
        countView = findViewById(R.id.tv_clean_confirm_count);
        findViewById(R.id.btn_clean_confirm_agree).setOnClickListener(this);
        findViewById(R.id.btn_clean_confirm_cancel).setOnClickListener(this);
    }

    public void setListener(CleanConfirmListener listener) {
        this.listener = listener;
    }

    public void setCount(int count) {
        // The count is passed as the format argument of clean_confirm_message, so that string must
        // take one argument.
        countView.setText(getContext().getString(R.string.clean_confirm_message, count));
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the listener is checked, so it closes even when no
        // listener was set.
        dismiss();
        if (listener == null) {
            return;
        }
        // Any clicked view other than the agree button counts as cancel.
        if (v.getId() == R.id.btn_clean_confirm_agree) {
            listener.agree();
        } else {
            listener.cancel();
        }
    }
}
