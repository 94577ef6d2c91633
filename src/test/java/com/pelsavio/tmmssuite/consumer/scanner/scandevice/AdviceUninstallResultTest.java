package com.pelsavio.tmmssuite.consumer.scanner.scandevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.MarsScanHelper;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.antimalware.scan.ScanAgent;
import com.pelsavio.tmmssuite.antimalware.scan.ScanResult2;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.ServiceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The recommended removals: every privacy risk of the scan, removed or trusted in bulk. */
@RunWith(RobolectricTestRunner.class)
public class AdviceUninstallResultTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
        shadowOf(app.getPackageManager()).installPackage(info);
        StandInServer.get().setReputation(MarsScanHelper.sha1(pkg.getBytes()), null, 1, 1);
    }

    @Test
    public void privacyRisksAreRemovedOrTrustedTogether() throws Exception {
        StandInServer.get();
        ServiceConfig.initString(null);
        AppContextProvider.set(AppContextHolder.application, app);
        AppPrefs.init(app);
        AppPrefs.setScanProtectLevel(1);
        install("com.advice.one");
        install("com.advice.two");
        final ScanAgent agent = ScanAgent.getOrCreateInstance(ScanAgent.FLAG_VIRUS | ScanAgent.FLAG_PRIVACY);
        assertTrue(agent.startManualScan());
        for (int i = 0; i < 400 && agent.isRunning(); i++) Thread.sleep(50);
        Robolectric.buildActivity(ScanningResultActivity.class, new Intent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();

        AdviceUninstallResult a = Robolectric.buildActivity(AdviceUninstallResult.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.listview_uninstall);
        assertEquals(2, list.getAdapter().getCount());
        a.findViewById(R.id.checkbox_select_all_apks).performClick();
        a.findViewById(R.id.advice_uninstall).performClick();
        List<String> removed = new ArrayList<String>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_DELETE.equals(i.getAction())) removed.add(i.getDataString());
        }
        assertTrue(removed.contains("package:com.advice.one") && removed.contains("package:com.advice.two"));

        shadowOf(app.getPackageManager()).removePackage("com.advice.one");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.advice.one")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());

        a.findViewById(R.id.advice_approve).performClick();
        assertTrue(a.isFinishing());
        assertNotNull(ScanViewModelFactory.createScanTrustScanner(app).find(null, "com.advice.two"));
        assertNull(ScanViewModelFactory.createScanTrustScanner(app).find(null, "com.advice.one"));
    }

    @Test
    public void closingAnEarlierResultScreenKeepsTheNewOnesRisks() {
        AppContextProvider.set(AppContextHolder.application, app);
        AppPrefs.init(app);
        AppPrefs.setScanProtectLevel(1);
        ScanResult2 r = new ScanResult2();
        r.path = "/data/app/com.advice.kept.apk";
        r.pkgName = "com.advice.kept";
        r.name = "Kept";
        r.type = 1;
        r.marsResult.privacyRiskLevel = 1;
        ScanViewModelFactory.createMarsScanner(app).saveScanResult(r);
        ActivityController<ScanningResultActivity> earlier =
                Robolectric.buildActivity(ScanningResultActivity.class, new Intent()).setup();
        Robolectric.buildActivity(ScanningResultActivity.class, new Intent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        earlier.pause().stop().destroy();

        AdviceUninstallResult a = Robolectric.buildActivity(AdviceUninstallResult.class).setup().get();
        assertFalse(a.isFinishing());
        assertEquals(1, ((ListView) a.findViewById(R.id.listview_uninstall)).getAdapter().getCount());
    }
}
