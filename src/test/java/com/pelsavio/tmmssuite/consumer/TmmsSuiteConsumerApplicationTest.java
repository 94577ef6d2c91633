package com.pelsavio.tmmssuite.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** The application as the manifest names it: start-up, then MainService and the keep-alive job. */
@RunWith(RobolectricTestRunner.class)
public class TmmsSuiteConsumerApplicationTest {

    @Test
    public void startupIsMarkedDoneAndStartsTheResidentServices() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof TmmsSuiteConsumerApplication);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TmmsSuiteConsumerApplication.startupDone);
        List<String> started = new ArrayList<String>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(MainService.class.getName()));
        assertTrue(started.toString(), started.contains(JobScheduleService.class.getName()));
    }

    @Test
    public void keepAliveLeavesOnePersistedJobHalfAnHourAhead() {
        Application app = RuntimeEnvironment.getApplication();
        JobScheduleService service = Robolectric.buildService(JobScheduleService.class).create().get();
        service.onStartCommand(new Intent(), 0, 1);
        service.onStartCommand(new Intent(), 0, 2);
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(30 * 60 * 1000L, jobs.get(0).getMinLatencyMillis());
        assertTrue(jobs.get(0).isPersisted());
    }

    @Test
    public void keepAliveJobOutlivesTheService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<JobScheduleService> controller = Robolectric.buildService(JobScheduleService.class).create();
        controller.get().onStartCommand(new Intent(), 0, 1);
        controller.destroy();
        assertEquals(1, ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
    }
}
