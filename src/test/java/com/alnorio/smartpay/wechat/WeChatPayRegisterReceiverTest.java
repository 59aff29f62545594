/*
 * Checks that the broadcast with WeChat's refresh action sends the pay result held in the config
 * map to the dispatcher's listener. It also checks that nothing is sent when the result is missing
 * or not a string. Each test first clears the map and installs a fresh listener that records
 * results.
 */
package com.alnorio.smartpay.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brivivan.reo.ConfigKeys;
import com.brivivan.reo.ConfigManager;
import com.brivivan.reo.PayResultDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeChatPayRegisterReceiverTest {

    public Context context;
    public List<String> results = new ArrayList<>();

    @Before
    public void listenToPayResults() {
        context = RuntimeEnvironment.getApplication();
        // The config map and the dispatcher are process-wide, so they are reset here. Otherwise
        // one test's pay result would leak into the next.
        ConfigManager.getInstance().getConfigMap().clear();
        // A non-null listener replaces the previous test's one, so results only gather this test's
        // calls.
        PayResultDispatcher.getInstance(context, new PayResultDispatcher.PayResultListener() {
            @Override
            public void onPayResult(String result) {
                results.add(result);
            }
        });
    }

    private void sendRegister() {
        context.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        // Running the main looper until idle delivers the broadcast before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void payResultReachesTheListener() {
        ConfigManager.getInstance().getConfigMap().put(ConfigKeys.PAY_RESULT_KEY, "paid");

        sendRegister();

        assertEquals(1, results.size());
        assertEquals("paid", results.get(0));
    }

    @Test
    public void missingOrNonStringResultReachesNobody() {
        // The first send covers an empty map and the second covers an Integer under the same key;
        // neither may reach the listener.
        sendRegister();
        ConfigManager.getInstance().getConfigMap().put(ConfigKeys.PAY_RESULT_KEY, 1);
        sendRegister();

        assertTrue(results.isEmpty());
    }
}
