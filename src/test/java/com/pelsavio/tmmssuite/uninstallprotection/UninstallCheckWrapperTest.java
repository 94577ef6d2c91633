package com.pelsavio.tmmssuite.uninstallprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminUtil;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.password.ui.PasswordCheckActivity;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UninstallCheckWrapperTest {

    @Test
    public void uninstallWithProtectionOnMeetsThePasswordCheckAndTheRightOneDropsTheAdmin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        java.lang.reflect.Field pm = DeviceAdminUtil.class.getDeclaredField("policyManager");
        pm.setAccessible(true);
        pm.set(null, null);
        AppPrefs.init(app);
        AppPrefs.setUpFeatureEnabled(true);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, TMMSDeviceAdminReceiver.class);
        shadowOf(dpm).setActiveAdmin(admin);

        UninstallCheckWrapper check = Robolectric.buildActivity(UninstallCheckWrapper.class).setup().get();
        Intent password = shadowOf(check).getNextStartedActivity();
        assertEquals(PasswordCheckActivity.class.getName(), password.getComponent().getClassName());
        assertEquals(2, password.getIntExtra("uninstall", 0));

        shadowOf(check).receiveResult(password, 100, new Intent());
        assertFalse(dpm.isAdminActive(admin));
    }
}
