package com.pelsavio.tmmssuite.consumer.scanner.threat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.antimalware.settings.ScanSettings;
import com.pelsavio.tmmssuite.antimalware.ui.PkgInstallerActivity;
import com.pelsavio.tmmssuite.consumer.scanner.scandevice.ScanDetailActivity;
import com.pelsavio.tmmssuite.consumer.scanner.scandevice.ScanningResultActivity;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The scanner dashboard: its status, the scan settings tab and the scan history tab. */
@RunWith(RobolectricTestRunner.class)
public class ThreatScannerMainTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppContextProvider.set(AppContextHolder.application, app);
        AppPrefs.init(app);
        AppPrefs.setScanTotalRisks(0);
        ScanSettings.getInstance().set(ScanSettings.rtScan, true);
    }

    private ThreatScannerMain open() {
        ThreatScannerMain a = Robolectric.buildActivity(ThreatScannerMain.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();
        return a;
    }

    private static String text(ThreatScannerMain a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsRisksAndOpensResults() {
        ThreatScannerMain a = open();
        assertEquals(a.getString(R.string.status_protected), text(a, R.id.tv_status));
        assertEquals(3, ((ViewPager) a.findViewById(R.id.antimalware_vPager)).getAdapter().getCount());

        AppPrefs.setScanTotalRisks(2);
        a = open();
        assertEquals(a.getString(R.string.status_action_required), text(a, R.id.tv_status));
        assertTrue(text(a, R.id.tv_status_desc).contains("2"));
        a.findViewById(R.id.tv_status_desc).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ScanningResultActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void settingsTurnRealtimeScanOffAndSetProtectionLevel() {
        ThreatScannerMain a = open();
        a.findViewById(R.id.cb_realtimescan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ScanSettings.getInstance().get(ScanSettings.rtScan));
        assertEquals(a.getString(R.string.disabled), text(a, R.id.tv_relatimescan_desc));
        assertEquals(a.getString(R.string.at_risk), text(a, R.id.tv_status));

        a.findViewById(R.id.safe_surf_image_low).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, AppPrefs.getScanProtectLevel());
        assertEquals(a.getString(R.string.pkgInstaller_info_low), text(a, R.id.scan_level_description));
        a.findViewById(R.id.safe_surf_image_medium).performClick();
        assertEquals(2, AppPrefs.getScanProtectLevel());
        assertEquals(a.getString(R.string.pkgInstaller_info_medium), text(a, R.id.scan_level_description));
    }

    @Test
    public void packageInstallerHandsTheTappedApkToTheSystemInstaller() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File apk = new File(Environment.getExternalStorageDirectory(), "game.apk");
        apk.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[] {'P', 'K'});
        out.close();
        ThreatScannerMain a = open();
        a.findViewById(R.id.ll_pkg_install).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        Activity installer = Robolectric.buildActivity(PkgInstallerActivity.class, next).setup().get();
        ListView list = (ListView) ((ViewGroup) installer.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < 200 && list.getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.performItemClick(null, 0, 0);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(2, app.getContentResolver().openFileDescriptor(install.getData(), "r").getStatSize());
    }

    @Test
    public void historyListsFoundRiskAndOpensItsDetail() {
        ScanViewModelFactory.createScanHistoryScanner(app).addHistory("com.bad.app", "Bad App", "/data/app/bad.apk",
                System.currentTimeMillis(), 0, 0, "0", 0, "AndroidOS_Fake.A", null, null);
        ThreatScannerMain a = open();
        ((ViewPager) a.findViewById(R.id.antimalware_vPager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = null;
        for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof HistoryFragment) list = (ListView) f.getView();
        }
        assertNotNull(list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.base_tv_11);
        assertEquals("Bad App", name.getText().toString());
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ScanDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("AndroidOS_Fake.A", next.getStringExtra("KEY_VIRUS_NAME"));
    }
}
