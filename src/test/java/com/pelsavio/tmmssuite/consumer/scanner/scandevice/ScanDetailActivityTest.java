package com.pelsavio.tmmssuite.consumer.scanner.scandevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.MarsScanHelper;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.antimalware.scan.ScanAgent;
import com.pelsavio.tmmssuite.antimalware.settings.ScanSettings;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.ServiceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;

/** A file on the memory card that the reputation service names, deleted from its detail. */
@RunWith(RobolectricTestRunner.class)
public class ScanDetailActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void namedFileIsDeletedFromItsDetail() throws Exception {
        StandInServer server = StandInServer.get();
        ServiceConfig.initString(null);
        AppContextProvider.set(AppContextHolder.application, app);
        AppPrefs.init(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File bad = new File(Environment.getExternalStorageDirectory(), "Download/detail-bad.apk");
        bad.getParentFile().mkdirs();
        FileWriter w = new FileWriter(bad);
        w.write("detail-bad");
        w.close();
        server.setReputation(MarsScanHelper.sha1(bad), "AndroidOS_Fake.F", 0, 0);
        ScanSettings.getInstance().set(ScanSettings.sdcardSwitch, true);
        final ScanAgent agent = ScanAgent.getOrCreateInstance(ScanAgent.FLAG_VIRUS | ScanAgent.FLAG_PRIVACY);
        assertTrue(agent.startManualScan());
        for (int i = 0; i < 400 && agent.isRunning(); i++) Thread.sleep(50);
        ScanSettings.getInstance().set(ScanSettings.sdcardSwitch, false);

        ScanningResultActivity a = Robolectric.buildActivity(ScanningResultActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.lv_must_uninstall);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        assertEquals(2, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(2, detail.getIntExtra("KEY_TYPE", 0));

        ScanDetailActivity d = Robolectric.buildActivity(ScanDetailActivity.class, detail).setup().get();
        d.findViewById(R.id.threat_action_uninstall).performClick();
        assertFalse(bad.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        shadowOf(a).receiveResult(detail, Activity.RESULT_OK, shadowOf(d).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(0, ScanViewModelFactory.getVirusRepository(app).count());
    }
}
