/*
 * Watches foreground app changes and, when a listed billing app comes to the front, runs a chain
 * of checks before deciding whether to open BillingAlertActivity. A qualifying change is posted to
 * messageHandler as message 0, which records checkingPackage and starts the wifi check. EventBus
 * finish events then trigger the device check and finally checkApp, which either reuses a same-day
 * cached result or scans the app on the attached executor. Scan outcomes arrive as message 100,
 * are cached in alertsByPackage and knownApps, and end in showAlert, which after a delay picks an
 * alert action from the wifi, device and app results and adds a history item. The fields
 * checkingPackage, pendingPackage and lastForegroundPackage are shared by these steps and decide
 * whether a late result is still acted on.
 */
package com.pelsavio.billingsecurity.payguard;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelsavio.billingsecurity.device.DeviceStatusChecker;
import com.pelsavio.billingsecurity.launcher.ActionEvent;
import com.pelsavio.billingsecurity.launcher.ScanSummary;
import com.pelsavio.billingsecurity.launcher.AppUtils;
import com.pelsavio.billingsecurity.launcher.BillingAppHelper;
import com.pelsavio.billingsecurity.launcher.PayGuardDataLayer;
import com.pelsavio.billingsecurity.launcher.ScanTrigger;
import com.pelsavio.billingsecurity.model.AppRecord;
import com.pelsavio.billingsecurity.model.AppResult;
import com.pelsavio.billingsecurity.model.AppScanResult;
import com.pelsavio.billingsecurity.overlaydetect.OverlayDetectionEngine;
import com.pelsavio.billingsecurity.ui.BillingAlertActivity;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.antimalware.scaninfo.ThreatLabel;
import com.pelsavio.tmmssuite.antimalware.scandata.marsdb.apps.BillingApp;
import com.pelsavio.tmmssuite.consumer.AppExecutors;
import com.pelsavio.tmmssuite.consumer.scanner.scandevice.VirusAppInfo;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.WifiSecurityState;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.network.NetworkUtils;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PayGuardAlertManager {

    private static final String logTag = LogTagUtil.getTag(PayGuardAlertManager.class);

    /**
     * Set to every package the foreground listener reports, including null and packages that the
     * filter rejects.
     */
    public static String foregroundPackage = null;
    /**
     * Set to true by suppressAlerts at the start of each check chain; this class only ever sets it
     * to true.
     */
    public static boolean alertSuppressed = false;

    /**
     * Static, set by attach and cleared by detach; while it is null startAppScan skips the scan.
     */
    private static Executor executor = null;

    /**
     * Single instance created by getInstance.
     */
    private static PayGuardAlertManager instance = null;
    /**
     * Verdict that showAlert will report; null means no app-scan verdict, so only wifi and device
     * results can raise an alert.
     */
    private static AppScanResult pendingAlert = null;
    /**
     * Id of the notification cancelled each time an alert activity is launched.
     */
    private static int notificationId = 21000;

    /**
     * Latest wifi check result; resetState sets it to 0, showAlert treats 1 and 2 as risky, and 3
     * makes startAppScan skip the scan.
     */
    public int wifiStatus = 0;

    /**
     * Packages with a stored type, loaded from the database on a background thread and kept in
     * step with it by recordApp; guarded by this instance's lock.
     */
    public static List<AppRecord> knownApps;

    private ScanSummary monitor;
    private ScanSummary.AppChangeListener monitorListener;

    /**
     * True when the last device check reported the device as not secure; reset to false at the
     * start of each chain.
     */
    private boolean safetyNetFailed = false;

    /**
     * Same-day cache of scan results keyed by package name; cleared by checkApp when the day
     * changes.
     */
    private static Map<String, AppScanResult> alertsByPackage;

    private final Context context;
    /**
     * Reference time that checkApp compares with now to decide whether cached results are still
     * valid.
     */
    private long lastCheckTime = 0;

    private String ownPackage = "";
    private String launcherPackage;
    /**
     * Package from the previous foreground change; compared with checkingPackage so stale finish
     * events and delayed alerts are dropped.
     */
    private String lastForegroundPackage = "";
    /**
     * Last package that passed the listener filter; a scan result or delayed alert for any other
     * package is discarded.
     */
    private String pendingPackage = "";
    /**
     * Billing package whose check chain is running; set only after the enabled and billing checks
     * pass.
     */
    private String checkingPackage = null;

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates the instance.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg == null) return;

            switch (msg.what) {
                // Foreground change: starts a new check chain if the package qualifies.
                case 0:
                    Bundle bundle0 = msg.getData();
                    if (bundle0 != null) {
                        String packageName = bundle0.getString("key_pkg_name");
                        if (!TextUtils.isEmpty(packageName)) {
                            onForegroundPackage(packageName);
                        }
                    }
                    break;

                case 4:
                    break;
                // Scan outcome for one package; key_success tells whether a category was returned.
                case 100:
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        String pkgName = bundle.getString("key_pkg_name");
                        boolean success = bundle.getBoolean("key_success");

                        AppScanResult result = null;
                        AppRecord record;
                        if (success) {
                            result = new AppScanResult();
                            result.packageName = pkgName;
                            result.category = bundle.getInt("key_category");
                            record = new AppRecord();
                            record.packageName = pkgName;

                            // Only category 1 reads the key_isOri data that showAlert uses; such
                            // packages are stored as type 1, others as type 0 so recordApp can
                            // drop a stored entry.
                            if (result.category == 1) {
                                result.isOri = bundle.getInt("key_isOri");
                                result.oriUrl = bundle.getString("key_oriurl");
                                result.oriLabel = bundle.getString("key_orilabel");

                                record.type = 1;
                            } else {
                                record.type = 0;
                            }
                            // Cached before the pending check, so the result is kept for same-day
                            // reuse even if the user has already left the app.
                            recordApp(record);
                            putAlert(result);

                            // A result for a package that is no longer pending is cached but not
                            // shown.
                            if (!pendingPackage.equals(pkgName)) {
                                // skip showAlert since the package may
                                // be already inactive
                                break;
                            }
                            pendingAlert = result;

                        } else {
                            // A failed scan still shows wifi and device results, but only while
                            // the package is pending and on the billing list; pendingAlert is left
                            // unchanged here.
                            if (!pendingPackage.equals(pkgName)) {
                                break;
                            } else if (!isBillingPackage(pendingPackage)) {
                                break;
                            }
                        }

                        showAlert();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private PayGuardAlertManager(Context context) {
        this.context = context;
        init();
    }

    /**
     * Returns null for a null context; otherwise creates the instance on the first call and keeps
     * that first context, ignoring later ones.
     */
    public synchronized static PayGuardAlertManager getInstance(Context context) {
        if (context == null) return null;

        if (instance == null)
            instance = new PayGuardAlertManager(context);
        return instance;
    }

    /**
     * Writes through the scanner for the application context; does nothing if that context is
     * unavailable.
     */
    private synchronized void insertRecord(AppRecord record) {
        Context context = AppContextProvider.getContext(AppContextHolder.APP_CONTEXT);
        if (context == null) return;

        ScanViewModelFactory.createMarsDataScanner(context).insert(record.packageName, record.type);
    }

    /**
     * Same lookup as insertRecord, removing the package's stored row.
     */
    private synchronized void deleteRecord(AppRecord record) {
        Context context = AppContextProvider.getContext(AppContextHolder.APP_CONTEXT);
        if (context == null) return;

        ScanViewModelFactory.createMarsDataScanner(context).delete(record.packageName);
    }

    /**
     * Entry point for a qualifying foreground change; a disabled feature or a package outside the
     * billing list leaves the previous chain state untouched.
     */
    private void onForegroundPackage(String packageName) {
        if (!isPayGuardEnabled()) return;

        if (!isBillingPackage(packageName)) return;

        checkingPackage = packageName;
        resetState();
    }

    private synchronized boolean hasAlert(String packageName) {
        return alertsByPackage.containsKey(packageName);
    }

    private synchronized AppScanResult getAlert(String packageName) { return alertsByPackage.get(packageName); }

    /**
     * Returns null when the package is not installed, so AppResult may get a null label.
     */
    private String getAppLabel(String packageName) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai =null;

        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            // Do nothing
        }

        return ai != null ? pm.getApplicationLabel(ai).toString() : null;
    }

    /**
     * Replaces the static cache and list, so creating the instance discards earlier contents;
     * knownApps is then filled asynchronously, and EventBus registration lets onMessageEvent
     * receive check-finish events.
     */
    private void init() {
        alertsByPackage = new HashMap<String, AppScanResult>();
        knownApps = new ArrayList<>();

        lastCheckTime = System.currentTimeMillis();

        launcherPackage = AppUtils.getDeviceInfo(context);
        ownPackage = context.getPackageName();

        loadScanHistory();

        EventBus.getDefault().register(this);
    }

    /**
     * Registers at most one listener; attach must set monitor first, since it is dereferenced
     * here.
     */
    private void registerForegroundListener() {
        if(monitorListener == null) {
            monitorListener = new ScanSummary.AppChangeListener() {
                @Override
                public void onPackageChanged(String packageName, String name) {
                    foregroundPackage = packageName;

                    Set<String> billingPkgNames = BillingAppHelper.getInstance().getBillingPackageNames();

                    // Forwards a package only if it is neither this app nor the launcher, is
                    // either not installed or on the billing list, and the previous foreground app
                    // was not this app, so coming back from this app's own screen starts no new
                    // chain.
                    if(packageName != null
                        && !packageName.equals(ownPackage)
                        && !packageName.equals(launcherPackage)
                        && (!PackageUtils.isInstalled(context, packageName) || billingPkgNames.contains(packageName))
                        && !lastForegroundPackage.equals(ownPackage)) {

                        Message msg = new Message();
                        msg.what = 0;

                        Bundle bundle = new Bundle();
                        bundle.putString("key_pkg_name", packageName);
                        msg.setData(bundle);

                        messageHandler.sendMessage(msg);
                        // Recorded for every forwarded package, even one that onForegroundPackage
                        // later rejects.
                        pendingPackage = packageName;
                    }

                    // Updated for every change, filtered or not, so the event and alert checks see
                    // the actual current app.
                    lastForegroundPackage = packageName;
                }
            };
            monitor.addListener(monitorListener);
        }
    }

    /**
     * Without network, or when wifiStatus is 3, shows an alert from the wifi and device results
     * alone; otherwise the task gets messageHandler for its reply and runs only if an executor is
     * attached.
     */
    private void startAppScan(String packageName) {
        if (!NetworkUtils.isNetworkAvailable(context) || wifiStatus == 3) {
            pendingAlert = null;
            showAlert();
        } else {
            AlertTask alertTask = new AlertTask();
            alertTask.configure(context, messageHandler, packageName);
            if(executor != null) {
                executor.execute(alertTask);
            }
        }
    }

    /**
     * Removes the listener only if one was registered, so repeated calls are harmless.
     */
    private void unregisterForegroundListener() {
        if(monitorListener != null) {
            monitor.removeListener(monitorListener);
            monitorListener = null;
        }
    }

    /**
     * First step of the chain: starts the wifi check, whose finish event leads to
     * requestDeviceCheck.
     */
    private void requestWifiCheck() {
        ScanTrigger trigger = ScanTrigger.getInstance();
        trigger.startWifiCheck(context);
    }

    /**
     * Second step: starts the device check, whose finish event leads to checkApp.
     */
    private void requestDeviceCheck() {
        ScanTrigger trigger = ScanTrigger.getInstance();
        trigger.startSafetyNetCheck(context);
    }

    /**
     * Runs after the device check. Example: a chain that finishes on a later day than
     * lastCheckTime clears every cached result and scans; a second chain on the same day for a
     * cached package shows that result without scanning.
     */
    private void checkApp() {
        // results stored earlier the same day are reused; a new day clears them
        long currentTime = System.currentTimeMillis();
        if (!AppUtils.isSameDay(currentTime, lastCheckTime)) {
            lastCheckTime = currentTime;

            clearAlerts();
            clearPendingAlert();
        } else {
            // same day - check records stored before.
            if (hasAlert(checkingPackage)) {
                // A cached package returns here, so it is not scanned again the same day.
                AppScanResult result = getAlert(checkingPackage);
                if (result != null) {
                    pendingAlert = result;
                    showAlert();
                }
                return;
            }
        }

        // scan the app; the wifi and device checks have already finished
        startAppScan(checkingPackage);
    }

    private void refreshWifiStatus() {
        wifiStatus = WifiSecurityState.getWifiCheckResult(context);
    }

    private void refreshSafetyNetStatus() { safetyNetFailed = !DeviceStatusChecker.isDeviceSecure(); }

    /**
     * Clears the previous chain's verdict and risk flags before starting the wifi check, so
     * results for an earlier package are not reused.
     */
    private void resetState() {
        pendingAlert = null;
        suppressAlerts();

        wifiStatus = 0;
        safetyNetFailed = false;

        requestWifiCheck();
    }

    /**
     * All three must hold: the PayGuard feature gate, service availability and the stored
     * preference.
     */
    private boolean isPayGuardEnabled() {
        return FeatureGate.isEnabled(context, FeatureGate.FeatureType.PAY_GUARD)
                && AppUtils.isServiceAvailable(context)
                && AppPrefs.getCheckRisksWithoutPayguard();
    }

    private void loadScanHistory() {
        Context context = AppContextProvider.getContext(AppContextHolder.APP_CONTEXT);
        if (context != null) {
            AppExecutors.getInstance().getBackgroundExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    List<BillingApp> apps = ScanViewModelFactory.createMarsDataScanner(context).loadAll();
                    if (apps != null) {
                        for (BillingApp app : apps) {
                            String packageName = app.getPackageName();
                            int category = app.getBilling();

                            if (!TextUtils.isEmpty(packageName)) {
                                AppRecord record = new AppRecord();
                                record.packageName = packageName;
                                record.type = category;
                                // Takes the instance lock per record because the synchronized
                                // recordApp changes the same list on other threads.
                                synchronized (PayGuardAlertManager.this) {
                                    knownApps.add(record);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    private synchronized void clearAlerts() {
        alertsByPackage.clear();
    }

    private void clearPendingAlert() {
        pendingAlert = null;
        BillingAlertActivity.clearAlertType();
    }

    /**
     * Decides 2000 ms later on the calling thread's looper, so it uses the pending package and
     * foreground state of that moment rather than of the call.
     */
    private void showAlert() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isFake = false;
                if (pendingAlert != null) {
                    // Drops the verdict if another package became pending or the user went to the
                    // launcher during the delay.
                    if (!pendingPackage.equals(pendingAlert.packageName)) {
                        return;
                    }
                    else if (lastForegroundPackage.equals(launcherPackage)) {
                        return;
                    }

                    // An isOri of -1 marks the app as fake; otherwise the overlay engine's unsafe
                    // set decides whether it is flagged.
                    isFake = (pendingAlert.isOri == -1);
                }

                boolean isVirusApp = false;
                String virusPackage = "";

                if (!isFake) {
                    if (OverlayDetectionEngine.unsafePackages.contains(checkingPackage)) {
                        isVirusApp = true;
                        virusPackage = checkingPackage;
                    }
                }

                boolean showAlert = (isFake || isVirusApp);

                String appLabel = getAppLabel(checkingPackage);
                AppResult result = new AppResult(checkingPackage, appLabel);

                // Example: wifiStatus 2 with a passed device check and no app verdict gives the
                // net-unsafe action with a pua count of 2.
                boolean isWifiRisky = (wifiStatus == 1
                        ||wifiStatus == 2);

                // When nothing is risky no activity starts, but the history item below is still
                // added.
                if (isWifiRisky || safetyNetFailed || showAlert) {
                    Intent intent = new Intent(context, BillingAlertActivity.class);

                    if (showAlert) {
                        if (isFake) {
                            result.setRansomwareCount(4);
                            BillingAlertActivity.clearAlertType();

                            intent.setAction("com.pelsavio.tmmssuite.action.BillingSecurity_scan_fake");
                            intent.putExtra("key_pkg_name", pendingAlert.packageName);
                        }
                        else if (isVirusApp) {
                            VirusAppInfo info = BillingAppHelper.getInstance().findVirusApp(virusPackage);
                            if (info != null) {
                                String threatLabel = info.getThreatLabel();

                                if (!TextUtils.isEmpty(threatLabel)) {
                                    ThreatLabel label = new ThreatLabel(threatLabel);

                                    String action;
                                    // The threat label picks both the action and the count passed
                                    // in AppResult: 1, 4, 8 or 2.
                                    if (label.isRansom()) {
                                        result.setRansomwareCount(1);
                                        action = "com.pelsavio.tmmssuite.action.BillingSecurity_scan_ransomeware";
                                    }
                                    else if (label.isFake()) {
                                        result.setRansomwareCount(4);
                                        action = "com.pelsavio.tmmssuite.action.BillingSecurity_scan_fake";
                                    }
                                    else if (label.isPua()) {
                                        result.setRansomwareCount(8);
                                        action = "com.pelsavio.tmmssuite.action.BillingSecurity_scan_pua";
                                    }
                                    else {
                                        result.setRansomwareCount(2);
                                        action = "com.pelsavio.tmmssuite.action.BillingSecurity_scan_malware";
                                    }

                                    intent.setAction(action);
                                }

                                BillingAlertActivity.clearAlertType();
                                intent.putExtra("key_pkg_name", checkingPackage);
                            }
                        }
                    } else {
                        // Both risks together use a combined action, with the wifi status as pua
                        // count and 1 as fake count.
                        if (isWifiRisky && safetyNetFailed) {
                            result.setPuaCount(wifiStatus);
                            result.setFakeCount(1);

                            BillingAlertActivity.clearAlertType();
                            intent.setAction("com.pelsavio.tmmssuite.action.BillingSecurity_netdevice_unsafe");
                        } else if (isWifiRisky) {
                            result.setPuaCount(wifiStatus);

                            String name = NetworkUtils.getConnectedWifiSsid(context);
                            if (name == null)
                                name = "";
                            intent.putExtra("key_connection_name", name);
                            intent.setAction("com.pelsavio.tmmssuite.action.BillingSecurity_scan_net_unsafe");
                        } else if (safetyNetFailed) {
                            result.setFakeCount(1);
                            intent.setAction("com.pelsavio.tmmssuite.action.BillingSecurity_device_unsafe");
                        }
                    }

                    // Required when starting an activity from a context that is not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(notificationId);
                }

                // Reached on every run that did not return early, including runs with no alert.
                PayGuardDataLayer.getInstance().addHistoryItem(result);
            }
        }, 2000);
    }

    private void suppressAlerts() {
        BillingAlertActivity.clearAlertType();
        alertSuppressed = true;
    }

    /**
     * Replaces any earlier result for the same package.
     */
    public synchronized void putAlert(AppScanResult result) { alertsByPackage.put(result.packageName, result); }

    /**
     * Keeps only type 1 packages. If an entry already exists it is removed from the list and
     * database unless its type is 1, and the new record is not added; returning right after remove
     * keeps the loop from iterating a changed list. Example: a stored type 0 entry is removed when
     * any result for that package arrives.
     */
    public synchronized void recordApp(AppRecord info) {
        if(info == null || TextUtils.isEmpty(info.packageName))return;

        if (knownApps == null)
            return;

        for (AppRecord knownApp : knownApps) {
            if (knownApp.packageName.equals(info.packageName)) {
                if (knownApp.type != 1) {
                    knownApps.remove(knownApp);
                    deleteRecord(knownApp);
                }
                return;
            }
        }

        if (info.type == 1) {
            knownApps.add(info);
            insertRecord(info);
        }
    }

    /**
     * Only the first monitor is kept until detach; the executor goes into a static field.
     */
    public synchronized void attach(ScanSummary monitor, ScheduledExecutorService executor) {
        if (this.monitor != null)
            return;
        this.monitor = monitor;
        this.executor = executor;
        // receive app changed event
        registerForegroundListener();
    }

    public boolean isAttached() {
        return (monitor != null);
    }

    /**
     * An empty billing list means no package qualifies.
     */
    public synchronized boolean isBillingPackage(String pkgName) {
        Set<String> billingPkgNames = BillingAppHelper.getInstance().getBillingPackageNames();

        if (billingPkgNames.isEmpty()) return false;

        if (billingPkgNames.contains(pkgName))
            return true;

        return false;
    }

    public Handler getHandler() {
        return messageHandler;
    }

    public synchronized void removeAlert(String packageName) {
        if (alertsByPackage != null) {
            alertsByPackage.remove(packageName);
        }
    }

    /**
     * Stops new chains but leaves checkingPackage set, so finish events for a running chain are
     * still handled, though the scan is skipped without an executor.
     */
    public void detach() {
        unregisterForegroundListener();
        monitor = null;
        executor = null;
    }

    /**
     * Runs on the main thread and acts only while checkingPackage is still the last foreground
     * package, so switching apps stops the chain; the wifi finish event leads to the device check,
     * and the device finish event to checkApp.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionEvent event) {

        // ignore event if package changed again (activity switching)
        if (TextUtils.isEmpty(checkingPackage))
            return;

        if (TextUtils.isEmpty(lastForegroundPackage))
            return;

        if (!checkingPackage.equals(lastForegroundPackage))
            return;

        String action = event.getAction();
        Logger.log(logTag, "onMessageEvent: " + action);

        if (action.equals("action_payguard_wifi_check_finish")) {
            refreshWifiStatus();
            requestDeviceCheck();
        } else if (action.equals("action_safetynet_finish")) {
            refreshSafetyNetStatus();
            checkApp();
        }
    }
}
