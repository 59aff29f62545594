/*
 * Tests for GPReceiver, which handles Play Store install-referrer broadcasts, run under
 * Robolectric. Setup registers a receiver for BaseReceiver.ACTION_DISPATCH that records every
 * intent it gets. The tests then send broadcasts and check two things: the referrer stored in
 * ReferrerManager's preferences, and the events handed on through the dispatch action.
 */
package sdk.base.hm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import com.brivivan.obf.ReferrerManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GPReceiverTest {

    public Context context;
    public List<Intent> dispatched = new ArrayList<>();

    @Before
    public void listenToDispatch() {
        context = RuntimeEnvironment.getApplication();
        // The list belongs to the test instance, so each test starts with no recorded dispatches.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dispatched.add(intent);
            }
        }, new IntentFilter(BaseReceiver.ACTION_DISPATCH));
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent);
        // Idling delivers the broadcast and the dispatch it triggers before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences referrers() {
        return context.getSharedPreferences(ReferrerManager.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void referrerIsSavedAndHandedOn() {
        send(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));

        assertEquals("utm_source=test", referrers().getString(ReferrerManager.KEY_REFERRER, null));
        assertEquals(1, dispatched.size());
        Intent event = dispatched.get(0);
        // The dispatched event is tied to this app's own package.
        assertEquals(context.getPackageName(), event.getPackage());
        assertEquals(BaseReceiver.SOURCE_GOOGLE_PLAY, event.getIntExtra(BaseReceiver.EXTRA_SOURCE, -1));
        assertEquals(BaseReceiver.TYPE_INSTALL_REFERRER, event.getIntExtra(BaseReceiver.EXTRA_TYPE, -1));
        assertEquals("utm_source=test", event.getStringExtra(BaseReceiver.EXTRA_DATA));
    }

    @Test
    public void referrerWithoutExtraSavesAndHandsOnNull() {
        // A stored earlier value shows that a broadcast with no referrer extra removes the key,
        // rather than leaving the old value in place.
        referrers().edit().putString(ReferrerManager.KEY_REFERRER, "earlier").commit();

        send(new Intent("com.android.vending.INSTALL_REFERRER"));

        assertFalse(referrers().contains(ReferrerManager.KEY_REFERRER));
        assertEquals(1, dispatched.size());
        // The data extra is present on the event but holds null.
        assertTrue(dispatched.get(0).hasExtra(BaseReceiver.EXTRA_DATA));
        assertNull(dispatched.get(0).getStringExtra(BaseReceiver.EXTRA_DATA));
    }

    @Test
    public void otherActionIsIgnored() {
        // onReceive is called directly so that no intent filter is involved, which tests the
        // receiver's own action check.
        new GPReceiver().onReceive(context, new Intent("com.android.vending.OTHER").putExtra("referrer", "x"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(referrers().getAll().isEmpty());
        assertTrue(dispatched.isEmpty());
    }
}
