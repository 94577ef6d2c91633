/*
 * Runs network jobs as a started Android service. Intents arrive through runIntentInService, which
 * takes a partial wake lock before startService. onStartCommand posts each intent to a single
 * HandlerThread. There onHandleIntent sorts it by action into registration replies, push messages,
 * retry and recovery sweeps, job launches or a full clear, and its finally block releases the wake
 * lock. Jobs are kept in JobStore with a status string and run on a shared thread pool, but only
 * while NetChecker reports a connected network; otherwise they are parked or dropped with an error
 * broadcast. Results go back to callers as broadcasts carrying a JobResult under job_result.
 */
package com.pelsavio.tmmssuite.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkCommunicationService extends Service {
    public static final String TAG = ServiceConfig.makeLogTag(NetworkCommunicationService.class);
    /**
     * Public static soft reference to the running instance, set in initService; it does not keep
     * the service from being collected.
     */
    public static SoftReference<NetworkCommunicationService> mContext = null;
    private static final String WAKELOCK_KEY = "com.pelsavio.tmmspersonal.apac:NETWORK_JOB";
    /**
     * This queue is shared by every executor this class creates; job_clear empties it and hands
     * the same queue to the replacement pool.
     */
    private static final BlockingQueue<Runnable> sWorkQueue = new LinkedBlockingQueue();
    /**
     * Numbers pool threads from 1, giving names such as Network Service Worker Thread #1, then #2.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "Network Service Worker Thread #" + this.threadNumber.getAndIncrement());
        }
    };
    public static InfoSyncHelper infoSyncHelper = null;
    /**
     * Last known connectivity, static so it outlives instances; NetChecker compares against it so
     * that recovery is sent only on an offline-to-online change.
     */
    private static boolean isOnline = false;
    /**
     * One partial wake lock for the process, created lazily and guarded by the class monitor; it
     * is acquired per started intent and per launched job.
     */
    private static PowerManager.WakeLock mWakeLock = null;
    /**
     * Core size 1, at most 10 threads, with idle extra threads ending after 10 seconds. Because
     * the LinkedBlockingQueue is unbounded, ThreadPoolExecutor never grows past its core thread,
     * so queued jobs run one at a time.
     */
    private static ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(1, 10, 10, TimeUnit.SECONDS, sWorkQueue, sThreadFactory);
    public PreferenceHelper prefHelper = null;
    public AlarmManager am = null;
    public JobStore jobStore = null;
    private NetChecker netCheck = new NetChecker();
    /**
     * Set in initService; onStart dereferences it, so initService must run before any intent is
     * posted.
     */
    private volatile JobDispatchHandler mServiceHandler = null;
    private volatile Looper mServiceLooper = null;
    /**
     * Guards initService, which both onCreate and onStartCommand call.
     */
    private Boolean isInit = Boolean.valueOf(false);

    /**
     * Receives connectivity-change broadcasts, and also serves executeJob as its online check.
     */
    public class NetChecker extends BroadcastReceiver {
        /**
         * Returns null when there is no ConnectivityManager or no active network, which
         * isAvailable treats as offline.
         */
        private NetworkInfo getNetworkInfo(Context context) {
            NetworkInfo netInfo = null;
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conn == null) {
                return null;
            }
            netInfo = conn.getActiveNetworkInfo();
            if (netInfo == null) {
                return null;
            }
            return netInfo;
        }

        public boolean isAvailable(Context context) {
            NetworkInfo netInfo = getNetworkInfo(context);
            if (netInfo != null) {
                boolean ret = netInfo.isConnected();
                Logger.debug(NetworkCommunicationService.TAG, "Netowrk status is " + ret);
                return ret;
            }
            return false;
        }

        public void onReceive(Context context, Intent intent) {
            Logger.info(NetworkCommunicationService.TAG, "receive network status notification");
            // Going offline only updates the flag. Coming online sends the recovery action to
            // NetworkCommunicationReceiver; onHandleIntent answers that action by rerunning jobs
            // that wait for network or for retry.
            boolean newOnline = NetworkCommunicationService.this.netCheck.isAvailable(context);
            if (NetworkCommunicationService.isOnline != newOnline) {
                NetworkCommunicationService.isOnline = newOnline;
                if (NetworkCommunicationService.isOnline) {
                    Logger.info(NetworkCommunicationService.TAG, "Will restart jobs waitting network");
                    NetworkCommunicationService.this.sendBroadCast2Service("com.pelsavio.job.recovery.network", null);
                }
            }
        }
    }

    /**
     * Takes the wake lock before startService so the device stays awake until onHandleIntent's
     * finally releases it; if the platform refuses the start, the lock is released at once. The
     * intent is retargeted to this class whatever component it named.
     */
    public static synchronized void runIntentInService(Context context, Intent intent) {
        synchronized (NetworkCommunicationService.class) {
            createWakeLock(context);
            acquireWakeLock();
            Logger.info(TAG, "Network Service receive intent " + intent);
            try {
                intent.setClass(context, NetworkCommunicationService.class);
                context.startService(intent);
            } catch (IllegalStateException e) {
                Logger.errorUntagged("Not allowed to start network service Intent");
                releaseWakeLock();
            }
        }
    }

    /**
     * Creates the shared lock only once; later calls with any context reuse it.
     */
    public static void createWakeLock(Context context) {
        synchronized (NetworkCommunicationService.class) {
            if (mWakeLock == null) {
                mWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
            }
        }
    }

    /**
     * Does nothing if createWakeLock has not run yet.
     */
    public static void acquireWakeLock() {
        synchronized (NetworkCommunicationService.class) {
            if (mWakeLock == null) {
            } else {
                mWakeLock.acquire();
            }
        }
    }

    /**
     * Releases only a held lock, so an extra release logs a warning instead of throwing; any
     * exception from release is also caught and logged.
     */
    public static void releaseWakeLock() {
        synchronized (NetworkCommunicationService.class) {
            if (mWakeLock == null) {
            } else if (mWakeLock.isHeld()) {
                try {
                    mWakeLock.release();
                } catch (Exception e) {
                    Logger.warn(TAG, "Try to release empty wakeLock!!");
                    e.printStackTrace();
                }
            } else {
                Logger.warn(TAG, "Try to release empty wakeLock!");
            }
        }
    }

    /**
     * Sends a bare JobResult whose result field is the error code, for example 1001 for a
     * first-attempt job found offline.
     */
    public static void sendErrorBroadCast(int errorCode, String actionString, Context context) {
        JobResult result = new JobResult();
        result.result = errorCode;
        Logger.warn(TAG, "send error " + errorCode + " to action " + actionString);
        sendBroadCastJobResult(result, actionString, context);
    }

    /**
     * Broadcasts on actionString with the app's package name as a category, so a receiver's filter
     * must declare that category too. ViewUtil.useLocalBroadcast chooses an in-process
     * LocalBroadcastManager send over a system-wide one.
     */
    public static void sendBroadCastJobResult(JobResult<?> result, String actionString, Context context) {
        Logger.info(TAG, "send broadcast job result for " + actionString);
        Intent bcxIntent = new Intent(actionString);
        bcxIntent.addCategory(context.getPackageName());
        bcxIntent.putExtra("job_result", result);
        if (ViewUtil.useLocalBroadcast()) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(bcxIntent);
        } else {
            context.sendBroadcast(bcxIntent);
        }
    }

    /**
     * Asks the legacy C2DM service in the Google services package to unregister this app, naming
     * it with an empty broadcast PendingIntent; a refused start is only logged.
     */
    public static void unregister(Context context) {
        Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Logger.errorUntagged("Not allowed to start service REQUEST_UNREGISTRATION_INTENT");
        }
    }

    /**
     * Unboxes the argument, so a null Boolean throws NullPointerException.
     */
    public static void setIsOnline(Boolean bol) {
        isOnline = bol.booleanValue();
    }

    /**
     * Handles a registration reply, checked in order. An unregistered reply clears the stored id.
     * An error clears it and then either schedules a retry or fails the job. A new id starts the
     * job that sends it to the server. isRetry is the first argument of the pending
     * registration_id_job_UI job, and stays false when that job is missing.
     */
    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        String removed = intent.getStringExtra("unregistered");
        boolean isRetry = false;
        Logger.info(TAG, "handleRegistration: registrationId = " + registrationId + ", error = " + error + ", removed = " + removed);
        if (this.jobStore.hasJob("registration_id_job_UI")) {
            JobStore.JobContext jobContext = this.jobStore.getJob("registration_id_job_UI");
            if (jobContext != null) {
                isRetry = ((Boolean) jobContext.arguments.arguments[0]).booleanValue();
            } else {
                Logger.error(TAG, "jobContext = null");
            }
        } else {
            Logger.warn(TAG, "No registration job found in store!");
        }
        Logger.info(TAG, "Is retry get registration id " + isRetry);
        long backoff;
        if (removed != null) {
            this.prefHelper.setGcmRegistrationID("");
        } else if (error != null) {
            this.prefHelper.setGcmRegistrationID("");
            Logger.error(TAG, "Registration error " + error);
            // Only SERVICE_NOT_AVAILABLE on a retrying job is retried: the job stays in the store
            // marked waitretry, which the retry action later picks up, and scheduleJob is given
            // the current backoff.
            if ("SERVICE_NOT_AVAILABLE".equals(error) && isRetry) {
                backoff = NetworkJobManager.getBackoffMs();
                Logger.info(TAG, "Scheduling registration retry, backoff = " + backoff);
                this.jobStore.updateMemoryJobStatus("registration_id_job_UI", "status_waitretry");
                NetworkBaseJob.scheduleJob(backoff, this.am, context);
                return;
            }
            this.jobStore.deleteJob("registration_id_job_UI");
            // Errors not in C2DM_ERROR_MAP fall back to code 93001000.
            sendErrorBroadCast(ServiceConfig.C2DM_ERROR_MAP.get(error) != null ? ServiceConfig.C2DM_ERROR_MAP.get(error).intValue() : 93001000, "com.pelsavio.tmmssuite.C2DMRegistrationJob.erro", context);
        } else if (registrationId != null) {
            Logger.info(TAG, "Not store registrationID until send this id to server");
            // The arguments follow the job convention: retry flag first, job id last, payload
            // between. prefHelper is not updated here; the id travels only as a job argument.
            storeAndExcuteJob("com.pelsavio.tmmssuite.start.RegisterDestinationIDRequest", new Object[]{Boolean.valueOf(isRetry), registrationId, NetworkJobManager.genJobID(NetworkJobManager.JobTrigType.UI)});
            NetworkJobManager.resetBackoffMs();
            this.jobStore.deleteJob("registration_id_job_UI");
        }
    }

    /**
     * Decides by job id suffix. _PUSH jobs are never limited. _UI jobs are limited only when they
     * are retries and ServiceUtil reports the request limit for jobName exceeded. Any other id is
     * limited whenever the limit is exceeded. For example, a first-try _UI job always passes.
     */
    private boolean isNeedToLimitRequestTraffic(String jobName, String jobid, boolean isRetry) {
        if (jobid.endsWith("_PUSH")) {
            return false;
        }
        if (jobid.endsWith("_UI")) {
            if (!isRetry || !ServiceUtil.isRequestExceedMaxValue(getApplicationContext(), jobName)) {
                return false;
            }
            Logger.warn(TAG, "job " + jobName + " id " + jobid + " reaches request limit, will be discarded");
            return true;
        } else if (ServiceUtil.isRequestExceedMaxValue(getApplicationContext(), jobName)) {
            Logger.warn(TAG, "job " + jobName + " id " + jobid + " reaches request limit, will be discarded");
            return true;
        } else {
            return false;
        }
    }

    /**
     * A limited job is deleted from the store without running and without any error broadcast.
     */
    private void executeJobWithTrafficLimit(String jobName, String jobid, boolean isRetry, Object... argumentsArray) {
        if (isNeedToLimitRequestTraffic(jobName, jobid, isRetry)) {
            this.jobStore.deleteJob(jobid);
        } else {
            executeJob(jobName, argumentsArray);
        }
    }

    /**
     * Reads the job id from the last argument and a Boolean retry flag from the first; a cast or
     * index failure lands in the catch, which deletes the job if an id was read. A job no longer
     * in the store is skipped, so a job deleted meanwhile does not run.
     */
    private void executeJob(String jobName, Object... argumentsArray) {
        String jobid = null;
        try {
            jobid = (String) argumentsArray[argumentsArray.length - 1];
            boolean isRetry = ((Boolean) argumentsArray[0]).booleanValue();
            Logger.info(TAG, "will execute job " + jobid + " isRetry " + isRetry);
            if (this.jobStore.hasJob(jobid)) {
                NetworkBaseJob job = JobFactory.createJobContext(jobName, argumentsArray);
                if (job == null) {
                    Logger.error(TAG, "Wrong createJob Context!");
                    this.jobStore.deleteJob(jobid);
                    return;
                }
                this.jobStore.updateMemoryJob(jobid, job);
                if (this.netCheck.isAvailable(getApplicationContext())) {
                    this.jobStore.updateMemoryJobStatus(jobid, "status_run");
                    job.setServiceDelegate(this);
                    // Every job except C2DM registration takes the shared wake lock before it is
                    // queued.
                    if (!jobName.equals("com.pelsavio.tmmssuite.start.C2DMRegistrationJob")) {
                        Logger.info(TAG, "get lock for normal job");
                        createWakeLock(this);
                        acquireWakeLock();
                    }
                    sExecutor.execute(job);
                } else {
                    Logger.warn(TAG, "Network is unavailable when executing job " + jobid);
                    // Offline handling follows the stored first argument, not the caller's flag:
                    // retries are parked as waitnetwork for the recovery action, while first
                    // attempts are deleted and, if they name an error action, get error 1001.
                    if (isRetry) {
                        Logger.info(TAG, "Will execute job after network available for " + jobid);
                        this.jobStore.updateMemoryJobStatus(jobid, "status_waitnetwork");
                        return;
                    }
                    Logger.warn(TAG, "No retry for job " + jobid + "will delete it");
                    this.jobStore.deleteJob(jobid);
                    String errorActionString = job.onErrorIntentAction;
                    Logger.info(TAG, "job's errorActionString is " + errorActionString);
                    if (errorActionString != null) {
                        sendErrorBroadCast(1001, errorActionString, getApplicationContext());
                    }
                }
            } else {
                Logger.warn(TAG, "Execute no exist job " + jobid);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Invalid job: " + jobid);
            e.printStackTrace();
            if (!TextUtils.isEmpty(jobid)) {
                Logger.verbose(TAG, "Delete invalid job: " + jobid);
                this.jobStore.deleteJob(jobid);
            }
        }
    }

    /**
     * Reads the transaction id from the extra transactionid, falling back to TransactionID. It is
     * acted on only after NetworkJobManager reports a login. A value that parses as a JSON object
     * starts no job; any other string starts a ConfirmCommandRequest push job with retry on. The
     * backoff is reset in both cases.
     */
    private void handleMessage(Context context, Intent intent) {
        Logger.info(TAG, "Receive GCM message!");
        String messageString = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            messageString = extras.getString("transactionid");
            Logger.info(TAG, "Receiving transaction ID from GCM " + messageString);
            if (messageString == null) {
                Logger.warn(TAG, "Maybe message from C2DM");
                messageString = extras.getString("TransactionID");
            }
        }
        if (messageString == null) {
            Logger.error(TAG, "Empty push notification message!");
        } else if (NetworkJobManager.getInstance(this).isLogin4Eariler()) {
            try {
                new JSONObject(messageString);
            } catch (JSONException e) {
                storeAndExcuteJob("com.pelsavio.tmmssuite.start.ConfirmCommandRequest", new Object[]{Boolean.valueOf(true), messageString, NetworkJobManager.genJobID(NetworkJobManager.JobTrigType.PUSH)});
            }
            NetworkJobManager.resetBackoffMs();
        } else {
            Logger.error(TAG, "Still not login yet when receiving C2DM!");
        }
    }

    /**
     * Runs once per instance. Order matters: the dispatch thread and handler must exist before
     * onStart posts to them, isOnline is sampled before the connectivity receiver is registered,
     * and am is set before retore2MemoryJob receives it.
     */
    private void initService() {
        synchronized (this.isInit) {
            if (this.isInit.booleanValue()) {
                return;
            }
            this.isInit = Boolean.valueOf(true);
            ServiceConfig.initString(getApplicationContext());
            mContext = new SoftReference(this);
            Context context = getApplicationContext();
            try {
                // Class.forName also initializes the class when it is on the classpath.
                Class.forName("com.pelsavio.tmmssuite.consumer.service.InfoSyncHandler");
            } catch (ClassNotFoundException exception) {
                // the class is optional; its absence is ignored
            }
            HandlerThread thread = new HandlerThread("NetworkService job dispatch Thread");
            thread.start();
            this.mServiceLooper = thread.getLooper();
            this.mServiceHandler = new JobDispatchHandler(this.mServiceLooper);
            isOnline = this.netCheck.isAvailable(context);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(this.netCheck, intentFilter);
            this.am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            this.prefHelper = PreferenceHelper.getInstance(context);
            this.jobStore = JobStore.getInstance(context);
            this.jobStore.retore2MemoryJob(this.am, context);
        }
    }

    /**
     * Unregisters the receiver once and nulls it, so a second stop skips that step. It then closes
     * the store and quits the dispatch looper, which drops any intents still queued on it.
     */
    private void stop() {
        if (this.netCheck != null) {
            unregisterReceiver(this.netCheck);
            this.netCheck = null;
        }
        this.jobStore.close();
        this.mServiceLooper.quit();
    }

    /**
     * Runs on the dispatch thread, one intent at a time, and the finally releases the wake lock on
     * every path, including null or unknown intents. Actions are matched in order, so the specific
     * com.pelsavio actions must stay ahead of the contains-check that treats any other
     * com.pelsavio action as a job name.
     */
    private void onHandleIntent(Intent intent) {
        try {
            if (intent != null) {
                Context context = getApplicationContext();
                String action = intent.getAction();
                Logger.info(TAG, "Handling intent for action " + action);
                if (action == null) {
                    return;
                } else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
                    handleRegistration(context, intent);
                    return;
                } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
                    handleMessage(context, intent);
                    return;
                } else if ("com.pelsavio.job.retry".equals(action)) {
                    // Holds the store's monitor while it reruns every waitretry job.
                    synchronized (this.jobStore) {
                        for (JobStore.JobContext jobContext : this.jobStore.getAllMemoryJobForStatus("status_waitretry")) {
                            executeJobWithTrafficLimit(jobContext.jobType, (String) jobContext.arguments.arguments[jobContext.arguments.arguments.length - 1], true, jobContext.arguments.arguments);
                        }
                        return;
                    }
                } else if ("com.pelsavio.job.recovery.network".equals(action)) {
                    synchronized (this.jobStore) {
                        // Reruns jobs waiting for network plus those waiting for retry. The true
                        // flag only affects the traffic limit; whether a job that is still offline
                        // is parked or dropped follows its stored first argument.
                        List<JobStore.JobContext> networkWaitJob = this.jobStore.getAllMemoryJobForStatus("status_waitnetwork");
                        networkWaitJob.addAll(this.jobStore.getAllMemoryJobForStatus("status_waitretry"));
                        for (JobStore.JobContext jobContext : networkWaitJob) {
                            executeJobWithTrafficLimit(jobContext.jobType, (String) jobContext.arguments.arguments[jobContext.arguments.arguments.length - 1], true, jobContext.arguments.arguments);
                        }
                        return;
                    }
                } else if ("com.pelsavio.job.mup.cookie.ready".equals(action)) {
                    // Reruns waitcookie jobs as first attempts for the traffic limit, without
                    // holding the store's monitor.
                    for (JobStore.JobContext jobContext : this.jobStore.getAllMemoryJobForStatus("status_waitcookie")) {
                        executeJobWithTrafficLimit(jobContext.jobType, (String) jobContext.arguments.arguments[jobContext.arguments.arguments.length - 1], false, jobContext.arguments.arguments);
                    }
                    return;
                } else if ("com.pelsavio.tmms.syncInfo".equals(action)) {
                    // Passes the sync_info payload to infoSyncHelper when one has been set;
                    // otherwise the intent is dropped.
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        Serializable dataSetSer = extras.getSerializable("sync_info");
                        if (infoSyncHelper != null) {
                            infoSyncHelper.handleInfoSync(dataSetSer, getApplicationContext());
                            return;
                        }
                        return;
                    }
                    return;
                } else if (action.indexOf("com.pelsavio") >= 0) {
                    // The action is the job name and the job_run extra holds its arguments; an
                    // intent with no extras is dropped.
                    Bundle iExtras = intent.getExtras();
                    if (iExtras != null) {
                        NetworkJobManager.JobArguments jobArgs = (NetworkJobManager.JobArguments) iExtras.getSerializable("job_run");
                        executeJobWithTrafficLimit(action, (String) jobArgs.arguments[jobArgs.arguments.length - 1], false, jobArgs.arguments);
                        return;
                    }
                    return;
                } else if ("job_clear".equals(action)) {
                    // Empties the shared queue and swaps in a fresh executor on the same queue
                    // before shutting down the old one, so later jobs have a pool. It then aborts
                    // running HTTP requests, waits up to 5 seconds, and clears all preferences
                    // even if the wait is interrupted.
                    sWorkQueue.clear();
                    ThreadPoolExecutor oldExecutor = sExecutor;
                    sExecutor = new ThreadPoolExecutor(1, 10, 10, TimeUnit.SECONDS, sWorkQueue, sThreadFactory);
                    HttpJobExcuter.abortRunningRequsts();
                    oldExecutor.shutdownNow();
                    try {
                        oldExecutor.awaitTermination(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        this.prefHelper.clearAll();
                    }
                    return;
                } else {
                    Logger.error(TAG, "undefined Intent!!");
                    return;
                }
            } else {
                Logger.warn(TAG, "Network service receive null intent when restart!");
            }
        } finally {
            if (mWakeLock == null) {
                Logger.info(TAG, "mWakeLock is null");
            } else {
                releaseWakeLock();
            }
        }
    }

    /**
     * Stores the job as status_initial and runs it as a first attempt for the traffic limit. For
     * names in SINGLE_JOB_SET, jobStore.filterJobs first acts on stored jobs of that name. The
     * last element must be the job id String and the first a Boolean, since executeJob reads both.
     */
    public void storeAndExcuteJob(String jobNameString, Object[] argumentsArray) {
        NetworkJobManager.JobArguments arguments = new NetworkJobManager.JobArguments();
        arguments.arguments = argumentsArray;
        String jobid = (String) arguments.arguments[argumentsArray.length - 1];
        Logger.info(TAG, "Will excute " + jobid + " for " + jobNameString);
        this.jobStore.sureOpen(getApplicationContext());
        if (ServiceConfig.SINGLE_JOB_SET.contains(jobNameString)) {
            this.jobStore.filterJobs(jobNameString);
        }
        this.jobStore.storeJob(jobid, jobNameString, "status_initial", arguments);
        executeJobWithTrafficLimit(jobNameString, jobid, false, argumentsArray);
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        Logger.info(TAG, "Network Service onCreate");
        initService();
    }

    /**
     * Sends an explicit system broadcast to NetworkCommunicationReceiver with the package category
     * and, when given, the job_run arguments; LocalBroadcastManager is not used here.
     */
    public void sendBroadCast2Service(String actionString, NetworkJobManager.JobArguments jobArgs) {
        Logger.info(TAG, "sendBroadCast2Service " + actionString);
        Intent intent = new Intent(actionString);
        intent.setClass(this, NetworkCommunicationReceiver.class);
        intent.addCategory(getPackageName());
        if (jobArgs != null) {
            intent.putExtra("job_run", jobArgs);
        }
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Posts the intent to the dispatch thread; mServiceHandler must already exist, which
     * initService ensures.
     */
    public void onStart(Intent intent, int startId) {
        Logger.info(TAG, "onStart");
        Message msg = this.mServiceHandler.obtainMessage();
        msg.obj = intent;
        this.mServiceHandler.sendMessage(msg);
    }

    /**
     * Returns START_STICKY (1), so the system may restart a killed service with a null intent,
     * which onHandleIntent logs and ignores.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(TAG, "onStartCommand");
        initService();
        onStart(intent, startId);
        return 1;
    }

    /**
     * Tears down the receiver, store and dispatch looper through stop.
     */
    public void onDestroy() {
        stop();
    }

    /**
     * Delivers each posted intent to onHandleIntent on the looper that initService takes from its
     * HandlerThread.
     */
    private final class JobDispatchHandler extends Handler {
        public JobDispatchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            NetworkCommunicationService.this.onHandleIntent((Intent) message.obj);
        }
    }
}
