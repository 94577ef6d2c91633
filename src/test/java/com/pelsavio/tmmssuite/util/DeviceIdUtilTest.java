package com.pelsavio.tmmssuite.util;

import android.app.Application;

import com.pelsavio.tmmssuite.service.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The ids the device reports to the servers exist from the first call and never change. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdUtilTest {

    @Test
    public void deviceIdsAreNeverNullAndStable() {
        Application app = RuntimeEnvironment.application;
        String uid = PreferenceHelper.getInstance(app).uid();
        String guid = DeviceIdUtil.getGuid(app);
        assertFalse(uid.isEmpty());
        assertEquals(36, guid.length());
        assertEquals(uid, PreferenceHelper.getInstance(app).uid());
        assertEquals(guid, DeviceIdUtil.getGuid(app));
    }
}
