package com.pelsavio.tmmssuite.consumer.scanner.threat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.scandata.updatedb.UpdateLogRepository;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternAgent;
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

import java.io.File;
import java.io.FileWriter;

/** The manual pattern update the update notification starts, its result dialog and its log. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void manualUpdateShowsResultAndLogsIt() throws Exception {
        StandInServer server = StandInServer.get();
        ServiceConfig.initString(null);
        AppContextProvider.set(AppContextHolder.application, app);
        AppPrefs.init(app);
        AppPrefs.setScanning(false);
        FileWriter w = new FileWriter(new File(server.folder(), "security.ptn"));
        w.write("version=8.2.4\n");
        w.close();
        w = new FileWriter(new File(server.folder(), "security.ptn.version"));
        w.write("8.2.4");
        w.close();
        ActivityController<ThreatScannerMain> c = Robolectric.buildActivity(ThreatScannerMain.class,
                new Intent().putExtra("updateOnStart", true)).setup();
        ThreatScannerMain a = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 200 && UpdatePatternAgent.getInstance().isUpdating(); i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(((TextView) a.findViewById(R.id.patternversion)).getText().toString().endsWith("8.2.4"));
        String result = UpdatePatternAgent.getResultText(app, 0);
        assertEquals(result, new UpdateLogRepository(app).getAll().get(0).getResult());
        assertEquals(app.getString(R.string.util_update_manual),
                ViewUtil.getLogType(app, new UpdateLogRepository(app).getAll().get(0).getType()));
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null
                && !UpdateResultDialog.class.getName().equals(next.getComponent().getClassName())) ;
        UpdateResultDialog d = Robolectric.buildActivity(UpdateResultDialog.class, next).setup().get();
        assertEquals(result, ((TextView) d.findViewById(R.id.tv_update_result)).getText().toString());
        c.destroy();
    }
}
