package com.pelsavio.tmmssuite.consumer.scanner.scandevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.antimalware.scan.ScanAgent;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternAgent;
import com.pelsavio.tmmssuite.consumer.scanner.threat.TrustAppListActivity;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.ServiceConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/** Scan results with the risk the pattern names, its detail, and trusting then untrusting an app. */
@RunWith(RobolectricTestRunner.class)
public class ScanningResultActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandInServer.get();
        ServiceConfig.initString(null);
        AppContextProvider.set(AppContextHolder.application, app);
        AppPrefs.init(app);
        shadowOf(app).clearNextStartedActivities();
    }

    /** Lets the results posted by a test reach their observers, so the next test's posts are delivered. */
    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg.substring(4);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void write(File file, String text) throws Exception {
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    private static void waitWhile(java.util.concurrent.Callable<Boolean> busy) throws Exception {
        for (int i = 0; i < 400 && busy.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void scanWithNamedApp() throws Exception {
        StandInServer server = StandInServer.get();
        write(new File(server.folder(), "security.ptn"), "version=1.0.2\nvirus|AndroidOS_Fake.A|com.bad.app\n");
        write(new File(server.folder(), "security.ptn.version"), "1.0.2");
        install("com.good.app");
        install("com.bad.app");
        UpdatePatternAgent.getInstance().startUpdate(app, null, false);
        waitWhile(() -> UpdatePatternAgent.getInstance().isUpdating());
        final ScanAgent agent = ScanAgent.getOrCreateInstance(ScanAgent.FLAG_VIRUS | ScanAgent.FLAG_PRIVACY);
        assertTrue(agent.startManualScan());
        waitWhile(() -> agent.isRunning());
    }

    @Test
    public void resultsListNamedAppAndOpenItsDetail() throws Exception {
        scanWithNamedApp();
        ScanningResultActivity a = Robolectric.buildActivity(ScanningResultActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_scan_result_bad).getVisibility());
        assertEquals(1, AppPrefs.getScanTotalRisks());
        RecyclerView list = (RecyclerView) a.findViewById(R.id.lv_must_uninstall);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        View row = list.getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.scanner_item_name)).getText().toString().contains("bad.app"));
        row.performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(ScanDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("AndroidOS_Fake.A", detail.getStringExtra("KEY_VIRUS_NAME"));

        ScanDetailActivity d = Robolectric.buildActivity(ScanDetailActivity.class, detail).setup().get();
        d.findViewById(R.id.threat_action_uninstall).performClick();
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertNotNull(uninstall);
        assertTrue(uninstall.getDataString(), String.valueOf(uninstall.getData()).contains("com.bad.app"));
    }

    private Intent leakyAppDetail() {
        install("com.leaky.app");
        return new Intent(app, ScanDetailActivity.class).putExtra("KEY_PACKAGE_NAME", "com.leaky.app")
                .putExtra("KEY_APP_NAME", "Leaky").putExtra("KEY_LEAK_BITS", "2")
                .putExtra("KEY_FILE_PATH", "/data/app/leaky.apk").putExtra("KEY_TYPE", 1)
                .putExtra("KEY_VIRUS_TYPE", "Privacy").putExtra("KEY_FLAG", "FROM ScanningResultActivity");
    }

    @Test
    public void trustThenUntrustAnApp() {
        ScanDetailActivity d = Robolectric.buildActivity(ScanDetailActivity.class, leakyAppDetail()).setup().get();
        d.findViewById(R.id.threat_action_approve).performClick();
        assertTrue(d.isFinishing());
        assertNotNull(ScanViewModelFactory.createScanTrustScanner(app).find("/data/app/leaky.apk", "com.leaky.app"));

        TrustAppListActivity list = Robolectric.buildActivity(TrustAppListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = findRecycler(list.getWindow().getDecorView());
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 1600);
        View row = rv.getChildAt(0);
        assertEquals("Leaky", ((TextView) row.findViewById(R.id.base_tv_11)).getText().toString());
        row.performClick();
        Intent fromList = shadowOf(app).getNextStartedActivity();
        assertTrue(fromList.getBooleanExtra("KEY_FROM_APPROVE_LIST", false));

        d = Robolectric.buildActivity(ScanDetailActivity.class, fromList).setup().get();
        d.findViewById(R.id.threat_action_approve).performClick();
        assertNull(ScanViewModelFactory.createScanTrustScanner(app).find("/data/app/leaky.apk", "com.leaky.app"));
    }

    @Test
    public void trustedAppStaysCountedWithTheRisks() throws Exception {
        Robolectric.buildActivity(ScanDetailActivity.class, leakyAppDetail()).setup().get()
                .findViewById(R.id.threat_action_approve).performClick();
        scanWithNamedApp();
        // as after a device scan, the privacy results are loaded again once the trust list is in
        AppPrefs.setLastScanType(ScanAgent.FLAG_VIRUS | ScanAgent.FLAG_PRIVACY);
        ScanningResultActivity a = Robolectric.buildActivity(ScanningResultActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.lv_must_uninstall);
        list.measure(0, 0);
        list.layout(0, 0, 480, 3200);
        assertEquals(View.VISIBLE, list.findViewById(R.id.ll_high_vul_privacy).getVisibility());
        assertEquals(a.getString(R.string.apps_need_attention_singular, 1),
                ((TextView) list.findViewById(R.id.tv_risks_desc)).getText().toString());
    }

    private static RecyclerView findRecycler(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        for (int k = 0; v instanceof android.view.ViewGroup && k < ((android.view.ViewGroup) v).getChildCount(); k++) {
            RecyclerView r = findRecycler(((android.view.ViewGroup) v).getChildAt(k));
            if (r != null) return r;
        }
        return null;
    }
}
