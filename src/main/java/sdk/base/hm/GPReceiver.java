/*
 * Handles the Play Store install-referrer broadcast by storing the referrer string through
 * ReferrerManager, then forwarding it to BaseReceiver.dispatch tagged as a Google Play install
 * referrer.
 */
package sdk.base.hm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brivivan.obf.ReferrerManager;

public class GPReceiver extends BroadcastReceiver {
    public final String referrerAction = "com.android.vending.INSTALL_REFERRER";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null intents and intents without an action are ignored.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        // Maps the action to a type first; any other action leaves type at -1, so nothing happens.
        int type = -1;
        switch (action) {
            case referrerAction:
                type = 0;
                break;
        }
        switch (type) {
            case 0:
                String referrer = intent.getStringExtra("referrer");
                ReferrerManager.getInstance(context).saveReferrer(referrer);
                BaseReceiver.dispatch(context, BaseReceiver.SOURCE_GOOGLE_PLAY, BaseReceiver.TYPE_INSTALL_REFERRER, referrer);
                break;
        }
    }
}
