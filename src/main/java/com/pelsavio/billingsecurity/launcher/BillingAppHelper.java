/*
 * Keeps an in-memory catalogue of launchable installed apps, split into finance, shopping and
 * other lists, plus threat records from the Mars database and virus entries from the scan
 * repository, and tells OverlayDetectionEngine to reload whenever any of them changes. Loading
 * runs as a chain: ensureLoaded starts loadFinanceShopApps, whose background thread fills the
 * finance and shopping lists and then starts loadOtherApps, which fills the other list, sorts all
 * three, posts "launcher_app_loaded" and marks loadState as loaded. The constructor registers the
 * singleton with PackageMonitor, so installs and removals update the lists once loading has
 * finished. refresh reloads threat records and virus data, each on its own thread. Each shared
 * list has its own lock object, and list changes are announced through EventBus events that the UI
 * subscribes to.
 */
package com.pelsavio.billingsecurity.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.pelsavio.appmanager.util.PackageMonitor;
import com.pelsavio.billingsecurity.model.AppRecord;
import com.pelsavio.billingsecurity.model.ReportStatus;
import com.pelsavio.billingsecurity.overlaydetect.OverlayDetectionEngine;
import com.pelsavio.billingsecurity.payguard.PayGuardAlertManager;
import com.pelsavio.billingsecurity.ui.PayGuardLauncherFragment;
import com.pelsavio.tmmssuite.antimalware.factory.ScanViewModelFactory;
import com.pelsavio.tmmssuite.antimalware.scandata.marsdb.apps.MarsRecord;
import com.pelsavio.tmmssuite.antimalware.scandata.virusdb.ScanResultRepository;
import com.pelsavio.tmmssuite.antimalware.scandata.virusdb.VirusEntry;
import com.pelsavio.tmmssuite.consumer.scanner.scandevice.VirusAppInfo;
import com.pelsavio.tmmssuite.consumer.vpn.VpnUtil;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.util.ViewUtil;

import org.greenrobot.eventbus.EventBus;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements PackageChangeListener so that the constructor can register the singleton. Only
 * onPackageAdded and onPackageRemoved do any work; the other callbacks are empty.
 */
public class BillingAppHelper implements PackageMonitor.PackageChangeListener {
    /**
     * Values taken by loadState. Nothing has been loaded yet in the first state.
     * loadFinanceShopApps sets the second before it starts its thread. loadOtherApps sets the
     * third once all three lists are built and sorted.
     */
    public static int stateNone = 0;
    public static int stateLoading = 1;
    public static int stateLoaded = 2;

    /**
     * Compared with the category string that VpnUtil.getAppCategory returns for a package. Any
     * category other than these two falls into the other group in addLauncherApps and
     * loadOtherApps, and is skipped by loadFinanceShopApps and onPackageAdded.
     */
    private static String financeCategoryCode = "12007";
    private static String shoppingCategoryCode = "12019";

    /**
     * Static, so it is shared by the whole process. It is guarded by virusLock. loadVirusData
     * clears and rebuilds it, and addVirusApp appends to it only when no entry with the same
     * package name is present.
     */
    private static ArrayList<VirusAppInfo> virusApps = new ArrayList<>();

    /**
     * Written by the load threads and read by ensureLoaded and by both package callbacks, which
     * ignore installs and removals until this equals stateLoaded.
     */
    public int loadState = stateNone;

    private static BillingAppHelper instance = null;

    /**
     * The finance, shopping and other lists below hold the apps protected by the launcher. Writers
     * change them while holding listLock, and each list is kept in label order through
     * sortByLabel.
     */
    private List<AppInfo> financeApps = new ArrayList<AppInfo>();

    private List<AppInfo> shoppingApps = new ArrayList<AppInfo>();

    private List<AppInfo> otherApps = new ArrayList<AppInfo>();

    /**
     * Apps offered for adding, filled by loadCandidateApps and guarded by candidateLock rather
     * than listLock, so building candidates never waits on the main lists.
     */
    private List<AppInfo> candidateApps = new ArrayList<AppInfo>();

    private final Object candidateLock = new Object();
    private final Object listLock = new Object();

    /**
     * ReportStatus entries mirrored from the Mars database. loadThreatRecords appends to it and
     * updateThreat changes it, both while holding threatLock.
     */
    public List<ReportStatus> threatRecords = new ArrayList<ReportStatus>();
    private final Object threatLock = new Object();

    /**
     * True only while loadThreatRecords is reading the database inside threatLock.
     * getThreatPackageNames checks it so that it returns an empty set at once instead of blocking
     * for the whole read.
     */
    private AtomicBoolean threatLoading = new AtomicBoolean(false);
    private final Object virusLock = new Object();
    /**
     * Same role for virus data: loadVirusData sets it while rebuilding virusApps, and getVirusApps
     * then returns an empty list instead of waiting.
     */
    private AtomicBoolean virusLoading = new AtomicBoolean(false);

    /**
     * Filled lazily by isLaunchableApp from AppUtils.getDeviceInfo. While it is empty the lookup
     * is repeated on later calls.
     */
    private String ownPackageName = null;

    /**
     * Raw Comparator over AppInfo, created once on the first sortByLabel call and reused after
     * that.
     */
    private Comparator labelComparator;

    /**
     * Context obtained in the constructor. It is used for resizing icons on the finance and
     * shopping paths, while other paths use the context passed in to them.
     */
    private Context appContext;

