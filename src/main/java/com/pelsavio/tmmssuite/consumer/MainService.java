/*
 * Runs a sticky background service that starts the app's protection features and keeps their
 * system listeners alive. Startup enters through onCreate or onStartCommand, which both call
 * initMainService. That method may promote the service to the foreground, then calls initService
 * only once application startup is done or has timed out. initService registers the screen,
 * network, package and accessibility receivers and runs doAppInit, which splits its setup between
 * a worker thread and the main thread. A phone service-state listener and an airplane-mode
 * receiver both post one delayed SIM check on mainHandler. onDestroy unregisters the receivers and
 * listeners and detaches the shared components.
 */
package com.pelsavio.tmmssuite.consumer;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.pelsavio.appmanager.LastUsedTracker;
import com.pelsavio.appreport.service.ReportNotificationService;
import com.pelsavio.billingsecurity.launcher.ScanSummary;
import com.pelsavio.billingsecurity.launcher.AppUtils;
import com.pelsavio.billingsecurity.launcher.BillingAppHelper;
import com.pelsavio.billingsecurity.launcher.PayGuardDataLayer;
import com.pelsavio.billingsecurity.payguard.PayGuardAlertManager;
import com.pelsavio.optimizer.alert.LowBatteryNotifier;
import com.pelsavio.optimizer.preferences.PreferenceManager2;
import com.pelsavio.socialprivacyscanner.update.UpdateSocialAgent;
import com.pelsavio.socialprivacyscanner.util.SharedPreferenceControl;
import com.pelsavio.tmmssuite.antimalware.MarsScanHelper;
import com.pelsavio.tmmssuite.antimalware.scan.RealTimeScanReceiver;
import com.pelsavio.tmmssuite.antimalware.update.NetworkChangeReceiver;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternAgent;
import com.pelsavio.tmmssuite.broadcast.BroadcastRegistry;
import com.pelsavio.tmmssuite.consumer.antitheft.location.AntitheftHelper;
import com.pelsavio.tmmssuite.consumer.antitheft.location.GpsLocationHelper;
import com.pelsavio.tmmssuite.consumer.antitheft.receiver.BatteryChangedReceiver;
import com.pelsavio.tmmssuite.consumer.antitheft.simlock.SimLockEvents;
import com.pelsavio.tmmssuite.consumer.antitheft.snoopCamera.camera.CameraActivity;
import com.pelsavio.tmmssuite.consumer.createaccount.ui.AccountHelper;
import com.pelsavio.tmmssuite.consumer.license.billing.BillingAgent;
import com.pelsavio.tmmssuite.consumer.parentalControls.AppLockMonitor;
import com.pelsavio.tmmssuite.consumer.parentalControls.SelfLockChecker;
import com.pelsavio.tmmssuite.consumer.service.TmmsBootReceiver;
import com.pelsavio.tmmssuite.consumer.util.PermissionNotifier;
import com.pelsavio.tmmssuite.consumer.vpn.VpnUtil;
import com.pelsavio.tmmssuite.consumer.wtp.common.A11yStatusReceiver;
import com.pelsavio.tmmssuite.consumer.wtp.contentshield.ContentShieldUtil;
import com.pelsavio.tmmssuite.consumer.wtp.startup.WtpStartup;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.WifiSecurityState;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.ui.WtpWifiAlertActivity;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.ext.wtp.AlertPackageRegistry;
import com.pelsavio.tmmssuite.ext.wtp.action.WebCrawler;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.service.pmac.PmacSurvey;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.util.PhoneUtil;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ProtectionNotification;
import com.pelsavio.tmmssuite.util.SubscriberInfo;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.cache.UrlPendingRegistry;
import com.pelsavio.tmmssuite.wtp.browseroper.WTPService;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class MainService extends Service {

    /**
     * Set to true by simWatchTask when it finds the SIM absent or ready, just before the SIM
     * listeners are registered. Nothing in this class sets it back to false.
     */
    public static boolean simWatchTriggered = false;
    /**
     * Assigned at the end of onCreate and cleared at the start of onDestroy, so getInstance
     * returns null outside that span.
     */
    private static MainService instance = null;
    /**
     * Last service state seen by phoneStateListener. It starts at -1 so the first callback always
     * counts as a change and schedules a SIM check. Being static, it survives a re-created service
     * within the same process.
     */
    private static int lastServiceState = -1;
    /**
     * Time of the last SIM check that passed the interval gate. Starting at 0 lets the first check
     * through.
     */
    private static long lastSimWatchTime = 0L;
    /**
     * Created once in initService before doAppInit runs, then handed to PayGuard attach and to
     * LastUsedTracker in initAppManager.
     */
    private static ScanSummary billingAgentHolder;
    private static ScheduledExecutorService scheduledExecutor;
    /**
     * Assigned in initService; until then setPayGuardEnabled does nothing.
     */
    private static PayGuardAlertManager billingManager;
    /**
     * Built with the no-argument Handler during construction, so it posts to the thread that
     * created the service. It debounces simWatchTask, and both posting sites synchronize on it
     * while they remove and re-post.
     */
    private final android.os.Handler mainHandler = new android.os.Handler();
    /**
     * Delayed SIM check. Its gates run in order: phone hardware, the lost-device-protection
     * feature, airplane mode, the 10-second interval, and finally the SIM state.
     */
    private final Runnable simWatchTask = new Runnable() {
        @Override
        public void run() {
            boolean ldpEnabled = FeatureGate.isFeatureEnabled(MainService.this, FeatureGate.FeatureType.LOST_DEVICE_PROTECTION);

            boolean isPhoneCapable = PhoneUtil.hasPhoneHardware(MainService.this);
            Logger.info("ldp feature enable:" + ldpEnabled);
            Logger.info("is telephone:" + isPhoneCapable);

            if (!isPhoneCapable) {
                return;
            }

            // With lost device protection off, only the current subscriber id is stored (with the
            // false flag) and no SIM listeners are registered.
            if (!ldpEnabled) {
                AppPrefs.init(MainService.this);
                String subscriberId = SubscriberInfo.getSubscriberId(MainService.this);
                SubscriberInfo.saveSubscriberId(MainService.this, false, subscriberId);
                return;
            }

            // The check stops while airplane mode is on. airplaneModeReceiver posts it again once
            // airplane mode is switched off.
            if (TmmsBootReceiver.isAirplaneModeOn(MainService.this)) {
                Logger.info("airplane mode on, do not go to sim watch");
                return;
            }

            long now = System.currentTimeMillis();
            if (!isIntervalElapsed(now)) {
                Logger.info("interval to short, return");
                return;
            }

            // The timestamp is taken only after the interval gate passes, and it is stored even if
            // the SIM state check below returns early.
            lastSimWatchTime = now;

            TelephonyManager telManager = (TelephonyManager) MainService.this.getSystemService(Context.TELEPHONY_SERVICE);
            final int simState = telManager.getSimState();
            Logger.info("Sim watch triggered. Sim state:" + simState);

            // only react when the SIM was removed or a SIM became ready
            if (simState != TelephonyManager.SIM_STATE_ABSENT && simState != TelephonyManager.SIM_STATE_READY) {
                return;
            }

            simWatchTriggered = true;
            SimLockEvents.registerSimListeners();
        }

        // Returns true when more than 10000 ms have passed, or when the difference is negative
        // because the clock moved back. Example with a last check at 50000: now 58000 gives 8000
        // and blocks the check; now 61000 gives 11000 and passes; now 40000 gives -10000 and
        // passes.
        private boolean isIntervalElapsed(long now) {
            long interval = now - lastSimWatchTime;
            if (interval > 10000L) {
                return true;
            }
            return interval < 0L;
        }
    };
    /**
     * ServiceHandler created in initService and null before that. screenReceiver and
     * scheduleScreenCheck post through it, and both are only reachable after initService has set
     * it.
     */
    private ServiceHandler handler;
    /**
     * Filled asynchronously by the BroadcastRegistry callback. onDestroy unregisters the list only
     * if it has arrived.
     */
    private List<BroadcastReceiver> registeredReceivers;

    /**
     * Logs the milliseconds since start and returns the end time, so chained calls like jobStart =
     * logCost(..., jobStart) measure each phase from the end of the previous one.
     */
    private long logCost(String phase, long start) {
        long end = System.currentTimeMillis();
        Logger.debug(String.format("%s cost %d ms", phase, (end - start)));
        return end;
    }

    public static MainService getInstance() {
        return instance;
    }

    /**
     * Because && binds tighter than ||, the foreground start is used when (Oreo or later,
     * ShowTball set, license invalid and not first launch) or when isForegroundRequired is true.
     * The same condition is repeated in initMainService, so a foreground start is followed by
     * startForegroundNotification. The platform throws IllegalStateException when a start isn't
     * allowed; that is logged and the start is dropped.
     */
    @TargetApi(26)
    public static void startMainService(Context context) {
        try {
            if (ViewUtil.isAndroidOreoOrLater() && AppPrefs.getShowTball() &&
                    !LicenseFacade.isLicenseValid(context) && !AppPrefs.getFirstLaunch() || ViewUtil.isForegroundRequired()) {
                Intent serviceIntent = new Intent(context, MainService.class);
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(new Intent(context, MainService.class));
            }
        } catch (IllegalStateException e) {
            Logger.warn("Not allowed to start service MainService");
        }
    }

    /**
     * Reset screen lock check later (if the screen is still locked)
     *
     * @param delayMillis check delay
     */
    private void scheduleScreenCheck(final Context context, final long delayMillis) {
        final String TAG = "MainService";
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.warn(TAG, "ScreenLocked  : " + ViewUtil.isScreenLocked(context));
                Logger.error(TAG, "ScreenUnlocked: " + ViewUtil.isScreenUnlocked(context));
                // Screen-off posts this check with a 20 ms delay. If the screen is still locked
                // when it runs, the self-lock lazy check and the app-lock screen views are reset.
                if (ViewUtil.isScreenLocked(context)) {
                    SelfLockChecker.resetLazyCheck();
                    AppLockMonitor.getInstance().resetLockScreenViews();
                }
            }
        }, delayMillis);
    }

    /**
     * Attaching passes the shared ScanSummary and the shared executor to PayGuard; detaching
     * releases them. Both are skipped while billingManager is still null.
     */
    public static void setPayGuardEnabled(Context context, boolean enabled) {
        if (billingManager != null) {
            if (enabled) {
                billingManager.attach(billingAgentHolder, getScheduledExecutor());
            } else {
                billingManager.detach();
            }
        }
    }

    public static ScanSummary getBillingAgent() {
        return billingAgentHolder;
    }

    /**
     * Subscribes phoneStateListener to service-state changes only. It is called from initAntiTheft
     * on the init worker thread and undone in onDestroy with LISTEN_NONE.
     */
    private void registerPhoneStateListener(Context context) {
        TelephonyManager telManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Register listener for LISTEN_SERVICE_STATE
        telManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_SERVICE_STATE);
        Logger.info("PhoneStateListener.LISTEN_SERVICE_STATE registered!");
    }

    private void unregisterPhoneStateListener(Context context) {
        TelephonyManager telManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        Logger.info("PhoneStateListener.LISTEN_SERVICE_STATE unregistered!");
    }

    /**
     * Lazily builds one pool with five core threads and returns the same pool on every later call.
     * The ScanSummary and PayGuard both use it.
     */
    private static ScheduledExecutorService getScheduledExecutor() {
        if (scheduledExecutor == null) {
            scheduledExecutor = Executors.newScheduledThreadPool(5);
        }
        return scheduledExecutor;
    }

    /**
     * Synchronized, with the foregroundStarted flag, so each service instance promotes itself to
     * the foreground once. The old notification with id 30000 is cleared first and then reposted
     * under the same id. The last argument is true on Oreo or later, or when the ShowTball,
     * invalid-license and not-first-launch condition holds.
     */
    @TargetApi(26)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private synchronized void startForegroundNotification() {
        if (foregroundStarted) {
            return;
        }

        clearNotification();

        startForeground(30000,
                ProtectionNotification.buildNotification(this, 0, ViewUtil.isAndroidOreoOrLater() || (AppPrefs.getShowTball() && !LicenseFacade.isLicenseValid(this) && !AppPrefs.getFirstLaunch())));

        foregroundStarted = true;

    }

    private void initService() {
        Logger.warn("MainService", "initService");
        // The BroadcastRegistry receivers are registered only on a supported platform with a
        // registered device, and only once per instance. The result arrives later through the
        // callback.
        if (ViewUtil.isPlatformSupported() && ViewUtil.isDeviceRegistered(this)) {
            if (!receiversRegistered) {
                receiversRegistered = true;
                BroadcastRegistry.Callback callback = new BroadcastRegistry.Callback() {
                    @Override
                    public void onSuccess(List<BroadcastReceiver> receivers) {
                        registeredReceivers = receivers;
                        Logger.debug("MainService", "register receivers success: count = " + receivers.size());
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.debug("MainService", "register receivers error: msg = " + e.getMessage());
                    }
                };
                BroadcastRegistry.register(getApplication(), callback, null);
            }

            AppPrefs.getShowTball();
        }

        // Everything below runs once per service instance, no matter how many start commands
        // arrive.
        if (servicesInitialized) {
            return;
        }
        servicesInitialized = true;

        // The handler must exist before doAppInit, which posts initWtp through it on pre-M
        // devices, and before screenReceiver is registered, since that receiver sends messages
        // through it.
        handler = new MainService.ServiceHandler(this);
        Logger.debug(Logger.AppInfo.AppName);

        // Created before doAppInit because the worker thread's initAppManager attaches this object
        // to LastUsedTracker.
        billingAgentHolder = new ScanSummary(getApplicationContext(), getScheduledExecutor());
        RemoteConfigManager.fetchConfig(MainService.this);

        if (!doAppInit()) {
            Logger.warn("App init failed.");
        }

        // Published as soon as doAppInit returns, while the worker thread it started may still be
        // running its steps.
        AppContextProvider.put(CacheKeys.IS_APP_INITED, true);
        // Sent through LocalBroadcastManager, so only receivers inside this process get the
        // app-initialized signal.
        android.support.v4.content.LocalBroadcastManager.getInstance(MainService.this).
                sendBroadcast(new Intent("tmms.intent.action.APP_INITED"));

        billingManager = PayGuardAlertManager.getInstance(MainService.this);
        if (FeatureGate.isFeatureEnabled(MainService.this, FeatureGate.FeatureType.PAY_GUARD)) {
            setPayGuardEnabled(MainService.this, true);
        }

        // The low-battery schedule starts only when ProviderConfig.isNeitherEnabled() holds.
        if (ProviderConfig.isNeitherEnabled()) {
            LowBatteryNotifier.getInstance(MainService.this).startScheduling();
        }
        WTPService.registerStatusReceiver(MainService.this, a11yStatusReceiver);

        // screenReceiver gets the system screen and user-present events plus the app's own
        // first-launch and take-picture actions.
        IntentFilter filterOff = new IntentFilter();
        filterOff.addAction(Intent.ACTION_SCREEN_OFF);
        filterOff.addAction(Intent.ACTION_SCREEN_ON);
        filterOff.addAction(Intent.ACTION_TIME_CHANGED);
        filterOff.addAction(Intent.ACTION_USER_PRESENT);
        filterOff.addAction("first_launch_notification");
        filterOff.addAction("PASSWORD_FAILURE_TAKE_PICTURE");
        filterOff.addAction("UNLOCK_FAILURE_TAKE_PICTURE");
        filterOff.addAction("UNLOCK_APP_FAILURE_TAKE_PICTURE");
        ViewUtil.registerNotExportedReceiver(this, screenReceiver, filterOff);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkChangeReceiver, filter);

        // Package broadcasts carry a package: data URI, so the filter needs this scheme or it
        // would match no install events.
        IntentFilter packageAdded = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageAdded.addDataScheme("package");
        registerReceiver(realTimeScanReceiver, packageAdded);

        // On first launch the day counters used by screenReceiver start from now. The permission
        // counter is seeded only on M and later, the same API level at which that counter is read.
        if (AppPrefs.getFirstLaunch()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppPrefs.setCurrentDay(System.currentTimeMillis());
            }
            AppPrefs.setCurrentDayIap(System.currentTimeMillis());
        }

        A11yStatusReceiver.notifyContentShieldOff(this);
        // Without Chrome installed, the feature demo is marked as already shown, so neither the
        // upgrade path below nor the fifth-day path in screenReceiver will show it.
        if (!ViewUtil.isAppInstalled("com.android.chrome", this)) {
            AppPrefs.setFirstShowForFeatureDemo(true);
        }

        if (AppPrefs.getTrackUpgrade() && !AppPrefs.getFirstShowForFeatureDemo()) {
            ContentShieldUtil.showPermissionNotification(MainService.this);
            AppPrefs.setFirstShowForFeatureDemo(true);
        }

        // Thirty seconds after init, the report service starts if report notifications are
        // enabled.
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (PreferenceManager2.isNotifyReportEnabled()) {
                        ReportNotificationService.startReportService(MainService.this);
                    }
                }
            }, 30000L);
        }

    }

    /**
     * Starts a worker thread for the heavier setup and runs the rest on the calling thread. It
     * returns true once the steps are queued; results from the worker thread are not reflected in
     * the return value.
     */
    private boolean doAppInit() {
        Logger.debug("doAppInit");

        //init vpn
        VpnUtil.refreshServerAddress();

        long jobStart = System.currentTimeMillis();

        initSharedPreferences();

        jobStart = logCost("doFpsaInit", jobStart);

        WebCrawler.initUserAgent();

        // below M, WTP is initialized later on the main thread; otherwise in the init thread
        final boolean updatePatternV5Done = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        // The worker's steps run in order but in parallel with the rest of doAppInit and
        // initService. Anything the main thread does next must not depend on them having finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MpaHelper.startOnce(getApplicationContext());
                Logger.warn("start firebase tracker: " + ViewUtil.isNetworkConnected(getApplicationContext()));

                //antitheft
                boolean isLdpOn = AntitheftHelper.isLdpUsable();
                boolean isGpsStoredCheckTime = GpsLocationHelper.hasStoredCheckTime();
                // With protection usable, a stored check time leads to a startup check and no
                // stored time leads to a fresh schedule. With protection unusable, nothing is
                // scheduled.
                if (isLdpOn && isGpsStoredCheckTime) {
                    GpsLocationHelper.scheduleStartupCheck();
                } else if (isLdpOn && !isGpsStoredCheckTime) {
                    GpsLocationHelper.scheduleCheck();
                }

                AlertPackageRegistry.registerAlerts(getApplicationContext());
                AlertPackageRegistry.refreshBrowserPackages();

                // load pmac survey
                PmacSurvey.load(MainService.this);

                initSecurityComponents();

                // This local jobStart shadows the outer one and restarts the timing for the
                // worker's own chain of logCost calls.
                long jobStart = System.currentTimeMillis();

                // au
                initAutoUpdate();

                jobStart = logCost("doAuInit", jobStart);

                // anti malware
                initAntiMalware();

                jobStart = logCost("doAntiMalwareInit", jobStart);

                UpdatePatternAgent.markFirstRunPatternVersion();
                jobStart = logCost("setupFirstRunPatternVersion", jobStart);

                // wtp
                if (!updatePatternV5Done) {
                    initWtp();
                    jobStart = logCost("doWtpInit", jobStart);
                }

                // antitheft
                initAntiTheft();

                jobStart = logCost("doAntiTheftInit", jobStart);

                // app manager
                initAppManager();

                jobStart = logCost("doAppManInit", jobStart);

                // Stored near the end of the worker, so readers of this key during early startup
                // may not find it yet.
                AppContextProvider.put(AppContextHolder.KEY_NOT_CESSP, ProviderConfig.isNotCessp());

                deleteResFiles();
            }
        }).start();

        if (updatePatternV5Done) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    long jobStart = System.currentTimeMillis();

                    // wtp
                    initWtp();
                    logCost("doWtpInit", jobStart);
                }
            }, 1000);
        }

        jobStart = System.currentTimeMillis();
        // The upgrade job starts only if the network is connected right now. Nothing in this
        // method starts it again later.
        NetworkJobManager jobManager = NetworkJobManager.getInstance(getApplicationContext());
        if (ViewUtil.isNetworkConnected(this)) {
            jobManager.startUpgradeApp(false, false);
        }

        jobStart = logCost("startUpdateDeviceInfo", jobStart);

        Logger.info("isSetupAccountCompleted:" + PreferenceHelper.getInstance(this).isSetupAccountCompleted() + " is all iap completed:" + BillingAgent.isIapCompleted());

        // When account setup is done but the last IAP is not, and either provider condition holds,
        // billing init runs again to re-check the purchase result.
        if ((ProviderConfig.isNotCessp() || ProviderConfig.isFeatureBDisabled()) && !BillingAgent.isIapCompleted() && PreferenceHelper.getInstance(this).isSetupAccountCompleted()) {
            // Account setup is done but the latest IAP is not completed
            Logger.error("Latest IAP is not completed, check the result again ...");
            BillingAgent.init(true, false);
        }

        jobStart = logCost("BillingAgent.initIAP", jobStart);

        // app lock
        initParentalControls();

        jobStart = logCost("doAppLockInit", jobStart);

        UrlPendingRegistry.loadFromDatabase(getApplicationContext());

        return true;
    }

    /**
     * Runs on the worker thread. It preloads PayGuard data, seeds the safety check time, checks
     * Wi-Fi safety and loads the billing-app list.
     */
    private void initSecurityComponents() {
        PayGuardDataLayer.getInstance().preloadApprovedApps();

        PayGuardDataLayer.getInstance().preloadHistory();

        BillingAppHelper.getInstance().refresh();

        long lastRealtimeTime = AppPrefs.getLastSafetynetTime();
        // Only when no time was ever stored, the stored time is backdated by a random 0 to 9 whole
        // days. Example: randomDay 3 stores now minus 259200000 ms.
        if (0 == lastRealtimeTime) {
            int randomDay = new Random().nextInt(10);
            Logger.warn("safetynet random day:" + randomDay);
            AppPrefs.setLastSafetynetTime(System.currentTimeMillis() - randomDay * 86400000L);
        }

        // check wifi safety
        WifiSecurityState.checkWifiSafety(this);

        BillingAppHelper.getInstance().ensureLoaded();
    }

    /**
     * Only direct children are deleted. A non-empty subdirectory makes its own delete and the
     * final directory delete return false, which is logged and otherwise ignored.
     */
    private void deleteResFiles() {
        String resDirPath = ViewUtil.getAppDataDir(this) + "res_files";
        File resDir = new File(resDirPath);
        if (!resDir.exists()) {
            return;
        }

        File[] resFiles = resDir.listFiles();
        if (resFiles != null) {
            for (File resFile : resFiles) {
                boolean deleted = resFile.delete();
                Logger.info("Delete " + resFile.getAbsolutePath() + " return : " + deleted);
            }
        }

        boolean deleted = resDir.delete();
        Logger.info("Delete " + resDir.getAbsolutePath() + " return : " + deleted);
    }

    /**
     * Old pattern files are removed before the social agent starts and before the update is
     * triggered. The caller ignores the returned value.
     */
    private boolean initAutoUpdate() {
        Logger.debug("doAuInit");
        deleteOldPatternFiles();
        UpdateSocialAgent.init(this);
        return MarsScanHelper.triggerUpdate(this);
    }

    private boolean initAntiMalware() {
        Logger.debug("doAntiMalwareInit");
        return MarsScanHelper.cleanupCaches();
    }

    /**
     * Deletes only regular files whose names start with one of the two fixed prefixes in
     * Library/pattern under the app data directory; subdirectories and other files stay.
     */
    private void deleteOldPatternFiles() {
        File patternDir = new File(ViewUtil.getAppDataDir(this), "Library/pattern");
        if (!patternDir.exists() || !patternDir.isDirectory()) {
            return;
        }

        File[] files = patternDir.listFiles();
        if (files == null) {
            Logger.info("listFiles return null");
            return;
        }

        for (File file : files) {
            if (file.isFile() && (file.getName().startsWith("msvpnaos.") || file.getName().startsWith("msothaos."))) {
                Logger.info("delete old pattern file " + file.getAbsolutePath());
                file.delete();
            }
        }
    }

    /**
     * Registers a fresh WtpStartup. doAppInit calls this on exactly one of its two paths, chosen
     * by API level.
     */
    private boolean initWtp() {
        return AppContextProvider.register(new WtpStartup());
    }

    /**
     * Depends on initService having created billingAgentHolder before the worker thread started.
     */
    private boolean initAppManager() {
        LastUsedTracker.getInstance().attach(billingAgentHolder);
        return true;
    }

    private boolean initParentalControls() {
        return AppLockMonitor.lockIfNeeded(getApplicationContext());
    }

    /**
     * Runs on the worker thread. It registers the battery receiver, replays any pending wipe or
     * lock, and starts the phone listener. The airplane receiver is registered only above API 23,
     * and onDestroy uses the same condition to unregister it.
     */
    private boolean initAntiTheft() {
        registerBatteryReceiver();

        checkLdpWipe();
        checkLdpLock();

        registerPhoneStateListener(this);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            IntentFilter airplaneModeFilter = new IntentFilter();
            airplaneModeFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            airplaneModeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.registerReceiver(airplaneModeReceiver, airplaneModeFilter);
        }
        return true;
    }

    /**
     * A pending wipe is announced as a broadcast limited to this package, with the package name as
     * its category.
     */
    private void checkLdpWipe() {
        AppPrefs.init(MainService.this);
        boolean isNeedWipe = AppPrefs.getNeedWipe();
        Logger.info("LDP isNeedWipe : " + isNeedWipe);
        if (!isNeedWipe) {
            return;
        }
        Intent intent = new Intent("com.pelsavio.tmmssuite.WIPE");
        intent.addCategory(getPackageName());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Process check past LDP lock event.
     */
    private void checkLdpLock() {
        AppPrefs.init(MainService.this);
        boolean isLockBySim = AppPrefs.getLockSim();
        boolean ldpEnabled = FeatureGate.isFeatureEnabled(MainService.this, FeatureGate.FeatureType.LOST_DEVICE_PROTECTION);
        boolean needLock = AppPrefs.isLocked();

        Logger.info("LDP feature enabled : " + ldpEnabled);
        Logger.info("LDP locked by sim : " + isLockBySim);
        Logger.info("need lock:" + needLock);

        // A lock is sent when one is pending and either the feature is enabled or the lock did not
        // come from a SIM event. Example: feature off with a SIM lock sends nothing; feature off
        // with a non-SIM lock sends the broadcast.
        if ((ldpEnabled || !isLockBySim) && needLock) {
            Intent intent = new Intent("com.pelsavio.tmmssuite.LOCK");
            intent.addCategory(getPackageName());
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    /**
     * A new receiver replaces the field on each call. ACTION_BATTERY_CHANGED is a sticky
     * broadcast, so the receiver gets the current battery state right after registering.
     */
    private void registerBatteryReceiver() {
        batteryReceiver = new BatteryChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(batteryReceiver, filter);
    }

    private void unregisterBatteryReceiver() {
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
    }

    private boolean initSharedPreferences() {
        SharedPreferenceControl.init(getApplicationContext());
        return true;
    }

    /**
     * Cancels notification 30000, the same id startForeground uses, but only on Samsung devices on
     * Oreo or later. Any exception is logged and swallowed so the foreground start still goes
     * ahead.
     */
    private void clearNotification() {
        try {
            Logger.info("MainService" , "try clear notification");
            if (ViewUtil.isBrandMatch("samsung", "") && ViewUtil.isAndroidOreoOrLater()) {
                NotificationManager notificationManager = MainService.this.getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.cancel(30000);
                }
            }
        } catch (Exception e) {
            Logger.info("MainService" , "clear notification failed");
            e.printStackTrace();
        }
    }

    /**
     * Null until initAntiTheft runs; unregisterBatteryReceiver checks for that.
     */
    BatteryChangedReceiver batteryReceiver = null;

    /**
     * When airplane mode turns off, any pending SIM check is removed and a new one is posted 10 s
     * later, so quick toggles lead to a single check.
     */
    BroadcastReceiver airplaneModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TmmsBootReceiver.isAirplaneModeOn(context)) {
                Logger.error("Received: " + intent.getAction() + ": Off");
                synchronized (mainHandler) {
                    mainHandler.removeCallbacks(simWatchTask);
                    mainHandler.postDelayed(simWatchTask, 10 * 1000);
                }
            } else {
                Logger.error("Received: " + intent.getAction() + ": On");
            }
        }
    };

    /**
     * Only a change in the state value schedules a check. Example: a move from state 0 to 1
     * schedules one; a second callback with 1 is ignored. Each scheduled check replaces any
     * pending one.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState newServiceState) {
            super.onServiceStateChanged(newServiceState);

            int newState = newServiceState.getState();
            Logger.info("Phone state changed. Service state:" + newState);
            if (newState != lastServiceState) {
                lastServiceState = newState;

                Logger.info("Trigger SIM watch after 10 secs.");
                synchronized (mainHandler) {
                    mainHandler.removeCallbacks(simWatchTask);
                    mainHandler.postDelayed(simWatchTask, 10 * 1000);
                }
            }
        }
    };

    /**
     * The foreground promotion happens even when init is deferred. delayRequired only stops
     * initService from running, and fromApp only changes the log text.
     */
    public void initMainService(boolean delayRequired, boolean fromApp) {
        if (ViewUtil.isAndroidOreoOrLater() && AppPrefs.getShowTball() &&
                !LicenseFacade.isLicenseValid(this) && !AppPrefs.getFirstLaunch() || ViewUtil.isForegroundRequired()) {
            startForegroundNotification();
        }

        if (delayRequired) {
            return;
        }

        Logger.info("MainService", fromApp ? "init main service from Application" : "init main service from MainService");

        initService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.warn("MainService", "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        Logger.warn("MainService", "onCreate");
        super.onCreate();

        // Init is deferred while the application startup is neither done nor timed out. Example:
        // both flags false gives true, so only the foreground step runs.
        initMainService(!TmmsSuiteConsumerApplication.startupDone && !TmmsSuiteConsumerApplication.startupTimedOut, false);

        instance = this;
    }

    @Override
    public void onDestroy() {
        Logger.warn("MainService", "onDestroy");
        super.onDestroy();
        // Cleared first so callers of getInstance stop seeing a service that is being torn down.
        instance = null;

        // Failures here are printed and don't stop the later teardown steps.
        try {
            unregisterBatteryReceiver();
            unregisterReceiver(screenReceiver);
            unregisterReceiver(networkChangeReceiver);
            unregisterReceiver(realTimeScanReceiver);
            WTPService.unregisterStatusReceiver(this, a11yStatusReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered; that case is logged here.
        try {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && airplaneModeReceiver != null) {
                unregisterReceiver(airplaneModeReceiver);
            }

            if (ViewUtil.isPlatformSupported()) {
                if (registeredReceivers != null) {
                    BroadcastRegistry.unregister(this, registeredReceivers);
                }
            }
        } catch (IllegalArgumentException e) {
            Logger.warn("Receiver not registered");
        }

        // The phone listener, billing, usage tracker and app-lock service are released after the
        // receivers.
        unregisterPhoneStateListener(this);

        BillingAgent.dispose();

        LastUsedTracker.getInstance().detach();

        AppLockMonitor.getInstance().detachLockService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.warn("MainService", "onStartCommand: " + startId);
        initMainService(!TmmsSuiteConsumerApplication.startupDone && !TmmsSuiteConsumerApplication.startupTimedOut, false);

        // START_STICKY asks the system to re-create the service after it is killed, possibly with
        // a null intent. The intent is not read here.
        return START_STICKY;
    }

    /**
     * Static class holding the service through a WeakReference, so queued messages don't keep a
     * destroyed service alive. It is created in initService with the no-argument constructor and
     * handles messages 100, 101 and 102 sent by screenReceiver.
     */
    private static class ServiceHandler extends Handler {
        private WeakReference<MainService> serviceRef;

        public ServiceHandler(MainService mainService) {
            serviceRef = new WeakReference<MainService>(mainService);
        }

        @Override
        public void handleMessage(Message msg) {
            MainService mainService = serviceRef.get();
            // If the service has been collected, the message is dropped.
            if (mainService == null) {
                return;
            }

            switch (msg.what) {

                case 100:
                    PermissionNotifier.checkPermissions(mainService);
                    break;

                case 101:
                    Logger.info("IAP_Check message");
                    AccountHelper.showIapPrompt(mainService);
                    break;

                case 102:
                    Logger.info("Feature Demo Check message");
                    ContentShieldUtil.showPermissionNotification(mainService);
                    break;

                default:
                    break;
            }
        }
    }

    private boolean servicesInitialized = false;
    private Handler delayHandler = null;
    private Runnable delayedCheckTask = null;

    /**
     * Screen-on runs three day-counting schedules: permission, IAP and feature demo. Screen-off
     * schedules a lock-state check. The other actions reset counters, restart the VPN or open the
     * camera.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();

            // A message is prepared on every event but sent only from the permission branch.
            Message msg = handler.obtainMessage();
            msg.what = 100;

            int dayCheck = AppPrefs.getNotificationPastDay();

            Logger.debug("MainService", "ScreenReceiver:" + action);
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                ViewUtil.isPhoneDevice(context);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //check permission notification
                    if (!LicenseFacade.isLicenseValid(context)) {
                        long currentTime = System.currentTimeMillis();
                        long currentDay = AppPrefs.getCurrentDay();
                        // The day counter moves at most once per calendar day, and only after the
                        // previous day's check ran. Example: dayCheck 2 with a check done on an
                        // earlier day becomes 3, and the check flag is cleared.
                        if (AppPrefs.getHasCheckNotification() && !AppUtils.isSameDay(currentTime, currentDay)) {
                            dayCheck = dayCheck + 1;
                            AppPrefs.setNotificationPastDay(dayCheck);
                            AppPrefs.setCurrentDay(currentTime);
                            AppPrefs.setHasCheckNotification(false);
                        }

                        if (!AppPrefs.getFirstUse() && !AppPrefs.getHasCheckNotification()) {
                            AppPrefs.setHasCheckNotification(true);

                            // The permission prompt shows on days 1, 3 and 7 and every day from 8
                            // on, at most once a day because the flag is set just before.
                            if (dayCheck == 1 || dayCheck == 3 || dayCheck == 7 || (dayCheck >= 8)) {
                                Logger.info("Send msg to show Permission notification");
                                handler.sendMessage(msg);
                            }
                        }
                    } else {
                        // A valid license resets the permission schedule, so it starts over if the
                        // license later lapses.
                        AppPrefs.setNotificationPastDay(0);
                        AppPrefs.setHasCheckNotification(false);
                    }
                }

                AppLockMonitor.getInstance().resetAllStates();

                AppLockMonitor.getInstance().checkLockAfterScreenUnlocked(getApplicationContext());

                AppLockMonitor.getInstance().requestFingerprintUnlock();

                // IAP prompts fire on days 1, 4 and 7, then every 14 days from day 21 (21, 35, 49,
                // ...), since 21-7=14 and 35-7=28. Example: evaluation 28 gives 21 % 14 = 7, so no
                // prompt.
                int evaluation = AppPrefs.getPastDayForIap();
                if (!PreferenceHelper.getInstance(context).isSetupAccountCompleted()) {
                    long currTime = System.currentTimeMillis();
                    long currDay = AppPrefs.getCurrentDayIap();
                    //check if not the same day
                    if (AppPrefs.getIapNotifCheck() && !AppUtils.isSameDay(currTime, currDay)) {
                        Logger.info("Not same day.day++");
                        evaluation = evaluation + 1;
                        AppPrefs.setPastDayForIap(evaluation);
                        AppPrefs.setCurrentDayIap(currTime);
                        AppPrefs.setIapNotifCheck(false);
                    }
                    Logger.info("Past day is:" + evaluation);
                    if (!AppPrefs.getFirstUse() && !AppPrefs.getIapNotifCheck()) {
                        AppPrefs.setIapNotifCheck(true);

                        if (evaluation == 1 || evaluation == 4 || evaluation == 7 || (evaluation > 20 && ((evaluation - 7) % 14 == 0))) {
                            Logger.info("Send msg for show IAP notif");
                            Message iapMsg = handler.obtainMessage();
                            iapMsg.what = 101;
                            handler.sendMessage(iapMsg);
                        }
                    }

                } else {
                    // Once account setup is done, the IAP schedule is reset to day 1 with no check
                    // pending.
                    AppPrefs.setCurrentDayIap(0);
                    AppPrefs.setPastDayForIap(1);
                    AppPrefs.setIapNotifCheck(false);
                }

                // The feature demo counts distinct days with no daily check flag. On the fifth day
                // it is marked shown whether or not the message is sent, so it never comes back.
                // The message goes out only when WRS status is off or a permission is missing.
                if (!AppPrefs.getTrackUpgrade() && !AppPrefs.getFirstShowForFeatureDemo()) {

                    int countDays = AppPrefs.getPastDayForFeatureDemo();
                    long currTime = System.currentTimeMillis();

                    if (!AppUtils.isSameDay(currTime, AppPrefs.getCurrentDayForFeatureDemo())) {
                        Logger.info("Feature Demo Not same day.day++");
                        countDays = countDays + 1;
                        AppPrefs.setPastDayForFeatureDemo(countDays);
                        AppPrefs.setCurrentDayForFeatureDemo(currTime);
                    }

                    if (countDays == 5) {
                        Logger.info("Send msg for show feature demo notification");
                        AppPrefs.setFirstShowForFeatureDemo(true);

                        if (!WtpSettings.getInstance().isWrsStatus() ||
                                !PermissionUtil.hasAllPermissions()) {
                            Message featureDemoMsg = handler.obtainMessage();
                            featureDemoMsg.what = 102;
                            handler.sendMessage(featureDemoMsg);
                        }
                    }

                }

            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {

                //cancel the delayed task
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The delayed check is removed only when both the handler and the task are
                    // set; then the lock-state check is posted 20 ms later.
                    if (delayHandler != null && delayedCheckTask != null) {
                        delayHandler.removeCallbacks(delayedCheckTask);
                    }
                }
                //check the screen lock state shortly
                scheduleScreenCheck(MainService.this, 20L);
            } else if (action.equals("first_launch_notification")) {
                // Resets the permission counter to 0 with the check marked done. Example: on the
                // next new day the counter becomes 1, the flag clears, and the day-1 prompt fires
                // unless this is the first use.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    AppPrefs.setNotificationPastDay(0);
                    AppPrefs.setHasCheckNotification(true);
                }

            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                Logger.debug("MainService receive ACTION_USER_PRESENT");
                AppPrefs.getResetPwdCalled();
                // The VPN restart is scheduled only on API 24 and up. The Wi-Fi alert status is
                // checked on every unlock.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    WtpStartup.scheduleRestartVpn(context.getApplicationContext());
                }
                WtpWifiAlertActivity.checkAlertStatus(context);
            } else if ("PASSWORD_FAILURE_TAKE_PICTURE".equals(action) || "UNLOCK_FAILURE_TAKE_PICTURE".equals(action) || "UNLOCK_APP_FAILURE_TAKE_PICTURE".equals(action)) {
                String reason = intent.getStringExtra("SnapReason");
                Logger.info("password error reason:" + reason);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                // The SnapReason extra is passed through unchanged.
                Intent takePictureIntent = new Intent(MainService.this, CameraActivity.class);
                takePictureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                takePictureIntent.putExtra("SnapReason", reason);
                startActivity(takePictureIntent);
            }

        }
    };

    /**
     * Per-instance guard used by startForegroundNotification so the foreground promotion runs
     * once.
     */
    private boolean foregroundStarted = false;
    /**
     * Per-instance guard so the BroadcastRegistry receivers are requested once.
     */
    private boolean receiversRegistered = false;


    /**
     * Registered through WTPService in initService and removed in the first teardown block of
     * onDestroy.
     */
    BroadcastReceiver a11yStatusReceiver = new A11yStatusReceiver();

    private NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();

    private RealTimeScanReceiver realTimeScanReceiver = new RealTimeScanReceiver();


}
