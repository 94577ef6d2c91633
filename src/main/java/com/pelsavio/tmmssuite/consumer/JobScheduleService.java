/*
 * Keeps a chain of single jobs going in the platform JobScheduler. start() leads to
 * onStartCommand, which cancels all of this app's scheduled jobs and schedules one to run about 30
 * minutes later. When that job fires, onStartJob does the same cancel-and-reschedule, so the chain
 * continues. A job ID holds a uid in its upper part (uid * 10000 plus a rolling counter), and
 * onStartJob recovers that uid by division. The counter and the last schedule time are static, so
 * they are shared by every instance in the process.
 */
package com.pelsavio.tmmssuite.consumer;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pelsavio.tmmssuite.core.sys.Logger;

import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobScheduleService extends JobService {
    /**
     * Yields 1 up to 9999 and then wraps to 0. Being static, it restarts from 1 in each new
     * process.
     */
    private static AtomicInteger  jobIdCounter = new AtomicInteger(0);

    // ensure different job Id for distinct uid
    private static int jobIdStride = 10*1000;
    /**
     * Thirty minutes in milliseconds. It is the minimum delay, and plus one millisecond it is the
     * deadline.
     */
    private static int minimumLatencyMillis = 30*60*1000;
    /**
     * Time of the last accepted schedule. It starts at 0, so the first request is never throttled.
     */
    private static long lastScheduleTime = 0;
    private ComponentName componentName;

    private synchronized int nextJobId(int uid) {
         // At 9999 the counter is reset to -1, so the increment yields 0 and the low part stays
         // below the stride. Example: uid 3 with counter 4 gives 5 + 30000 = 30005.
         jobIdCounter.compareAndSet(jobIdStride - 1, -1);
        return jobIdCounter.incrementAndGet() + uid * jobIdStride;
    }

    /**
     * Sends an explicit intent, and the system then calls onStartCommand. startService can throw
     * IllegalStateException when a start is refused; callers catch it.
     */
    public synchronized static void start(Context ctx) {
        Logger.debug("JobScheduleService", "startService");

        Intent startServiceIntent = new Intent();
        startServiceIntent.setClass(ctx, JobScheduleService.class);

        ctx.startService(startServiceIntent);
    }

     private String formatJobId(int jobId) {
         // Splits an ID into its uid and counter parts for logs, so 30005 prints as "3-0005".
         return String.format("%d-%04d", jobId/jobIdStride, jobId%jobIdStride);
     }
    /**
     * Cancels every job this app has scheduled, so only the job scheduled next stays pending.
     * Exceptions are printed and swallowed.
     */
    public synchronized void cancelAllJobs(){
        Logger.info("JobScheduleService", "cancelAllJob");
        try {
            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancelAll();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Schedule a job using jobScheduler
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public synchronized void scheduleJob(int uid, boolean requestFromOnStartJob) {
        long now = System.currentTimeMillis();
        // Only calls from onStartJob are throttled: within 15 minutes of the last accepted
        // schedule they return without scheduling. Calls from onStartCommand always schedule and
        // reset the timer.
        if(requestFromOnStartJob && now - lastScheduleTime < 15*60*1000) {
            Logger.verbose("JobScheduleService","Ignore for too frequently");
            return;
        }
        else
            lastScheduleTime = now;

        componentName = new ComponentName(this, JobScheduleService.class);
        JobInfo.Builder builder = new JobInfo.Builder(nextJobId(uid), componentName);

        // A persisted job survives device reboots.
        builder.setPersisted(true);
        builder.setRequiresCharging(false);
        builder.setRequiresDeviceIdle(false);
        builder.setMinimumLatency(minimumLatencyMillis);
        // A deadline one millisecond after the minimum latency makes the job run close to the
        // 30-minute mark.
        builder.setOverrideDeadline(minimumLatencyMillis + 1);

        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("JobScheduleService", "Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service is no longer used and is being destroyed
        Logger.debug("JobScheduleService", "Service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            cancelAllJobs();
            // The process ID fills the uid part of the job ID.
            scheduleJob(android.os.Process.myPid(), false);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            int jobId = params.getJobId();
            Logger.info("JobScheduleService", "on start job: " + jobId);
            cancelAllJobs();
            // Division by the stride recovers the uid part, so the next job keeps the same upper
            // digits: 30005 / 10000 gives 3.
            scheduleJob(jobId / jobIdStride, true);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // no work keeps running for this job
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.debug("JobScheduleService", "on stop job: " + formatJobId(params.getJobId()));
        // Returning true asks the scheduler to run the job again later when it is stopped early.
        return true;
    }
}
