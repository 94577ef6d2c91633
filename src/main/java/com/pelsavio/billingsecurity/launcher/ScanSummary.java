/*
 * Polls every 250 ms on a shared executor for the package in the foreground and tells registered
 * listeners when it changes. Each poll picks a detection path by API level and permissions: the
 * running task list, the running processes, or usage stats with saved per-package launch counts.
 * Registering the first listener starts polling, subscribes to the shared screen monitor and
 * registers a screen-on/shutdown receiver; removing the last undoes these. Screen-off pauses
 * polling and screen-on resumes it. After screen-on, a main-thread handler waits for the keyguard
 * to clear and then replays the last package to the single callback. lastPackage and
 * reportedPackage are read and written under the listeners lock.
 */
package com.pelsavio.billingsecurity.launcher;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.pelsavio.tmmssuite.consumer.parentalControls.AppLockMonitor;
import com.pelsavio.tmmssuite.consumer.parentalControls.AppMonitorAccessibility;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.UsageStatsHelper;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class ScanSummary implements ScreenStateMonitor.ScreenStateListener, Runnable {
    /**
     * Keeps the scheduled poll handle; null means no poll is scheduled, which schedulePolling and
     * cancelPolling rely on.
     */
    private final ActivityManager activityManager;
    private final ScheduledExecutorService executor;
    private final ScreenStateMonitor screenMonitor;
    private Future<?> pollingTask;
    /**
     * Registered listeners; the list also serves as the lock for the package-change state.
     */
    private List<AppChangeListener> listeners = null;
    /**
     * Last distinct package seen, used to skip repeated reports of the same app.
     */
    private String lastPackage = null;
    /**
     * Package returned by getReportedPackage; equals lastPackage except when this suite's own
     * package comes forward, in which case the app shown before it is kept.
     */
    private String reportedPackage = null;
    /**
     * Set by a screen-on broadcast and cleared by dispatchPendingCallback, so the unlock replay
     * runs once per screen-on.
     */
    private volatile boolean screenOn = false;
    /**
     * Single listener used only for the unlock replay, apart from the listeners list.
     */
    private AppChangeListener callback = null;
    private Context context;
    private UnlockCheckHandler unlockHandler;
    /**
     * Assigned at the start of every poll before the usage-stats path reads it.
     */
    private PowerManager powerManager = null;

    /**
     * Maps package name to the last launch count seen; an empty store triggers a fresh seeding
     * from usage history.
     */
    private SharedPreferences prefs = null;

    /**
     * Screen-on only raises the replay flag; shutdown stops polling and clears the saved counts,
     * so the next start reseeds them.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            if(context==null||intent==null||intent.getAction()==null) {
                return;
            }
            if(Intent.ACTION_SCREEN_ON.equals(intent.getAction())){
                synchronized (ScanSummary.this) {
                    screenOn = true;
                }
            } else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                if (prefs != null) {
                    stopMonitoring();
                    prefs.edit().clear().commit();
                }
            }
        }
    };

    public ScanSummary(Context context, ScheduledExecutorService executor) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.executor = executor;
        // The screen monitor is a process-wide singleton, so this instance shares it with any
        // other subscriber.
        this.screenMonitor = ScreenStateMonitor.getInstance(context);
        this.context = context;
        listeners = new ArrayList<AppChangeListener>();
        prefs = context.getSharedPreferences("SHAREDPREFS_LAUNCH_COUNT", Context.MODE_PRIVATE);
    }


    /**
     * Locks on this, like onScreenStateChanged, so scheduling and cancelling from screen events
     * and listener changes do not race.
     */
    private synchronized void startMonitoring() {
        schedulePolling();
        screenMonitor.addListener(this);
    }

    /**
     * Does nothing when no accessibility monitor instance is active.
     */
    private synchronized void enableParentalControls() {
        AppMonitorAccessibility mAM= AppMonitorAccessibility.getActiveInstance();
        if(mAM!=null) {
            mAM.setMonitoring(true);
        }
    }

    private synchronized void disableParentalControls() {
        AppMonitorAccessibility mAM= AppMonitorAccessibility.getActiveInstance();
        if(mAM!=null) {
            mAM.setMonitoring(false);
        }
    }

    private synchronized void stopMonitoring() {
        screenMonitor.removeListener(this);
        cancelPolling();
    }

    private void schedulePolling() {
        if (pollingTask == null) {
            // Fixed delay means each poll starts 250 ms after the previous one ends, so slow polls
            // never overlap.
            pollingTask = executor.scheduleWithFixedDelay(this, 250, 250, TimeUnit.MILLISECONDS);
        }
    }

    private void cancelPolling() {
        if (pollingTask != null) {
            // Passing true interrupts a poll that is already running.
            pollingTask.cancel(true);
        }
        // Cleared in every case so the next schedulePolling creates a new task.
        pollingTask = null;
    }

    /**
     * Examines only the first process of foreground importance and refines its name step by step,
     * later steps overriding earlier ones: first the process name, then the first listed package
     * with activities from ViewUtil.queryActivities, then the sole package when exactly one is
     * listed, then the text before a colon, then the package of the importance reason component.
     * For example, "com.example.app:remote" with two listed packages ends as "com.example.app".
     * Returns null when no such process exists or the query runs out of memory.
     */
    private String getForegroundPackageFromProcesses() {
        String foregroundApp = null;
        List<ActivityManager.RunningAppProcessInfo> pis;
        try {
            pis = activityManager.getRunningAppProcesses();
            if (pis == null) {
                return foregroundApp;
            }
        } catch (OutOfMemoryError e) {
            return foregroundApp;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : pis) {
            if (processInfo == null) {
                continue;
            }
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                foregroundApp = processInfo.processName;

                if (processInfo.pkgList != null && processInfo.pkgList.length != 0) {
                    for (String pkg : processInfo.pkgList) {
                        List<ResolveInfo> ril = ViewUtil.queryActivities(context, pkg);
                        if (ril == null || ril.size() == 0) {
                            continue;
                        }
                        foregroundApp = pkg;
                        break;
                    }
                }
                if (processInfo.pkgList != null && processInfo.pkgList.length == 1) {
                    foregroundApp = processInfo.pkgList[0];
                    break;
                }

                if (processInfo.processName.contains(":")) {
                    String[] names = processInfo.processName.split(":");
                    foregroundApp = names[0].trim();
                    Logger.log("ProcessName: " + processInfo.processName +
                            ", get packageName by colon: " + foregroundApp);
                    break;
                }

                if (processInfo.importanceReasonComponent != null) {
                    foregroundApp = processInfo.importanceReasonComponent.getPackageName();
                    Logger.log("ProcessName: " + processInfo.processName +
                            ", get packageName by component: " + foregroundApp);
                    break;
                }
                // only the first foreground process is examined
                break;
            }
        }
        return foregroundApp;
    }

    /**
     * Returns null unless usage access is granted. The most recently used entry is found by keying
     * a TreeMap on last-use time; entries with equal times overwrite, so the later one in the list
     * wins. The package is reported only when its launch count, read reflectively, differs from
     * the saved count. Example: saved 5 and now 6 reports the package and saves 6 when the screen
     * is interactive, and the next poll then sees 6 equal to 6 and returns null. While not
     * interactive nothing is saved, so the package keeps being reported.
     */
    private String getForegroundPackageFromUsageStats() {
        String foregroundApp = null;
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    app.uid, app.packageName);
            if (mode != AppOpsManager.MODE_ALLOWED) {
                return foregroundApp;
            }

            if (prefs.getAll().size() == 0) {
                // seed the saved launch counts from the last three months
                recordLaunchCounts();
            }

            List<UsageStats> stats = UsageStatsHelper.queryRecentUsageStats(context);
            if (stats == null) {
                return foregroundApp;
            }

            SortedMap<Long, UsageStats> runningTasks = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : stats) {
                runningTasks.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (runningTasks.isEmpty()) {
                return foregroundApp;
            }
            UsageStats usage = runningTasks.get(runningTasks.lastKey());
            foregroundApp = usage.getPackageName();

            // Report the most recently used package only when its launch count
            // differs from the saved one; the saved count is updated only while
            // the device is interactive.
            Field mLaunchCount = usage.getClass().getDeclaredField("mLaunchCount");
            int launchCount = mLaunchCount.getInt(usage);
            if (launchCount != prefs.getInt(foregroundApp, 0)) {
                if (powerManager.isInteractive()) {
                    prefs.edit().putInt(foregroundApp, launchCount).commit();
                }
            } else {
                foregroundApp = null;
            }
        } catch (Exception e) {
            // If an exception is thrown after the package name is taken, foregroundApp already
            // holds it, so that package is returned.
            e.printStackTrace();
        }
        return foregroundApp;
    }

    /**
     * Consumes the screen-on flag even when no callback or last package exists, so a later unlock
     * does not replay a stale screen-on.
     */
    private void dispatchPendingCallback() {
        synchronized (ScanSummary.this) {
            if(screenOn) {
                screenOn = false;
                if(callback!=null && lastPackage!=null){
                    callback.onPackageChanged(lastPackage, null);
                }
            }
        }
    }

    /**
     * Writes one launch count per usage entry over the last three months; when a package has
     * several entries, the last one written wins. An exception stops the loop and keeps the counts
     * already committed.
     */
    private void recordLaunchCounts() {
        try {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usageStatsManager == null) {
                return;
            }
            Calendar calendar = Calendar.getInstance();
            long endTime = calendar.getTimeInMillis();
            calendar.add(Calendar.MONTH, -3);
            long startTime = calendar.getTimeInMillis();
            List<UsageStats> stats = null;
            stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, startTime, endTime);
            if (stats != null && !stats.isEmpty()) {
                for (UsageStats us : stats) {
                    String pkgName = us.getPackageName();
                    Field mLaunchCount = us.getClass().getDeclaredField("mLaunchCount");
                    int launchCount = mLaunchCount.getInt(us);
                    prefs.edit().putInt(pkgName, launchCount).commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the handler lazily on first use; message 1 starts its keyguard polling loop.
     */
    public void scheduleUnlockCheck() {
        if (unlockHandler == null) {
            unlockHandler = new UnlockCheckHandler(context, this);
        }
        unlockHandler.sendEmptyMessage(1);
    }

    // for unlock use
    private static class UnlockCheckHandler extends Handler {
        /**
         * References are weak so pending delayed messages do not keep the monitor or context
         * alive.
         */
        private WeakReference<Context> contextRef;
        private WeakReference<ScanSummary> monitorRef;
        private KeyguardManager keyguardManager;

        private UnlockCheckHandler(Context context, ScanSummary monitor) {
            super(Looper.getMainLooper());
            if (contextRef == null) {
                contextRef = new WeakReference<Context>(context);
                monitorRef = new WeakReference<ScanSummary>(monitor);
                if (contextRef.get() != null) {
                    keyguardManager = (KeyguardManager) contextRef.get().getSystemService(Context.KEYGUARD_SERVICE);
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // While the keyguard still restricts input, checks again every 100 ms; once it clears,
            // pending checks are dropped and the replay runs once.
            if(keyguardManager.inKeyguardRestrictedInputMode()) {
                sendEmptyMessageDelayed(1, 100);
            } else if (monitorRef != null && monitorRef.get() != null) {
                removeCallbacksAndMessages(null);
                monitorRef.get().dispatchPendingCallback();
            }
        }
    }

    /**
     * The unlock check is started on every call, duplicates included. An AppLockMonitor listener
     * also turns on accessibility monitoring. A size of one after adding marks the first listener,
     * which starts polling and registers the receiver.
     */
    public void addListener(AppChangeListener listener) {
        scheduleUnlockCheck();
        if (listener instanceof AppLockMonitor) {
            enableParentalControls();
        }
        synchronized (listeners) {
            if (listeners.contains(listener))
                return;
            listeners.add(listener);
        }
        if (listeners.size() == 1) {
            startMonitoring();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SHUTDOWN);
            context.registerReceiver(screenReceiver,intentFilter);
        }
    }

    /**
     * Applies to a pushed package the same reporting rule the poll uses; a null package is
     * ignored.
     */
    public void onForegroundChanged(String packageName){
        if(packageName!=null) {
            AppLockMonitor mAppLockMonitor = AppLockMonitor.getInstance();
            Map<String, Object> appstats =  mAppLockMonitor.getAppStates();
            int lockState = 0;
            if (appstats!=null) {
                Map<?, ?> sApp = (Map<?, ?>) appstats.get(packageName);
                if (sApp!=null) {
                    // The lock state comes from the "app_lock_state" entry of the per-package map
                    // and stays 0 when the package has no entry.
                    lockState = (Integer) sApp.get("app_lock_state");
                    Logger.logWithTag("AppLockMonitor", "lockState:" + lockState);
                }
            }

            synchronized (listeners) {
                // Reports when nothing was seen yet, when the package changed, or when the same
                // package has lock state 1 and locking is not supported.
                if (lastPackage==null || (!lastPackage.equals(packageName)
                        || ((lastPackage.equals(packageName)) && (lockState == 1) && !mAppLockMonitor.isLockSupported()))) {
                    reportedPackage = packageName;
                    if (packageName.equals("com.pelsavio.tmmspersonal.apac")) {
                        reportedPackage = lastPackage;
                    }
                    if (lastPackage == null || !lastPackage.equals(packageName)) {
                        lastPackage = packageName;
                    }
                    for (AppChangeListener listener : listeners) {
                        listener.onPackageChanged(packageName, null);
                    }
                }
            }
        }
    }

    @Override
    public synchronized void onScreenStateChanged( boolean screenOn) {
        if (screenOn)
            schedulePolling();
        else
            cancelPolling();
    }

    /** Forgets the last and the reported package, so the next foreground app is reported afresh. */
    public synchronized void reset() {
        lastPackage = null;
        reportedPackage = null;
    }

    /**
     * Returns null whenever no listener is registered, even if a package was recorded earlier.
     */
    public String getReportedPackage() {
        if(listeners.size()>0){
            return reportedPackage; //return the last known forground package;
        }else{
            return null; // return null for all other sitiuations
        }
    }


    public void setCallback(AppChangeListener callback) {
        this.callback = callback;
    }

    /**
     * Removing an AppLockMonitor also stops the unlock checks and turns off accessibility
     * monitoring, whether or not other listeners remain.
     */
    public void removeListener(AppChangeListener listener){
        // Monitoring stops only when a registered listener is removed and none remain.
        boolean removed;
        synchronized (listeners) {
            removed = listeners.remove(listener);
        }
        if (removed && listeners.isEmpty()) {
            // last on listener has been removed, stop all monitoring
            stopMonitoring();
            context.unregisterReceiver(screenReceiver);
        }
        if (listener instanceof AppLockMonitor) {
            if (unlockHandler != null) {
                unlockHandler.removeCallbacksAndMessages(null);
            }
            disableParentalControls();
        }
    }

    /**
     * Every exception is caught here because a scheduled executor drops all later runs of a task
     * once one run throws.
     */
    @Override
    public void run() {
        try {
            String foregroundApp = null;
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            // KitKat and below read the top activity of the first running task; later versions use
            // the running processes when ViewUtil allows it and usage stats otherwise.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                ActivityManager.RunningTaskInfo info = activityManager.getRunningTasks(1).get(0);
                foregroundApp = info.topActivity.getPackageName();
            } else {
                if (ViewUtil.canUseRunningProcesses(context)) {
                    foregroundApp = getForegroundPackageFromProcesses();
                } else {
                    foregroundApp = getForegroundPackageFromUsageStats();
                }
            }

            if (foregroundApp != null) {
                AppLockMonitor mAppLockMonitor = AppLockMonitor.getInstance();
                Map<String, Object> appstats =  mAppLockMonitor.getAppStates();
                int lockState = 0;
                if (appstats!=null) {
                    Map<?, ?> sApp = (Map<?, ?>) appstats.get(foregroundApp);
                    if (sApp != null) {
                        lockState = (Integer) sApp.get("app_lock_state");
                        Logger.logWithTag("AppLockMonitor", "lockState:" + lockState);
                    }
                }
                // A locked package that is already in the foreground is reported again
                // when locking is not supported.
                synchronized (listeners) {
                    if (lastPackage == null || (!lastPackage.equals(foregroundApp)
                            || ((lastPackage.equals(foregroundApp)) && (lockState == 1) && !mAppLockMonitor.isLockSupported()))) {
                        reportedPackage = foregroundApp;
                        // When this suite's own package comes forward, reportedPackage keeps the
                        // previous package, while listeners are still told the new one.
                        if (foregroundApp.equals("com.pelsavio.tmmspersonal.apac")) {
                            reportedPackage = lastPackage;
                        }
                        if (lastPackage == null || !lastPackage.equals(foregroundApp)) {
                            lastPackage = foregroundApp;
                        }
                        for (AppChangeListener listener : listeners) {
                            listener.onPackageChanged(foregroundApp, null);
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In every call shown here the activity argument is null.
     */
    public interface AppChangeListener{
        void onPackageChanged(String packageName, String activity);
    }
}
