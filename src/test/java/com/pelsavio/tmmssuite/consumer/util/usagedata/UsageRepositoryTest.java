package com.pelsavio.tmmssuite.consumer.util.usagedata;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelsavio.tmmssuite.consumer.util.usagedata.scan.ScanUsageRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsageRepositoryTest {

    /** A scan caller keeps the scan store after another caller asks for the wrs one. */
    @Test
    public void eachFeatureKeepsItsOwnStore() {
        Application app = RuntimeEnvironment.getApplication();
        UsageRepository scan = UsageRepositoryFactory.getScanRepository(app);
        UsageRepositoryFactory.getWrsRepository(app);
        assertTrue(scan.getDao() instanceof ScanUsageRepository);
    }
}
