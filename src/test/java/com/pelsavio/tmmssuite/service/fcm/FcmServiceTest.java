package com.pelsavio.tmmssuite.service.fcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.*;
import android.content.*;
import android.os.*;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelsavio.standin.StandInServer;
import com.pelsavio.tmmssuite.service.NetworkCommunicationService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** A new push token is fetched again and registered with the server as the destination id. */
@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {

    @Test
    public void newTokenIsRegisteredWithTheServer() throws Exception {
        StandInServer server = StandInServer.get();
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancelAll();

        Robolectric.buildService(FcmService.class).create().get().onNewToken("t");
        assertNotNull(scheduler.getPendingJob(10351));

        int before = server.received("/tmpn/RegisterDestinationID").size();
        while (shadowOf(app).getNextStartedService() != null) { }
        Robolectric.buildService(RegistrationJobService.class).create().get().onHandleWork(new Intent());
        NetworkCommunicationService service = Robolectric.buildService(NetworkCommunicationService.class).create().get();
        for (int i = 0; i < 300 && server.received("/tmpn/RegisterDestinationID").size() == before; i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                service.onStartCommand(started, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        final String[] ids = new String[1];
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(r -> ids[0] = r.getToken());
        assertTrue(server.received("/tmpn/RegisterDestinationID").get(before).body.contains(ids[0]));
    }
}
