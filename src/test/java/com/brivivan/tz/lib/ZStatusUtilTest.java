/*
 * Checks that each known status written through ZStatusUtil reads back unchanged, that the default
 * before any write is unknown, and that an unknown code reads back as unknown.
 */
package com.brivivan.tz.lib;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZStatusUtilTest {

    @Test
    public void eachStatusSetIsReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        // Before any write, the read gives STATUS_UNKNOWN.
        assertEquals(ZStatusUtil.STATUS_UNKNOWN, ZStatusUtil.getStatus(context));
        int[] statuses = {ZStatusUtil.STATUS_NOT_INITIALIZED, ZStatusUtil.STATUS_SHOWN,
                ZStatusUtil.STATUS_STOPPED, ZStatusUtil.STATUS_DESTROYED};
        for (int status : statuses) {
            ZStatusUtil.setStatus(context, status);
            assertEquals(status, ZStatusUtil.getStatus(context));
        }

        // 99 is not one of the listed statuses, so it must read back as STATUS_UNKNOWN.
        ZStatusUtil.setStatus(context, 99);
        assertEquals(ZStatusUtil.STATUS_UNKNOWN, ZStatusUtil.getStatus(context));
    }
}
