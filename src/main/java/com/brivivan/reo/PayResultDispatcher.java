/*
 * Forwards a pay result string to one listener held on a process-wide instance, which each caller
 * of getInstance shares.
 */
package com.brivivan.reo;

import android.content.Context;

/**
 * Hands a pay result to the listener that the pay flow gave; getInstance with a null listener
 * keeps the one it has.
 */
public class PayResultDispatcher {

    public interface PayResultListener {
        void onPayResult(String result);
    }

    public static final PayResultDispatcher INSTANCE = new PayResultDispatcher();

    public PayResultListener listener;

    public static PayResultDispatcher getInstance(Context context, PayResultListener listener) {
        // A null listener leaves the current one in place, so callers can fetch the instance
        // without replacing it.
        if (listener != null) {
            INSTANCE.listener = listener;
        }
        return INSTANCE;
    }

    public void dispatch(String result) {
        // A result dispatched before any listener is set is dropped without notice.
        if (listener != null) {
            listener.onPayResult(result);
        }
    }
}
