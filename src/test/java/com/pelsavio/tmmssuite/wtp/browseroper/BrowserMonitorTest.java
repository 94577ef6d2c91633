package com.pelsavio.tmmssuite.wtp.browseroper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelsavio.tmmssuite.core.app.StateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserMonitorTest {

    /** A check name is on only while the listener registered under it reports active. */
    @Test
    public void checkFollowsItsRegisteredListener() {
        final boolean[] active = {true};
        BrowserMonitor monitor = new BrowserMonitor();
        monitor.registerListener("LicenseCheck4Wtp", new StateListener() {
            @Override
            public boolean isActive(String key, String ui) {
                return active[0] && "LicenseCheck4Wtp".equals(key);
            }
        });
        assertTrue(monitor.isHistoryUrl("LicenseCheck4Wtp"));
        assertFalse(monitor.isHistoryUrl("LicenseCheck4Im"));
        active[0] = false;
        assertFalse(monitor.isHistoryUrl("LicenseCheck4Wtp"));
    }
}
