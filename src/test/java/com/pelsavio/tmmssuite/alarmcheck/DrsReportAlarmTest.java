package com.pelsavio.tmmssuite.alarmcheck;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;

import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkCommunicationService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The daily update alarm sends the device report (token, then report) only when the user opted in. */
@RunWith(RobolectricTestRunner.class)
public class DrsReportAlarmTest {

    @Test
    public void reportIsSentOnlyOnceOptedIn() throws Exception {
        StandInServer server = StandInServer.get();
        Application app = RuntimeEnvironment.getApplication();
        AppPrefs.init(app);
        int before = server.received("/tmpn/DRSToken").size();
        int reports = server.received("/tmpn/DRSReport").size();
        AppPrefs.setHelpImproveTmms(false);
        new AlarmBroadcastReceiver().onReceive(app, new Intent("com.pelsavio.tmmssuite.UPDATE_CHECK"));
        AppPrefs.setHelpImproveTmms(true);
        new AlarmBroadcastReceiver().onReceive(app, new Intent("com.pelsavio.tmmssuite.UPDATE_CHECK"));
        NetworkCommunicationService service =
                Robolectric.buildService(NetworkCommunicationService.class).create().get();
        for (int i = 0; i < 300 && server.received("/tmpn/DRSReport").size() == reports; i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (NetworkCommunicationService.class.getName().equals(started.getComponent().getClassName())) {
                    service.onStartCommand(started, 0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(before + 1, server.received("/tmpn/DRSToken").size());
        assertEquals(reports + 1, server.received("/tmpn/DRSReport").size());
    }
}
