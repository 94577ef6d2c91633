package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.login.ui.AccountTestSupport;
import com.pelsavio.tmmssuite.consumer.scanner.healthcheck.DeviceScanActivity;
import com.pelsavio.tmmssuite.consumer.scanner.threat.FirstScanAlert;
import com.pelsavio.tmmssuite.consumer.scanner.threat.ThreatScannerMain;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The dashboard: status header, cards, footer, menu and the entry points its helpers call. */
@RunWith(RobolectricTestRunner.class)
public class TmmsSuiteComMainEntryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NetworkJobManager jobs;

    @Before
    public void setUp() throws Exception {
        ProviderConfig.setAppContext(app);
        jobs = AccountTestSupport.reset(true);
        license("T", 30);
    }

    /** A trial licence that ends in the given number of days. */
    private void license(String bizType, int days) {
        long end = System.currentTimeMillis() / 1000 + days * 86400L;
        jobs.setLicenseInfo(new NetworkJobManager.LicenseInformation("", bizType, String.valueOf(end), "0"));
    }

    private TmmsSuiteComMainEntry start() {
        TmmsSuiteComMainEntry entry = Robolectric.buildActivity(TmmsSuiteComMainEntry.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return entry;
    }

    private View card(TmmsSuiteComMainEntry entry, int titleRes) {
        RecyclerView recycler = entry.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 5000);
        String title = entry.getString(titleRes);
        for (int i = 1; i < recycler.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
            TextView name = holder.itemView.findViewById(R.id.tv_feature_name);
            if (title.contentEquals(name.getText())) {
                return holder.itemView.findViewById(R.id.ll_feature_card);
            }
        }
        throw new AssertionError("no card " + title);
    }

    @Test
    public void statusHeaderShowsReadyToScanThenThingsToFix() {
        TmmsSuiteComMainEntry entry = start();
        assertEquals(TmmsSuiteComMainEntry.getInstance(), entry);
        TextView ok = entry.findViewById(R.id.tv_status_ok);
        assertEquals(entry.getString(R.string.status_action_ready), ok.getText().toString());

        AppPrefs.setLastThreatScanTime(System.currentTimeMillis());
        AppPrefs.setScanTotalRisks(3);
        entry.refreshStatus();
        assertEquals(View.VISIBLE, entry.findViewById(R.id.ly_status_fix).getVisibility());
        assertEquals("3", ((TextView) entry.findViewById(R.id.tv_risk_num)).getText().toString());
    }

    @Test
    public void scanButtonStartsTheDeviceScanOnlyWithTheScanFeature() {
        TmmsSuiteComMainEntry entry = start();
        entry.findViewById(R.id.btn_scan).performClick();
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(DeviceScanActivity.class.getName(), next.getComponent().getClassName());

        PreferenceHelper.getInstance(app).setEulaAccepted(false);
        entry.findViewById(R.id.btn_scan).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(null, shadowOf(entry).getNextStartedActivity());
    }

    @Test
    public void cardsOpenTheirScreensAndALockedCardOpensPremiumFeatures() {
        TmmsSuiteComMainEntry entry = start();
        card(entry, R.string.premium_security_scanner).performClick();
        assertEquals(FirstScanAlert.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        AppPrefs.setFirstScanAlert(true);
        card(entry, R.string.premium_security_scanner).performClick();
        assertEquals(ThreatScannerMain.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());

        // the trial does not hold lost device protection
        card(entry, R.string.antitheft_title).performClick();
        Intent premium = shadowOf(entry).getNextStartedActivity();
        assertEquals(PremiumFeaturesActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals(entry.getString(R.string.antitheft_title), premium.getStringExtra("intent_extra_from"));
    }

    @Test
    public void footerTipTellsTheDaysLeftOfAnEndingLicence() {
        license("T", 5);
        TmmsSuiteComMainEntry entry = start();
        assertEquals(View.VISIBLE, entry.findViewById(R.id.expire_tip).getVisibility());
        TextView days = entry.findViewById(R.id.expire_tip).findViewById(R.id.tv_expire_in_days);
        assertEquals(entry.getString(R.string.expire_in_days, 5), days.getText().toString());
    }

    @Test
    public void menuSettingsOpensSettings() {
        TmmsSuiteComMainEntry entry = start();
        entry.onOptionsItemSelected(new RoboMenuItem(R.id.item_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void agreeingToRateOpensTheStorePage() {
        TmmsSuiteComMainEntry entry = start();
        entry.showDialog(1017);
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertTrue(store.getDataString(), store.getDataString().endsWith("id=" + app.getPackageName()));
        assertTrue(AppPrefs.getNeverShowRateRecommend());
    }

    @Test
    public void licenceAnswerIsHandledWithoutARunningTaskList() throws Exception {
        TmmsSuiteComMainEntry entry = start();
        license("T", 200);
        com.pelsavio.tmmssuite.service.JobResult result = new com.pelsavio.tmmssuite.service.JobResult();
        result.result = jobs.getLicenseStatus();
        com.pelsavio.tmmssuite.service.NetworkCommunicationService.sendBroadCastJobResult(result,
                "com.pelsavio.tmmssuite.GetLicenseRequest.succ", app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, entry.findViewById(R.id.expire_tip).getVisibility());
    }
}
