/*
 * Stores and reads a status code through ContentResolver.getType calls on content URIs whose
 * authority is this app's package name. The provider at that authority holds the state. setStatus
 * puts the value in a setstatus query parameter, and getStatus maps the returned type string back
 * to one of five constants. Both methods swallow every exception.
 */
package com.brivivan.tz.lib;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class ZStatusUtil {
    public static final int STATUS_UNKNOWN = 0;

    public static final int STATUS_NOT_INITIALIZED = 1;

    public static final int STATUS_SHOWN = 2;

    public static final int STATUS_STOPPED = 3;

    public static final int STATUS_DESTROYED = 4;

    /**
     * A null type, an unrecognized string or any thrown exception all give STATUS_UNKNOWN.
     */
    public static int getStatus(Context ctx) {
        try {
            Uri statusUri = Uri.parse(String.format("content://%s/getstatus", ctx.getPackageName()));
            String v = ctx.getContentResolver().getType(statusUri);
            Log.e("JSJS", "getstatus:"+v);
            if (v==null){
                return STATUS_UNKNOWN;
            }

            if (v.equals("not_initialized")) {
                return STATUS_NOT_INITIALIZED;
            }

            if (v.equals("shown")) {
                return STATUS_SHOWN;
            }

            if (v.equals("stopped")) {
                return STATUS_STOPPED;
            }

            if (v.equals("destroyed")) {
                return STATUS_DESTROYED;
            }

        } catch (Exception e) {
        }

        return STATUS_UNKNOWN;
    }

    public static void setStatus(Context ctx, int status) {
        // Any code outside 1–4, including STATUS_UNKNOWN, sends the literal string "null".
        String value = "null";
        switch (status) {
            case STATUS_NOT_INITIALIZED:
                value = "not_initialized";
                break;

            case STATUS_SHOWN:
                value = "shown";
                break;

            case STATUS_STOPPED:
                value = "stopped";
                break;

            case STATUS_DESTROYED:
                value = "destroyed";
                // The destroyed hook runs before the value is sent to the provider.
                onDestroyed(ctx);
                break;
            default:
                value = "null";
        }

        try {
            Log.e("JSJS", "setstatus:"+value);
            Uri statusUri = Uri.parse(String.format("content://%s/setstatus?v=%s", ctx.getPackageName(), value));
            // The returned type is ignored; the call only carries the query to the provider.
            ctx.getContentResolver().getType(statusUri);
        } catch (Exception e) {
        }
    }

    // Called when the status becomes destroyed; currently does nothing.
    public static void onDestroyed(Context ctx) {
    }


}
