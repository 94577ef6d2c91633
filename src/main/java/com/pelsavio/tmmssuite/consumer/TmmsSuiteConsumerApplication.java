/*
 * Sets up the app process at startup. The constructor fixes the package name, provider authorities
 * and debug logging before anything else runs, and attachBaseContext installs MultiDex. onCreate
 * returns early in the leak analyzer's process and in any process other than the main one.
 * Otherwise it registers receivers, hands the context to ProviderConfig and starts MainService. It
 * then records OS version history, runs upgrade tasks when the stored version differs, and starts
 * job and optimizer services. A static handler polls startupDone and then notifies MainService.
 */
package com.pelsavio.tmmssuite.consumer;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.optimizer.preferences.PreferenceManager2;
import com.pelsavio.optimizer.report.SaverReportStore;
import com.pelsavio.optimizer.service.OptimizerService;
import com.pelsavio.tmmssuite.AppStartup;
import com.pelsavio.tmmssuite.alarmcheck.AlarmScheduler;
import com.pelsavio.tmmssuite.antimalware.MarsScanHelper;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.antimalware.result.MarsConfigProvider;
import com.pelsavio.tmmssuite.antimalware.scandata.marsdb.repository.PrivacyRepository;
import com.pelsavio.tmmssuite.app.version.AppVersion;
import com.pelsavio.tmmssuite.consumer.antitheft.receiver.AntitheftReceiver;
import com.pelsavio.tmmssuite.consumer.license.billing.BillingReceiver;
import com.pelsavio.tmmssuite.consumer.service.GetLicenseBroadcastReceiver;
import com.pelsavio.tmmssuite.consumer.service.TmmsBootReceiver;
import com.pelsavio.tmmssuite.consumer.util.ForegroundTracker;
import com.pelsavio.tmmssuite.core.app.AppCallbacks;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.core.base.DataMap;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminUtil;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.prefs.SecondaryEmailStore;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.service.ServiceConfig;
import com.pelsavio.tmmssuite.service.pmac.PmacMessageReceiver;
import com.pelsavio.tmmssuite.supporttool.transport.LogCollector;
import com.pelsavio.tmmssuite.supporttool.transport.LogCollectorConfig;
import com.pelsavio.tmmssuite.supporttool.upload.DebugLogArchiver;
import com.pelsavio.tmmssuite.tracker.AppsFlyerTracker;
import com.pelsavio.tmmssuite.tracker.FacebookTracker;
import com.pelsavio.tmmssuite.tracker.LockStateTracker;
import com.pelsavio.tmmssuite.util.CrashHandler;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

public class TmmsSuiteConsumerApplication extends BaseApplication implements AppCallbacks {
    /**
     * Read by startupHandler; nothing in this class sets it to true.
     */
    public static boolean startupDone = false;