    /**
     * Sorts the given list in place by label, using a locale-aware Collator rather than
     * String.compareTo. For example, "apple" and "Banana" sort as apple, then Banana, where plain
     * compareTo would put "Banana" first because 'B' (66) is less than 'a' (97). The method is
     * synchronized on the instance, so the lazy creation of the comparator cannot race. Callers
     * hold the lock of the list they pass in.
     */
    private synchronized void sortByLabel(List apps) {
        if (labelComparator == null) {
            labelComparator = new Comparator() {
                private int compareByLabel(AppInfo o1, AppInfo o2) {
                    // Collator.getInstance returns a collator for the current default locale, so
                    // the order follows the device language at the time of sorting.
                    return Collator.getInstance().compare(o1.label, o2.label);
                }

                public int compare(Object o1, Object o2) {
                    return compareByLabel((AppInfo) o1, (AppInfo) o2);
                }
            };
        }
        // Collections.sort is stable, so apps with equal labels keep their existing relative
        // order.
        Collections.sort(apps, labelComparator);
    }

    /**
     * Private so that instances come only from getInstance. Registering here means each instance
     * receives package add and remove callbacks for as long as it exists.
     */
    private BillingAppHelper() {
        appContext = AppContextProvider.getContext(AppContextHolder.application);
        new PackageMonitor()
                .register(appContext, false, this);
    }


    /**
     * Lazily creates the singleton. The second null check inside the class lock stops two threads
     * that both saw null from each building an instance and registering a second PackageMonitor.
     */
    public static  BillingAppHelper getInstance() {
        if (instance == null) {
            synchronized (BillingAppHelper.class) {
                if (instance == null) {
                    instance = new BillingAppHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Adds every non-empty package name in PayGuardAlertManager.knownApps to the given set, which
     * is changed in place. A null list leaves the set unchanged.
     */
    private void collectPreinstalledPackages(HashSet<String> launcherAppSet) {
        List<AppRecord> knowApps = PayGuardAlertManager.knownApps;
        if (knowApps != null) {
            // The manager's history loader adds to knownApps under the manager's lock.
            PayGuardAlertManager manager = PayGuardAlertManager.getInstance(AppContextProvider.getContext(AppContextHolder.APP_CONTEXT));
            // When getInstance returns null, the list itself is used as the monitor, so the loop
            // still runs under some lock.
            synchronized (manager != null ? manager : knowApps) {
                for(AppRecord item : knowApps) {
                    if (TextUtils.isEmpty(item.packageName)) {
                        continue;
                    }
                    if (!launcherAppSet.contains(item.packageName)) {
                        launcherAppSet.add(item.packageName);
                    }
                }
            }
        }
    }

    /**
     * Returns true only for a non-null package with a non-empty name, a non-null context, a name
     * that differs from the cached ownPackageName, and at least one launcher activity found by
     * ViewUtil.queryLauncherActivities. Apps without a launcher entry, such as most system
     * services, fail the last test.
     */
    private boolean isLaunchableApp(Context context, ApplicationInfo appInfo) {
        if (appInfo == null || TextUtils.isEmpty(appInfo.packageName) || context == null) {
            return false;
        }

        if (TextUtils.isEmpty(ownPackageName)) {
            ownPackageName = AppUtils.getDeviceInfo(context);
        }

        if (!TextUtils.isEmpty(ownPackageName) && appInfo.packageName.equals(ownPackageName)) {
            return false;
        }

        List<ResolveInfo> activityList = ViewUtil.queryLauncherActivities(context, appInfo.packageName);
        return activityList != null && activityList.size() != 0;
    }

    /**
     * Writes one Mars database row with the package name, source and status. It is synchronized on
     * the instance and does nothing when no application context is available.
     */
    private synchronized void insertThreat(ReportStatus report) {
        Context appContext = AppContextProvider.getContext(AppContextHolder.application);
        if (appContext != null) {
            ScanViewModelFactory.getMarsDatabase(appContext)
                    .insert(report.packageName, report.source, report.status);
        }
    }

    /**
     * Deletes the Mars database rows for the report's package name. Only the name is used as the
     * key, so source and status do not affect what is removed.
     */
    private synchronized void removeThreat(ReportStatus report) {
        Context appContext = AppContextProvider.getContext(AppContextHolder.application);
        if (appContext != null) {
            ScanViewModelFactory.getMarsDatabase(appContext)
                    .delete(report.packageName);
        }
    }

    /**
     * Reads every Mars record on a new thread. The thread holds threatLock and sets threatLoading
     * around the read, and appends the matching records to whatever threatRecords already holds.
     */
    private void loadThreatRecords() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context appContext = AppContextProvider.getContext(AppContextHolder.application);
                if (appContext != null) {
                    synchronized (threatLock) {
                        threatLoading.set(true);
                        List<MarsRecord> threatList = ScanViewModelFactory.getMarsDatabase(appContext).queryAll();
                        if (threatList != null) {
                            for (MarsRecord current : threatList) {
                                String packageName = current.getPackageName();
                                int source = current.getSource();
                                int status = current.getStatus();
                                // Only records from source 1 with a package name are kept. This
                                // matches getThreatPackageNames, which also reports only source 1.
                                if (!TextUtils.isEmpty(packageName) && source == 1) {
                                    ReportStatus report = new ReportStatus();
                                    report.packageName = packageName;
                                    report.source = source;
                                    report.status = status;
                                    threatRecords.add(report);
                                }
                            }
                        }
                        threatLoading.set(false);
                    }
                    // Called after threatLock is released, so the engine can call back into
                    // getThreatPackageNames without finding threatLoading still set.
                    OverlayDetectionEngine.loadUnknownPackages();
                }
            }
        }).start();
    }

