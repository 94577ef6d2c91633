package com.pelsavio.tmmssuite.feature;

import android.app.Application;

import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.feature.FeatureGate.FeatureType;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Feature states follow the license: none, EULA only, and expired (basic). */
@RunWith(RobolectricTestRunner.class)
public class FeatureGateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void license(String bizType, long expireSeconds) {
        PreferenceHelper.getInstance(app).setLicenseStatus(
                new NetworkJobManager.LicenseInformation("", bizType, String.valueOf(expireSeconds), "0"));
    }

    @Test
    public void statesFollowLicense() {
        ProviderConfig.setAppContext(app);
        long now = System.currentTimeMillis() / 1000;
        PreferenceHelper.getInstance(app).setEulaAccepted(false);
        license("", 0);
        assertFalse(FeatureGate.isEnabled(app, FeatureType.THREAT_SCAN));

        PreferenceHelper.getInstance(app).setEulaAccepted(true);
        assertTrue(FeatureGate.isEnabled(app, FeatureType.THREAT_SCAN));
        assertFalse(FeatureGate.isAvailable(app, FeatureType.LOST_DEVICE_PROTECTION));

        license("T", now - 86400 * 30);
        assertTrue(FeatureGate.isEnabled(app, FeatureType.THREAT_SCAN));
        assertFalse(FeatureGate.checkFeature(app, FeatureType.CONTENT_SHIELD));
        assertTrue(FeatureGate.isVisible(app, FeatureType.CONTENT_SHIELD));
    }
}
