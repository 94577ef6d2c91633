package com.pelsavio.tmmssuite.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.login.ui.AccountTestSupport;
import com.pelsavio.tmmssuite.feature.FeatureGate.FeatureState;
import com.pelsavio.tmmssuite.feature.FeatureGate.FeatureType;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.widget.Button;
import android.widget.TextView;

/** The licence state the whole app reads, its expiry alert and its weekly sync. */
@RunWith(RobolectricTestRunner.class)
public class LicenseFacadeTest {
    private static final long DAY = 24L * 60 * 60;

    private static String daysFromNow(int days) {
        return String.valueOf(System.currentTimeMillis() / 1000 + days * DAY);
    }

    @Test
    public void expiredTrialReadsAsExpiredAndKeepsOnlyBasicFeatures() throws Exception {
        NetworkJobManager jobs = AccountTestSupport.reset(true);
        Application app = RuntimeEnvironment.getApplication();
        jobs.setLicenseInfo(new NetworkJobManager.LicenseInformation("0", "T", daysFromNow(-3), "N"));
        assertTrue(LicenseFacade.isLicenseValid(app));
        assertEquals(FeatureState.ENABLE, LicenseFacade.checkFeature(FeatureType.THREAT_SCAN, app));
        assertEquals(FeatureState.DISABLE, LicenseFacade.checkFeature(FeatureType.LOST_DEVICE_PROTECTION, app));
    }

    @Test
    public void licenceChangeIsPendingUntilApplied() throws Exception {
        NetworkJobManager jobs = AccountTestSupport.reset(true);
        Application app = RuntimeEnvironment.getApplication();
        LicenseFacade.applyPendingChange(app);
        assertFalse(LicenseFacade.hasPendingChange(app));
        jobs.setLicenseInfo(new NetworkJobManager.LicenseInformation("0", "T", daysFromNow(-1), "N"));
        assertTrue(LicenseFacade.hasPendingChange(app));
        LicenseFacade.applyPendingChange(app);
        assertFalse(LicenseFacade.hasPendingChange(app));
    }

    @Test
    public void expiredLicenceAlertOffersToBuy() throws Exception {
        NetworkJobManager jobs = AccountTestSupport.reset(true);
        Application app = RuntimeEnvironment.getApplication();
        jobs.setLicenseInfo(new NetworkJobManager.LicenseInformation("0", "T", daysFromNow(-8), "N"));
        LicenseAlertLauncher.showLicenseAlertIfNeeded(app);
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(LicenseAlertDialog.class.getName(), alert.getComponent().getClassName());
        assertEquals(-8, alert.getIntExtra("LICENSE_EXPIRE_DAY", 0));

        LicenseAlertDialog dialog = Robolectric.buildActivity(LicenseAlertDialog.class, alert).setup().get();
        assertEquals(app.getString(R.string.popup_license_has_expired_title),
                ((TextView) dialog.findViewById(R.id.license_expire_title)).getText().toString());
        assertEquals(app.getString(R.string.buy_now),
                ((Button) dialog.findViewById(R.id.btn_license_expire_ok)).getText().toString());
    }

    @Test
    public void licenceIsSyncedOnceAWeek() throws Exception {
        AccountTestSupport.reset(true);
        Application app = RuntimeEnvironment.getApplication();
        AppPrefs.setLastLicenseSyncTime(0L);
        LicenseSyncScheduler.syncLicenseWeekly(app);
        LicenseSyncScheduler.syncLicenseWeekly(app);
        AccountTestSupport.pump();
        int requests = 0;
        for (String action : AccountTestSupport.startedServices) {
            if (action.equals("com.pelsavio.tmmssuite.start.GetLicenseRequest")) {
                requests++;
            }
        }
        assertEquals(1, requests);
    }
}