    /**
     * Linear search under virusLock that returns the first entry with the same package name. It
     * returns null for an empty name or when nothing matches, and it blocks while loadVirusData is
     * rebuilding the list.
     */
    public VirusAppInfo findVirusApp(String packageName) {
        VirusAppInfo target = null;

        if (!TextUtils.isEmpty(packageName)) {
            synchronized (virusLock) {
                for (VirusAppInfo current : virusApps) {
                    if (packageName.equals(current.getPackageName())) {
                        target = current;
                        break;
                    }
                }
            }
        }

        return target;
    }

    /**
     * Builds otherApps on a new thread while holding listLock. Candidates are the package names
     * saved in PayGuardPreferences plus those collected from PayGuardAlertManager. Each candidate
     * is kept only if its category is neither finance nor shopping, it resolves through
     * PackageManager, and it passes isLaunchableApp. loadFinanceShopApps calls this after filling
     * the other two lists, and this method finishes the load for all three.
     */
    public void loadOtherApps(final Context context) {
        Logger.info("Loading billing other app data");

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (listLock) {
                    // Only otherApps is cleared here. The finance and shopping lists are left as
                    // they are and only re-sorted further down.
                    otherApps.clear();
                    PayGuardPreferences sp = PayGuardPreferences.getInstance();
                    HashSet<String> launcherAppSet = sp.loadOthersApps();

                    collectPreinstalledPackages(launcherAppSet);

                    for (String currentKey : launcherAppSet) {
                        String category = VpnUtil.getAppCategory(context, currentKey);
                        if (financeCategoryCode.equals(category) || shoppingCategoryCode.equals(category)) {
                            continue;
                        }

                        PackageInfo resolveInfo = null;
                        PackageManager manager = PackageUtils.getPackageManager();
                        try {
                            // getPackageInfo throws for a package that is no longer installed. The
                            // catch leaves resolveInfo null, and the check below then skips that
                            // name.
                            resolveInfo = manager.getPackageInfo(currentKey, PackageManager.GET_DISABLED_COMPONENTS);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (resolveInfo == null || resolveInfo.applicationInfo == null
                                || TextUtils.isEmpty(resolveInfo.applicationInfo.packageName)
                                || !isLaunchableApp(context, resolveInfo.applicationInfo)) {
                            continue;
                        }

                        AppInfo info = new AppInfo();
                        info.icon = ViewUtil.resizeIcon(context, resolveInfo.applicationInfo.loadIcon(manager), 48);
                        info.label = resolveInfo.applicationInfo.loadLabel(manager).toString();
                        info.packageName = resolveInfo.applicationInfo.packageName;
                        otherApps.add(info);
                    }

                    // All three lists are sorted here, inside listLock, because
                    // loadFinanceShopApps adds finance and shopping apps in install order without
                    // sorting them.
                    sortByLabel(financeApps);
                    sortByLabel(shoppingApps);
                    sortByLabel(otherApps);

                    // The event is posted before loadState changes to stateLoaded, so code that
                    // runs synchronously in a subscriber still reads the loading state.
                    EventBus.getDefault().post(new ActionEvent("launcher_app_loaded", 0));
                    loadState = stateLoaded;
                    OverlayDetectionEngine.loadMonitoredPackages();
                }
            }
        }).start();
    }

    /**
     * The four callbacks from here on take no action. onPackageIntent returns false for every
     * intent.
     */
    @Override
    public void onPackagesAvailable(String pkgName, int uid, String[] pkgs) {
    }

    @Override
    public void onPackagesUnavailable(String[] pkgs) {
    }

    @Override
    public void onPackagesSuspended(String[] pkgs) {
    }

    @Override
    public boolean onPackageIntent(Intent intent, String pkgName, int uid, boolean isReplace) {
        return false;
    }

    @Override
    public void onPackageAdded(final String packageName, int uid) {
        Context appContext = AppContextProvider.getContext(AppContextHolder.application);
        if (LicenseFacade.isLicenseValid(appContext)) {
            return;
        }

        if (!PreferenceHelper.getInstance(appContext).getEulaAccepted()) {
            return;
        }

        // Before loading finishes, a newly installed app is left to the full scan that is already
        // running, so it is not added twice.
        if (loadState != BillingAppHelper.stateLoaded) {
            return;
        }

        // resolve the new package off the calling thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean bNotify = false;
                PackageInfo resolveInfo = null;
                PackageManager manager = PackageUtils.getPackageManager();
                try {
                    resolveInfo = manager.getPackageInfo(packageName, PackageManager.GET_DISABLED_COMPONENTS);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (resolveInfo == null || resolveInfo.applicationInfo == null
                        || TextUtils.isEmpty(resolveInfo.applicationInfo.packageName)
                        || !isLaunchableApp(appContext, resolveInfo.applicationInfo)) {
                    return;
                }

                // A finance app is added only if PayGuardPreferences already reports it as
                // trusted, and a shopping app only if isOther is already true. Every other
                // category, and any app not marked in preferences, is ignored. For example, a new
                // shopping-category app with isOther false produces no list change, no event and
                // no engine reload.
                String category = VpnUtil.getAppCategory(appContext, packageName);
                if (financeCategoryCode.equals(category)) {
                    PayGuardPreferences sp = PayGuardPreferences.getInstance();
                    if (!sp.isTrusted(resolveInfo.applicationInfo.packageName)) {
                        return;
                    }

                    AppInfo info = new AppInfo();
                    info.icon = ViewUtil.resizeIcon(BillingAppHelper.this.appContext, resolveInfo.applicationInfo.loadIcon(manager), 48);
                    info.label = resolveInfo.applicationInfo.loadLabel(manager).toString();
                    info.packageName = resolveInfo.applicationInfo.packageName;
                    // listLock is taken only for the list change itself, so the slow icon and
                    // label loading above does not block the other list users.
                    synchronized (listLock) {
                        financeApps.add(info);
                        sortByLabel(financeApps);
                    }
                    sp.setTrusted(packageName, true);
                    EventBus.getDefault().post(new ActionEvent("launcher_finance_changed"));
                    bNotify = true;
                } else if (shoppingCategoryCode.equals(category)) {
                    PayGuardPreferences sp = PayGuardPreferences.getInstance();
                    if (!sp.isOther(resolveInfo.applicationInfo.packageName)) {
                        return;
                    }

                    AppInfo info = new AppInfo();
                    info.icon = ViewUtil.resizeIcon(BillingAppHelper.this.appContext, resolveInfo.applicationInfo.loadIcon(manager), 48);
                    info.label = resolveInfo.applicationInfo.loadLabel(manager).toString();
                    info.packageName = resolveInfo.applicationInfo.packageName;
                    synchronized (listLock) {
                        shoppingApps.add(info);
                        sortByLabel(shoppingApps);
                    }
                    sp.setOther(packageName, true);
                    EventBus.getDefault().post(new ActionEvent("launcher_shopping_changed"));
                    bNotify = true;
                }

                // The engine is reloaded only when a finance or shopping app was actually added.
                if (bNotify) {
                    OverlayDetectionEngine.loadMonitoredPackages();
                }
            }
        }).start();
    }

    @Override
    public void onPackageRemoved(String packageName, int uid) {
        Context appContext = AppContextProvider.getContext(AppContextHolder.application);
        if (LicenseFacade.isLicenseValid(appContext)) {
            return;
        }

        if (!PreferenceHelper.getInstance(appContext).getEulaAccepted()) {
            return;
        }

        if (loadState != BillingAppHelper.stateLoaded) {
            return;
        }

        Boolean needNotify = false;
        synchronized (listLock) {
            // Every entry with a matching package name is removed from each list, and one change
            // event is posted for each entry removed.
            Iterator i = financeApps.iterator();
            while (i.hasNext()) {
                AppInfo current = (AppInfo) i.next();
                if (!TextUtils.isEmpty(current.packageName) && current.packageName.equals(packageName)) {
                    i.remove();
                    EventBus.getDefault().post(new ActionEvent("launcher_finance_changed"));
                    needNotify = true;
                }
            }
            i = shoppingApps.iterator();
            while (i.hasNext()) {
                AppInfo current = (AppInfo) i.next();
                if (!TextUtils.isEmpty(current.packageName) && current.packageName.equals(packageName)) {
                    i.remove();
                    EventBus.getDefault().post(new ActionEvent("launcher_shopping_changed"));
                    needNotify = true;
                }
            }
            i = otherApps.iterator();
            while (i.hasNext()) {
                AppInfo current = (AppInfo) i.next();
                if (!TextUtils.isEmpty(current.packageName) && current.packageName.equals(packageName)) {
                    i.remove();
                    // For the other list, the package is also deleted from the saved set in
                    // PayGuardPreferences, so the next loadOtherApps run does not bring it back.
                    PayGuardPreferences sp = PayGuardPreferences.getInstance();
                    HashSet<String> launcherAppSet = sp.loadOthersApps();
                    launcherAppSet.remove(current.packageName);
                    sp.saveOthersApps(launcherAppSet);
                    EventBus.getDefault().post(new ActionEvent("launcher_others_changed"));
                    needNotify = true;
                }
            }
        }
        // A single engine reload covers all lists, and it runs after listLock is released.
        if (needNotify) {
            OverlayDetectionEngine.loadMonitoredPackages();
        }
    }

    /**
     * Starts a full load. It returns without changing loadState when no context is available, so a
     * later ensureLoaded call will try again. Otherwise it marks loading, then on a new thread
     * scans every package from PackageUtils.getInstalledPackageNames and rebuilds the finance and
     * shopping lists under listLock.
     */
    public void loadFinanceShopApps() {
        Logger.info("Loading billing FinanceShop data");
        final Context context = AppContextProvider.getContext(AppContextHolder.application);

        if (context == null) {
            return;
        }

        loadState = stateLoading;

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (listLock) {
                    financeApps.clear();
                    shoppingApps.clear();
                    PackageManager manager = PackageUtils.getPackageManager();
                    Iterator<String> i = PackageUtils.getInstalledPackageNames(context, true).iterator();
                    // Read once before the loop. The first full load logs an analytics event for
                    // each finance or shopping app added. markPayguardAppTracked below then turns
                    // this off for every later load, even when the first load added no apps.
                    boolean needLogEvent = !AppPrefs.getPayguardAppTracked();
                    while (i.hasNext()) {
                        String packageName = i.next();
                        PackageInfo resolveInfo = null;

                        try {
                            resolveInfo = manager.getPackageInfo(packageName, PackageManager.GET_DISABLED_COMPONENTS);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // skip apps that cannot be launched
                        if (resolveInfo == null || resolveInfo.applicationInfo == null
                                || TextUtils.isEmpty(resolveInfo.applicationInfo.packageName)
                                || !isLaunchableApp(context, resolveInfo.applicationInfo)) {
                            continue;
                        }

                        String category = VpnUtil.getAppCategory(context, packageName);
                            // The preference check below means a finance app joins the list only
                            // if isTrusted is true, and a shopping app only if isOther is true.
                            // Categorised apps that are not marked are skipped.
                            if (financeCategoryCode.equals(category)) {
                            PayGuardPreferences sp = PayGuardPreferences.getInstance();
                            if (!sp.isTrusted(resolveInfo.applicationInfo.packageName)) {
                                continue;
                            }
                            AppInfo info = new AppInfo();
                            info.icon = ViewUtil.resizeIcon(BillingAppHelper.this.appContext, resolveInfo.applicationInfo.loadIcon(manager), 48);
                            info.label = resolveInfo.applicationInfo.loadLabel(manager).toString();
                            info.packageName = resolveInfo.applicationInfo.packageName;
                            financeApps.add(info);
                            if (needLogEvent) {
                                FirebaseEventTracker.getInstance(context)
                                        .logPayGuardLauncherAdd(info.label, info.packageName, String.valueOf(resolveInfo.versionCode));
                            }
                        } else if (shoppingCategoryCode.equals(category)) {
                            PayGuardPreferences sp = PayGuardPreferences.getInstance();
                            if (!sp.isOther(resolveInfo.applicationInfo.packageName)) {
                                continue;
                            }
                            AppInfo info = new AppInfo();
                            info.icon = ViewUtil.resizeIcon(BillingAppHelper.this.appContext, resolveInfo.applicationInfo.loadIcon(manager), 48);
                            info.label = resolveInfo.applicationInfo.loadLabel(manager).toString();
                            info.packageName = resolveInfo.applicationInfo.packageName;
                            shoppingApps.add(info);
                            if (needLogEvent) {
                                FirebaseEventTracker.getInstance(context)
                                        .logPayGuardLauncherAdd(info.label, info.packageName, String.valueOf(resolveInfo.versionCode));
                            }
                        }
                    }
                    AppPrefs.markPayguardAppTracked();
                }

                // Called after listLock is released. loadOtherApps starts its own thread, takes
                // the lock again, and finishes by sorting, posting the loaded event and setting
                // stateLoaded.
                loadOtherApps(context);
            }
        }).start();
    }

    /**
     * Lists apps the user could add, on a new thread. An app qualifies when it is launchable, is
     * not in the saved set of other apps, and is not reported by PayGuardPreferences.isFlagged.
     * Each app found is added to candidateApps, the list is re-sorted, and the app is sent to the
     * handler at once, so the UI can fill in step by step. The handler is given what 11 after the
     * last package.
     */
    public void loadCandidateApps(final Context context, final Handler handler) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (candidateLock) {
                    // The lock is held only for the clear and for each add, so getCandidateApps
                    // can return a partial, sorted snapshot while the scan is still running.
                    candidateApps.clear();
                }
                PackageManager manager = PackageUtils.getPackageManager();
                Iterator<String> i = PackageUtils.getInstalledPackageNames(context, true).iterator();
                while (i.hasNext()) {
                    String packageName = i.next();
                    PackageInfo resolveInfo = null;
                    try {
                        resolveInfo = manager.getPackageInfo(packageName, PackageManager.GET_DISABLED_COMPONENTS);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    // skip apps that cannot be launched
                    if (resolveInfo == null || resolveInfo.applicationInfo == null
                            || TextUtils.isEmpty(resolveInfo.applicationInfo.packageName)
                            || !isLaunchableApp(context, resolveInfo.applicationInfo)) {
                        continue;
                    }

                    // The saved set is read from preferences again for every installed package.
                    if (PayGuardPreferences.getInstance().loadOthersApps()
                            .contains(resolveInfo.applicationInfo.packageName)) {
                        continue;
                    }

                    if (PayGuardPreferences.getInstance().isFlagged(resolveInfo.applicationInfo.packageName)) {
                        continue;
                    }

                    AppInfo info = new AppInfo();
                    info.icon = ViewUtil.resizeIcon(context, resolveInfo.applicationInfo.loadIcon(manager), 48);
                    info.label = resolveInfo.applicationInfo.loadLabel(manager).toString();
                    info.packageName = resolveInfo.applicationInfo.packageName;
                    info.selected = false;
                    synchronized (candidateLock) {
                        candidateApps.add(info);
                        sortByLabel(candidateApps);
                    }

                    // 10: one candidate found, 11: loading finished
                    handler.obtainMessage(10, info).sendToTarget();
                }

                handler.obtainMessage(11, null).sendToTarget();
            }
        }).start();

    }

    /**
     * Runs on the caller's thread while holding listLock. Map keys are ignored: each value's own
     * package name and category decide the list it joins. Finance apps are marked trusted and
     * shopping apps marked isOther, and other apps are added to the saved set. Every added app
     * posts a change event, logs analytics and reloads the engine, so adding three apps reloads
     * the engine three times.
     */
    public void addLauncherApps(Context context, HashMap<String, AppInfo> apps) {
        synchronized (listLock) {
            Iterator i = apps.values().iterator();
            while (i.hasNext()) {
                AppInfo current = (AppInfo) i.next();
                final String packageName = current.packageName;
                if (TextUtils.isEmpty(packageName)) {
                    continue;
                }
                String category = VpnUtil.getAppCategory(context, packageName);
                if (financeCategoryCode.equals(category)) {
                    // Java monitors are reentrant, so taking listLock again while already holding
                    // it does not block.
                    synchronized (listLock) {
                        financeApps.add(current);
                        sortByLabel(financeApps);
                    }
                    PayGuardPreferences sp = PayGuardPreferences.getInstance();
                    sp.setTrusted(packageName, true);
                    EventBus.getDefault().post(new ActionEvent("launcher_finance_changed"));
                } else if (shoppingCategoryCode.equals(category)) {
                    shoppingApps.add(current);
                    sortByLabel(shoppingApps);
                    PayGuardPreferences sp = PayGuardPreferences.getInstance();
                    sp.setOther(packageName, true);
                    EventBus.getDefault().post(new ActionEvent("launcher_shopping_changed"));
                } else {
                    otherApps.add(current);
                    sortByLabel(otherApps);
                    PayGuardPreferences sp = PayGuardPreferences.getInstance();
                    HashSet<String> launcherAppSet = sp.loadOthersApps();
                    launcherAppSet.add(packageName);
                    sp.saveOthersApps(launcherAppSet);
                    EventBus.getDefault().post(new ActionEvent("launcher_others_changed"));
                }
                FirebaseEventTracker.getInstance(context)
                        .logPayGuardLauncherAdd(AppUtils.getAppLabel(context, packageName), packageName, AppUtils.getVersionCode(context, packageName));
                OverlayDetectionEngine.loadMonitoredPackages();
            }
        }
    }

    /**
     * Removes every entry whose selected flag is set from the list chosen by category. The
     * category is compared with the PayGuardLauncherFragment constants, and any value other than
     * finance or shopping selects the other list. For each removed app the matching preference is
     * cleared: setTrusted false, setOther false, or removal from the saved set. Change events and
     * one engine reload follow, still inside listLock.
     */
    public void removeSelectedApps(Context context, int category, HashSet<Integer> positions) {
        synchronized (listLock) {
            if (PayGuardLauncherFragment.CATEGORY_FINANCE == category) {
                Iterator<AppInfo> i = financeApps.iterator();
                while (i.hasNext()) {
                    AppInfo current = i.next();
                    if (!TextUtils.isEmpty(current.packageName) && current.selected) {
                        i.remove();
                        PayGuardPreferences.getInstance().setTrusted(current.packageName, false);
                    }
                    EventBus.getDefault().post(new ActionEvent("launcher_finance_changed"));
                }
            } else if (PayGuardLauncherFragment.CATEGORY_SHOPPING == category) {
                Iterator<AppInfo> i = shoppingApps.iterator();
                while (i.hasNext()) {
                    AppInfo current = i.next();
                    if (!TextUtils.isEmpty(current.packageName) && current.selected) {
                        i.remove();
                        PayGuardPreferences.getInstance().setOther(current.packageName, false);
                    }
                }
                EventBus.getDefault().post(new ActionEvent("launcher_shopping_changed"));
            } else {
                Iterator<AppInfo> i = otherApps.iterator();
                while (i.hasNext()) {
                    AppInfo current = i.next();
                    if (!TextUtils.isEmpty(current.packageName) && current.selected) {
                        i.remove();
                        HashSet<String> launcherAppSet = PayGuardPreferences.getInstance().loadOthersApps();
                        launcherAppSet.remove(current.packageName);
                        PayGuardPreferences.getInstance().saveOthersApps(launcherAppSet);
                    }
                }
                EventBus.getDefault().post(new ActionEvent("launcher_others_changed"));
            }
            OverlayDetectionEngine.loadMonitoredPackages();
        }
    }

    /**
     * Merges one report into threatRecords and the Mars database, synchronized on the instance and
     * on threatLock. A report whose source is not 1 has its status forced to 1 and replaces every
     * record for that package in the list and the database. A report with source 1 is dropped if
     * any record for the package already has status 1. Otherwise it is appended and inserted.
     */
    public synchronized void updateThreat(ReportStatus report) {

        if (report == null || TextUtils.isEmpty(report.packageName)) {
            return;
        }

        boolean hasInserted = false;

        synchronized (threatLock) {
            // For example, if the list holds {A, source 1, status 0} and a report {A, source 2}
            // arrives, the report becomes status 1, the old record is removed from list and
            // database, the new one is stored, and the engine reloads because a record was
            // replaced. A later {A, source 1} report then finds status 1 and returns without any
            // change.
            if (report.source != 1) {
                report.status = 1;

                Iterator i = threatRecords.iterator();

                while (i.hasNext()) {
                    ReportStatus current = (ReportStatus) i.next();
                    if (current.packageName.equals(report.packageName) && report.source != 1) {
                        i.remove();
                        removeThreat(current);
                        hasInserted = true;
                    }
                }

                threatRecords.add(report);
                insertThreat(report);
            } else if (report.source == 1) {
                Iterator i = threatRecords.iterator();

                while (i.hasNext()) {
                    ReportStatus current = (ReportStatus) i.next();
                    if (current.packageName.equals(report.packageName)) {
                        if (current.status == 1) {
                            return;
                        }
                        if (report.source != 1) {
                            threatRecords.remove(current);
                            removeThreat(current);
                        }
                    }
                }

                threatRecords.add(report);
                insertThreat(report);
                // In the source 1 branch any insert triggers a reload. In the other branch a
                // reload happens only when an existing record was replaced.
                hasInserted = true;
            }
        }
        // The reload runs after both locks are released.
        if (hasInserted) {
            OverlayDetectionEngine.loadUnknownPackages();
        }
    }

    /**
     * Appends an entry unless its package name is empty or already present, comparing by package
     * name. The engine reload happens outside virusLock and only when an entry was added, so
     * adding a duplicate costs no reload.
     */
    public void addVirusApp(VirusAppInfo info) {
        if (info == null || TextUtils.isEmpty(info.getPackageName())) {
            return;
        }
        boolean bAdded = false;

        synchronized (virusLock) {
            boolean bDuplicated = false;
            for (VirusAppInfo current : virusApps) {
                if (info.getPackageName().equals(current.getPackageName())) {
                    bDuplicated = true;
                    break;
                }
            }
            if (!bDuplicated) {
                virusApps.add(info);
                bAdded = true;
            }
        }

        if (bAdded) {
            OverlayDetectionEngine.loadUnsafePackages();
        }
    }

    /**
     * Empties the candidate list under candidateLock. The null check guards a field that is set
     * when the object is created.
     */
    public void clearCandidateApps() {
        synchronized (candidateLock) {
            if (candidateApps != null) {
                candidateApps.clear();
            }
        }
    }

    /**
     * Each getter returns a new list, so callers can change it freely. Passing through
     * LinkedHashSet drops repeated entries, as judged by AppInfo.equals, while keeping the label
     * order.
     */
    public ArrayList<AppInfo> getFinanceApps() {
        LinkedHashSet set = new LinkedHashSet<>(financeApps);
        return new ArrayList<>(set);
    }

    public ArrayList<AppInfo> getShoppingApps() {
        LinkedHashSet set = new LinkedHashSet<>(shoppingApps);
        return new ArrayList<>(set);
    }

    public ArrayList<AppInfo> getOtherApps() {
        LinkedHashSet set = new LinkedHashSet<>(otherApps);
        return new ArrayList<>(set);
    }

    /**
     * Unlike the three getters above, this one copies while holding its lock, so it never sees
     * candidateApps in the middle of an add.
     */
    public ArrayList<AppInfo> getCandidateApps() {
        synchronized (candidateLock) {
            LinkedHashSet set = new LinkedHashSet<>(candidateApps);
            return new ArrayList<>(set);
        }
    }

    /**
     * Union of the package names in all three lists. The HashSet keeps one entry per name even
     * when an app appears in more than one list. getVirusApps uses it to limit virus entries to
     * protected apps.
     */
    public Set<String> getBillingPackageNames() {
        Set<String> packageNames = new HashSet<>();
        Iterator i = financeApps.iterator();
        while (i.hasNext()) {
            AppInfo current = (AppInfo)i.next();
            packageNames.add(current.packageName);
        }
        i = shoppingApps.iterator();
        while (i.hasNext()) {
            AppInfo current = (AppInfo)i.next();
            packageNames.add(current.packageName);
        }
        i = otherApps.iterator();
        while (i.hasNext()) {
            AppInfo current = (AppInfo)i.next();
            packageNames.add(current.packageName);
        }
        return packageNames;
    }

    /**
     * Both loads start their own threads, so this returns at once. The threat and virus reloads
     * finish in any order, each notifying the engine when done.
     */
    public void refresh() {
        loadThreatRecords();
        loadVirusData();
    }

    /**
     * Called to make sure the lists exist. While a load is running it only logs, because that load
     * will post "launcher_app_loaded" itself. When already loaded it posts the event again so a
     * new subscriber still receives it. Otherwise it starts loadFinanceShopApps. Without a context
     * or an accepted EULA it only logs an error.
     */
    public void ensureLoaded() {
        Context appContext = AppContextProvider.getContext(AppContextHolder.application);

        if (appContext != null && PreferenceHelper.getInstance(appContext).getEulaAccepted()) {
            if (loadState == stateLoading) {
                Logger.info("payguard app is loading, waiting");
            } else if (loadState == stateLoaded) {
                Logger.info("payguard app is loaded, return");
                EventBus.getDefault().post(new ActionEvent("launcher_app_loaded", 0));
            } else {
                loadFinanceShopApps();
            }
        } else {
            Logger.error("BillingAppHelper", "Eula is not accepted.");
        }
    }

    /**
     * Returns the package names of source 1 records. It returns an empty set while
     * loadThreatRecords is running rather than waiting for threatLock, so a caller at that moment
     * sees no threats and must ask again later.
     */
    public Set<String> getThreatPackageNames() {
        Set<String> result = new HashSet<>();

        if (threatLoading.get()) {
            return result;
        }

        synchronized (threatLock) {

            Iterator i = threatRecords.iterator();
            while (i.hasNext()) {
                ReportStatus current = (ReportStatus) i.next();
                if (current.source == 1) {
                    result.add(current.packageName);
                }
            }
        }

        return result;
    }

    /**
     * Rebuilds virusApps from ScanResultRepository entries on a new thread, under virusLock and
     * with virusLoading set. The virus name is the part of malwareInfo before the first " | ". The
     * virus type and app name come from the result detail as described below. Entries with no
     * virus name are logged but not stored.
     */
    public void loadVirusData() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = AppContextProvider.getContext(AppContextHolder.application);
                if (context != null) {
                    synchronized (virusLock) {
                        virusLoading.set(true);
                        virusApps.clear();
                        ScanResultRepository repo = ScanViewModelFactory.getVirusRepository(context);
                        Logger.info("BillingAppHelper", "threat_found_count:"+ repo.getThreatCount());
                        List<VirusEntry> entryList = repo.getEntries();

                        if (entryList != null) {
                            for (int i = 0; i < entryList.size(); i++) {
                                VirusAppInfo infoVirus = new VirusAppInfo();

                                String result = null;
                                String packagName = null;
                                String filepath = null;
                                String splitResult[] = null;
                                int virus_type = 0;

                                virus_type = entryList.get(i).getScanResultType();
                                packagName = entryList.get(i).getPackageName();
                                filepath = entryList.get(i).getScanResultDetail();
                                String malwareInfo = entryList.get(i).getMalwareInfo();
                                if (!TextUtils.isEmpty(malwareInfo)) {
                                    // The pattern needs one space on each side of the bar. "TROJ_X
                                    // | extra" gives the name "TROJ_X", while "TROJ_X|extra" is
                                    // not split and the whole string becomes the name.
                                    splitResult = malwareInfo.split(" \\| ");
                                    result = splitResult[0];
                                }
                                if (!TextUtils.isEmpty(filepath) && filepath.startsWith("FAKE")) {
                                    filepath = filepath.replaceFirst("FAKE", "Fake");
                                }
                                // Only the first line of the detail is kept, and only the text
                                // before its first colon becomes the virus type. Any second line
                                // is split on '#', and its second field becomes the app name (or
                                // file path). For example, "FAKE:abc\nx#Bank" becomes "Fake:abc"
                                // at the step above, giving type "Fake" and app name "Bank".
                                splitResult = filepath.split("\\n");
                                filepath = splitResult[0];
                                if (splitResult.length > 1) {
                                    splitResult = splitResult[1].split("#");
                                } else {
                                    splitResult = null;
                                }
                                filepath = filepath.split(":")[0];
                                String virusType = filepath;
                                if (splitResult != null && splitResult.length > 1) {
                                    String appName = splitResult[1];
                                    if (appName!= null) {
                                        infoVirus.setAppName(appName.trim());
                                    }
                                }
                                infoVirus.setVirusType(virusType.trim());
                                infoVirus.setVirusName(result);
                                infoVirus.setPackageName(packagName.trim());
                                infoVirus.setFilePath(packagName.trim());
                                infoVirus.setType(virus_type);

                                // Entries with an empty malwareInfo leave result null and are
                                // skipped here, but are still counted in the threat_found_count
                                // log line above.
                                if (!TextUtils.isEmpty(result)) {
                                    virusApps.add(infoVirus);
                                }
                                Logger.debug("BillingAppHelper", "virus info:virusType:" + virusType + " virusName:" + result + " PkgName:" + packagName + " FilePath:" + packagName
                                        + " Type:" + virus_type);
                            }
                        }
                        virusLoading.set(false);
                    }
                    // Runs after virusLock is released, once the rebuilt list is complete.
                    OverlayDetectionEngine.loadUnsafePackages();
                }
            }
        }).start();
    }

    /**
     * Returns the virus entries whose package is in one of the three launcher lists, so scan hits
     * on apps that are not protected are left out. It returns an empty list while loadVirusData is
     * running. The HashSet removes repeated entries but does not keep the list order.
     */
    public ArrayList<VirusAppInfo> getVirusApps() {
        Set<VirusAppInfo> result = new HashSet<>();

        if (virusLoading.get()) {
            return new ArrayList<>(result);
        }

        synchronized (virusLock) {
            // getInstance returns this same object once the singleton exists, so these are this
            // helper's lists.
            Set<String> packageNames = BillingAppHelper.getInstance().getBillingPackageNames();
            Iterator i = virusApps.iterator();
            while (i.hasNext()) {
                VirusAppInfo current = (VirusAppInfo) i.next();
                if (!packageNames.contains(current.getPackageName())) {
                    continue;
                }
                result.add(current);
            }
        }

        return new ArrayList<>(result);
    }

    /**
     * Every stored virus package, not limited to the launcher lists. Unlike getVirusApps it does
     * not check virusLoading and instead blocks on virusLock until a rebuild finishes.
     */
    public Set<String> getVirusPackageNames() {
        Set<String> result = new HashSet<>();

        synchronized (virusLock) {
            Iterator i = virusApps.iterator();
            while (i.hasNext()) {
                VirusAppInfo current = (VirusAppInfo) i.next();
                result.add(current.getPackageName());
            }
        }

        return result;
    }

    /**
     * Counts only the filtered entries from getVirusApps, so the result is 0 while virus data is
     * loading and also when no protected app has a scan hit.
     */
    public int getVirusAppCount() {
        ArrayList<VirusAppInfo> virusAppInfoArrayList = getVirusApps();
        if (virusAppInfoArrayList != null) {
            return virusAppInfoArrayList.size();
        }
        return 0;
    }
}
