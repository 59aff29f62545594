/*
 * Sends one event, made of a source code, a type code and a string, as a broadcast under one
 * action. The event goes only to receivers in the app's own package. Receivers read the three
 * values from the extras named here.
 */
package sdk.base.hm;

import android.content.Context;
import android.content.Intent;

/**
 * Hands an event that a receiver took on to the rest of the app, as a broadcast limited to the
 * app's own package.
 */
public class BaseReceiver {

    public static final int SOURCE_GOOGLE_PLAY = 1;

    public static final int TYPE_INSTALL_REFERRER = 1;

    public static final String ACTION_DISPATCH = "sdk.base.hm.action.DISPATCH";
    public static final String EXTRA_SOURCE = "source";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_DATA = "data";

    public static void dispatch(Context context, int source, int type, String data) {
        Intent intent = new Intent(ACTION_DISPATCH);
        // setPackage restricts delivery to components of this app, so other apps' receivers do not
        // get the data.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_SOURCE, source);
        intent.putExtra(EXTRA_TYPE, type);
        // data may be null; the receiver then reads a null string extra.
        intent.putExtra(EXTRA_DATA, data);
        context.sendBroadcast(intent);
    }
}