    /**
     * Set when the handler gives up waiting for startupDone.
     */
    public static boolean startupTimedOut = false;
    private static int retryCount = 0;
    /**
     * Bound to the looper of the thread that initializes this class. While startupDone is false,
     * each message reposts itself 100 ms later, up to 10 times. The next message resets
     * retryCount, sets startupTimedOut and notifies MainService anyway. First posted 100 ms into
     * onCreate, an unfinished startup times out after about 1.1 seconds.
     */
    private static Handler startupHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (!startupDone) {
                if (retryCount < 10) {
                    retryCount ++;
                    startupHandler.sendEmptyMessageDelayed(1, 100);
                    return true;
                }
                else {
                    retryCount = 0;
                    startupTimedOut = true;
                }
            }
            // Reached when startup is done or the wait has timed out.
            notifyMainService();
            return true;
        }
    });
    private TimeChangeReceiver timeChangeReceiver;

    @Override
    protected AppCallbacks getCallbacks() {
        return this;
    }

    @Override
    protected void initServices(DataMap map) {
        // The base class fills the map first; this then adds the scan config provider and the app
        // version number.
        super.initServices(map);
        AppContextProvider.setMarsConfigProvider(new MarsConfigProvider());
        map.set(AppContextHolder.appVersionKey,
                Integer.parseInt("2261"));
    }

    @Override
    public String[] getRequiredPermissions(String procName) {
        // Returns an empty array for every process name.
        return new String[0];
    }

    /**
     * Runs before attachBaseContext and onCreate, so these authorities replace ProviderConfig's
     * defaults before any reader sees them.
     */
    public TmmsSuiteConsumerApplication() {
        AppContextProvider.appPackage = "com.pelsavio.tmmspersonal.apac";
        ProviderConfig.setScanAuthority("com.pelsavio.tmmspersonal.apac.provider.scan");
        ProviderConfig.setUpdateAuthority("com.pelsavio.tmmspersonal.apac.provider.update");
        Logger.setDebugMode(true);
        Logger.setLogLevel(Log.DEBUG);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context must be attached before MultiDex can load the secondary dex files.
        super.attachBaseContext(base);
        // multidex
        MultiDex.install(this);
    }

    /**
     * Set by LeakCanary.install in onCreate; it stays null in the analyzer process.
     */
    private RefWatcher refWatcher;

    /**
     * True only when the part before the first dot is exactly "5". "5.2.1" and "5" give true;
     * "15.0", "6.0", null and empty give false.
     */
    private boolean isUpgradeFromV5(String currentVersionName){
        if(TextUtils.isEmpty(currentVersionName)){
            return false;
        }
        Logger.debug("oldVersion = "+currentVersionName);
        String[] versions = currentVersionName.split("\\.");
        if(versions!=null && versions[0]!=null){
            Logger.debug("main version = "+versions[0]);
            if("5".equals(versions[0])){
                return true;
            }else{
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Runs at most once per set first-update flag. The flag is cleared before the thread starts,
     * so a second call returns at once. The repository queries run on that new thread.
     */
    private void refreshScanCounters() {
        if (!AppPrefs.getFirstUpdateData()) {
            return;
        }
        AppPrefs.setFirstUpdateData(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                PrivacyRepository privacyRepo = ScanViewModelFactory.getPrivacyRepository(TmmsSuiteConsumerApplication.this.getApplicationContext());
                int virusCount = ScanViewModelFactory.getVirusRepository(TmmsSuiteConsumerApplication.this.getApplicationContext()).count();
                int p3c = privacyRepo.countByPrivacyLevel(3);
                int p2c = privacyRepo.countByPrivacyLevel(2);
                int p1c = privacyRepo.countByPrivacyLevel(1);
                int protectLevel = AppPrefs.getScanProtectLevel();
                // The tiers are cumulative: high is viruses plus level-3 privacy items, medium
                // adds level 2, and low adds level 1. Example: 2 viruses and 1, 4, 3 items at
                // levels 3, 2, 1 give high 3, medium 7, low 10.
                int highCount = virusCount + p3c;
                int mediumCount = virusCount + p3c + p2c;
                int totalCount = 0;
                // The protect level sets how far the total reaches: 1 counts every tier, 2 stops
                // at medium, and any other value counts only high. With the numbers above, level 2
                // gives 7.
                if (protectLevel == 1) {
                    totalCount = virusCount + p3c + p2c + p1c;
                } else if (protectLevel == 2) {
                    totalCount = virusCount + p3c + p2c;
                } else {
                    totalCount = virusCount + p3c;
                }
                AppPrefs.setScanTotalRisks(totalCount);
                AppPrefs.setScanHighRisks(highCount);
                AppPrefs.setScanMediumRisks(mediumCount);
                AppPrefs.setScanLowRisks(virusCount + p3c + p2c + p1c);
            }
        }).start();
    }

    static private void notifyMainService(){
        // If MainService has no instance yet, nothing is notified and no retry follows.
        MainService mainService = MainService.getInstance();
        if(mainService != null) {
            mainService.initMainService(false, true);
        }
    }

    private void registerLocalReceivers() {
        // Skipped entirely when ViewUtil disables local receivers. The receivers go on
        // LocalBroadcastManager, so only broadcasts sent through it within this process reach
        // them.
        if (!ViewUtil.isLocalReceiverEnabled()) {
            return ;
        }
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        //register antitheft service
        {
            IntentFilter confirmcmd = new IntentFilter();
            confirmcmd.addAction("com.pelsavio.tmmssuite.ConfirmCommandRequest.succ");
            confirmcmd.addCategory(getPackageName());

            localBroadcastManager.registerReceiver(new AntitheftReceiver(), confirmcmd);
        }
        //register billing receiver
        {
            IntentFilter licensefilter = new IntentFilter();
            licensefilter.addAction("com.pelsavio.tmmssuite.SetLicenseRequest.succ");
            licensefilter.addAction("com.pelsavio.tmmssuite.IAPUnCompleted");
            licensefilter.addCategory(getPackageName());
            localBroadcastManager.registerReceiver(new BillingReceiver(), licensefilter);
        }
        //register get license receiver
        {
            IntentFilter getlicensefilter = new IntentFilter();
            getlicensefilter.addAction("com.pelsavio.tmmssuite.GetLicenseRequest.succ");
            getlicensefilter.addAction("com.pelsavio.tmmssuite.GetLicenseRequest.erro");
            getlicensefilter.addCategory(getPackageName());
            localBroadcastManager.registerReceiver(new GetLicenseBroadcastReceiver(), getlicensefilter);
        }
        //register productmessage receiver
        {
            IntentFilter productMessageFilter = new IntentFilter();
            productMessageFilter.addAction("com.pelsavio.tmmssuite.GetPopupByDeviceRequest.succ");
            productMessageFilter.addCategory(getPackageName());
            localBroadcastManager.registerReceiver(new PmacMessageReceiver(), productMessageFilter);
        }
    }

    private void registerTimeReceivers() {
        // Registered on the application, so it stays active for the life of the process.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        timeChangeReceiver = new TimeChangeReceiver();
        registerReceiver(timeChangeReceiver, filter);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // In the leak analyzer's own process the rest of startup is skipped.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }

        // install returns the watcher that tracks objects in this process for leaks.
        refWatcher = LeakCanary.install(this);

        Logger.debug("call onCreate()");
        String mainProcName = getPackageName();
        Logger.verbose("Main process name:" + mainProcName);
        String procName = ViewUtil.getProcessName(this, android.os.Process.myPid());
        Logger.verbose("Current process name:" + procName);

        // Runs before the process check, so secondary processes that return below still have
        // AppPrefs ready.
        AppPrefs.init(getApplicationContext());
        // Do not run following code on other process
        if (mainProcName != null && procName != null && !procName.equals(mainProcName)) {
            return;
        }
        ForegroundTracker.init(this);

        CrashHandler.getInstance().init(getApplicationContext());

        com.a.a.a_2.a(this);

        ViewUtil.initDefaults();

        // Records the first launch time once. A stored 0 means unset; any later start leaves the
        // value alone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferenceStore pref = SharedPreferenceStore.getInstance();
                if (pref.getLong(SharedPreferenceStore.firstLaunchKey) == 0) {
                    pref.setLong(SharedPreferenceStore.firstLaunchKey, System.currentTimeMillis());
                }
            }
        }).start();

        AppsFlyerTracker.initAppsFlyer(this);

        FacebookTracker.initFacebook(this);

        registerLocalReceivers();

        registerTimeReceivers();

        final Context context = getApplicationContext();
        // ProviderConfig.isCESSP needs this context. It is set here, before MainService starts.
        ProviderConfig.setAppContext(context);

        PreferenceHelper pref = PreferenceHelper.getInstance(getApplicationContext());

        // startService throws IllegalStateException when the system refuses the start. Startup
        // then goes on without it.
        try {
            MainService.startMainService(this);
        } catch (IllegalStateException e) {
            Logger.error("Not allowed to start main service Intent");
        }

        // After a recorded crash, the debug logs are zipped on a separate thread, with collect
        // mode switched off first.
        if (AppPrefs.getTmmsCrashed()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LogCollector.setCollectMode(false);
                    LogCollectorConfig.init(TmmsSuiteConsumerApplication.this);
                    DebugLogArchiver archiver = new DebugLogArchiver();
                    archiver.init(TmmsSuiteConsumerApplication.this);
                    archiver.saveToZip(102);
                    Logger.debug("finish save crash debug log file to zip");
                }
            }).start();
        }

        ServiceConfig.initString(getApplicationContext());

        // The OS history is a comma-separated list of SDK levels; a value is appended only when it
        // differs from the last one. Stored "26,28" on SDK 29 becomes "26,28,29"; on SDK 28
        // nothing changes; an empty history becomes "29".
        String os_api = pref.getAndroidOsVersion();
        String curr_api = Integer.toString(Build.VERSION.SDK_INT);
        if (!TextUtils.isEmpty(os_api)) {
            String [] items = os_api.split(",");
            String last_api = items.length>=1?items[items.length-1]:"";
            if (!curr_api.equals(last_api)) {
                os_api = os_api + "," + curr_api;
                pref.setAndroidOsVersion(os_api);
                Logger.info("android os upgrade version:" + os_api);
            }
        } else {
            pref.setAndroidOsVersion(curr_api);
            Logger.info("android os version:" + curr_api);
        }

        String tmms_version = AppVersion.getVersionName();
        String pref_version = pref.version();
        AppPrefs.init(this);

        // A differing version means an install or an upgrade. An empty stored version skips the
        // upgrade-only resets, but the version is still stored, scan databases are cleared and
        // counters are refreshed.
        if (!tmms_version.equals(pref_version)) { // app updated
            LockStateTracker.recordLockTime(getApplicationContext(),
                    System.currentTimeMillis());
            if (!TextUtils.isEmpty(pref_version)) {
                AppPrefs.markTrackUpgrade();
                AppPrefs.resetMpaState();
                AppPrefs.markFirstUseDone();
                AppPrefs.setSystemTunerShortcutTipAutoShown(false);
                // Only upgrades from a 5.x version stop and restart MPA.
                if (isUpgradeFromV5(pref_version)){
                    // reset MPA
                    MpaHelper.stopMpa(getApplicationContext());
                    MpaHelper.startMpa(getApplicationContext());
                }
            }
            // Once the version is stored, this block does not run again until the version changes.
            pref.setVersion(tmms_version);

            // cleanup
            startBackgroundCleanup();

            NetworkJobManager nwctrl = NetworkJobManager.getInstance(getApplicationContext());
            // When isLogin4Eariler is true, registration is marked finished and a license fetch
            // starts. A logged-in user also gets key change and password sync, and the EULA is
            // recorded as accepted.
            if(nwctrl.isLogin4Eariler()) {
                nwctrl.setFinishRegister(true);
                nwctrl.startGetLicense(true);
            }
            if(nwctrl.isLogin()) {
                nwctrl.startChangeSuperKey(true);
                nwctrl.startSyncPasword(true);
                pref.setEulaAccepted(true);
            }

            refreshScanCounters();
        }

        // init main service
        startupHandler.sendEmptyMessageDelayed(1, 100);

        //reset status of realtime and manual scan engine
        SharedPreferences scanAu = this.getSharedPreferences("SCAN_AU_SHARED", Context.MODE_PRIVATE);
        // Both scan statuses are set to "Quit" on every start, so no status from an earlier
        // process carries over. commit writes synchronously.
        scanAu.edit().putString("KEY_REALTIME_SCAN_STATUS", "Quit").commit();
        scanAu.edit().putString("KEY_MANUAL_SCAN_STATUS", "Quit").commit();

        NetworkJobManager nwctrl = NetworkJobManager.getInstance(this);
        // Boot services, the update alarm and the license notice are only set up after the EULA is
        // accepted.
        if(nwctrl!=null&&pref.getEulaAccepted()) {
            TmmsBootReceiver.initService(getApplicationContext(), nwctrl, "tmms start");
            TmmsBootReceiver.registerUpdateAlarm(getApplicationContext(), nwctrl);
            AlarmScheduler.scheduleLicenceNotice(getApplicationContext());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // JobScheduler needs API 21, the level JobScheduleService targets.
                JobScheduleService.start(getApplicationContext());
            } catch (IllegalStateException e) {
                Logger.error("Not allowed to start service Intent");
            }
        }

        // Removes the device admin on each start while the license is valid.
        if(LicenseFacade.isLicenseValid(getApplicationContext()))
            DeviceAdminUtil.removeAdmin(this);

        // Runs once, because the edit-state flag is set after one entry is stored. Accounts are
        // only read when GET_ACCOUNTS is granted, thanks to the short-circuit. If there is at
        // least one account of that type, the first account's name is stored; otherwise the
        // placeholder "fake1" is.
        if(!AppPrefs.getEmailEditState()) {
            AccountManager manager = AccountManager.get(getApplicationContext());
            SecondaryEmailStore emailStore = new SecondaryEmailStore(getApplicationContext());
            Account [] accounts;
            // take the first Google account if the permission is granted
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PermissionChecker.PERMISSION_GRANTED
            && (accounts = manager.getAccountsByType("com.google")).length != 0) {
                emailStore.addEntry(accounts[0].name);
            }else {
                emailStore.addEntry("fake1");
            }
            AppPrefs.setEmailEditState(true);
        }

        PreferenceManager2.init(getApplicationContext());
        SaverReportStore.init(getApplicationContext());

        try {
            // The optimizer service also waits for EULA acceptance; a refused start is logged and
            // ignored.
            if(pref.getEulaAccepted()) {
                getApplicationContext().startService(new Intent(context, OptimizerService.class));
            }
        } catch (IllegalStateException e) {
            Logger.error("Not allowed to start service Intent");
        }

        // warm up the Bluetooth adapter
        BluetoothAdapter.getDefaultAdapter();
        //Create Notification Channels on Oreo or later
        if (ViewUtil.isOreoOrLater()) {
            // Notifications on Oreo and later need a channel, so both are created here.
            ViewUtil.createNotificationChannel(this, "TMMS_NOTIFICATION_CHANNEL");
            ViewUtil.createNotificationChannel(this, "TMMS_ONGOING_NOTIFICATION_CHANNEL");
        }
        // Runs last, after every service and receiver above.
        AppStartup.start(context);
    }

    /**
     * Clears every scan database on a new thread. In this class it is called only when the stored
     * version differs.
     */
    void startBackgroundCleanup() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MarsScanHelper.clearAllDatabases(getApplicationContext());
            }
        }).start();
    }

    /**
     * If the clock is set back before the stored report start time, that start time moves to now:
     * a start of 1000 with now at 900 leaves 900. Forward changes leave it alone. A null context,
     * intent or action is ignored.
     */
    private class TimeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_TIME_CHANGED) ||
                    action.equals(Intent.ACTION_DATE_CHANGED)) {
                Logger.debug("TMMS", "time changed!");
                if (System.currentTimeMillis() < AppPrefs.getReportValidDataStartTime()) {
                    AppPrefs.setReportValidDataStartTime(System.currentTimeMillis());
                }
            }
        }
    }
}
