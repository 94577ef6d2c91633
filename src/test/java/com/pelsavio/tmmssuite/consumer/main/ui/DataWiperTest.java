package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataWiperTest {

    @Test
    public void wipingRemovesTheDeviceAdminGrant() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, TMMSDeviceAdminReceiver.class);
        shadowOf(dpm).setActiveAdmin(admin);
        assertTrue(dpm.isAdminActive(admin));

        DataWiper.clearAppData(app, false);
        for (int i = 0; i < 100 && dpm.isAdminActive(admin); i++) {
            Thread.sleep(20);
        }
        assertFalse(dpm.isAdminActive(admin));
    }
}
