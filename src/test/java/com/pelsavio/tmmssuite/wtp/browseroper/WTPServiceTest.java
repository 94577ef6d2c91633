package com.pelsavio.tmmssuite.wtp.browseroper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;

import com.pelsavio.tmmssuite.consumer.parentalControls.AppMonitorAccessibility;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;

import java.util.Arrays;

/** The package filter the accessibility service gives the system. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WTPServiceTest.ShadowConnectedService.class)
public class WTPServiceTest {

    /** Keeps the info the service last set, as the system does for a connected service. */
    @Implements(AccessibilityService.class)
    public static class ShadowConnectedService extends ShadowAccessibilityService {
        private AccessibilityServiceInfo info;

        @Implementation
        protected void setServiceInfo(AccessibilityServiceInfo info) {
            this.info = info;
        }

        @Implementation
        protected AccessibilityServiceInfo getServiceInfo() {
            return info;
        }
    }

    @Test
    public void appMonitoringTurnedOnTwiceGivesThePackageFilterBackWhenOff() {
        AppContextProvider.set(AppContextHolder.context, RuntimeEnvironment.getApplication());
        WTPService service = Robolectric.buildService(WTPService.class).create().get();
        service.onServiceConnected();
        AppMonitorAccessibility monitor = AppMonitorAccessibility.getActiveInstance();
        assertNotNull(monitor);

        monitor.setMonitoring(true);
        monitor.setMonitoring(true);
        monitor.setMonitoring(false);

        String[] filter = service.getServiceInfo().packageNames;
        assertNotNull(filter);
        assertTrue(Arrays.asList(filter).contains("com.whatsapp"));
    }
}
