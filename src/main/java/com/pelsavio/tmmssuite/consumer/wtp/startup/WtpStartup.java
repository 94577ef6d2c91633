/*
 * Sets up web protection and re-checks whether the content-shield VPN should be started. init, run
 * as a startup Action, registers RegisterWtpAction, preloads BwListCache on a background executor,
 * deletes history older than 365 days, builds a BrowserMonitor module with keyed action handlers
 * and feature-gated listeners, and registers that module. Non-main processes call initProcess for
 * only the registration and the preload. VPN restarts go through restartVpnAfter, which sleeps on
 * its own thread before running restartVpnIfNeeded, guarded by two static flags shared by every
 * caller, such as A11yStatusReceiver.
 */
package com.pelsavio.tmmssuite.consumer.wtp.startup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.AppExecutors;
import com.pelsavio.tmmssuite.consumer.scanner.gpblocker.WindowUtils;
import com.pelsavio.tmmssuite.consumer.util.usagedata.UsageRepositoryFactory;
import com.pelsavio.tmmssuite.consumer.vpn.VpnAgentActivity;
import com.pelsavio.tmmssuite.consumer.vpn.VpnUtil;
import com.pelsavio.tmmssuite.consumer.wtp.contentshield.ContentShieldUtil;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.app.StateListener;
import com.pelsavio.tmmssuite.core.app.module.ModuleBase;
import com.pelsavio.tmmssuite.core.base.Action;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.ext.wtp.action.BlockedUrlAction;
import com.pelsavio.tmmssuite.ext.wtp.action.CrawlUrlAction;
import com.pelsavio.tmmssuite.ext.wtp.action.RegisterWtpAction;
import com.pelsavio.tmmssuite.ext.wtp.action.ScamPatternUpdater;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.WtpSettingKeys;
import com.pelsavio.tmmssuite.wtp.cache.BwListCache;
import com.pelsavio.tmmssuite.wtp.cache.WtpProvider;
import com.pelsavio.tmmssuite.wtp.browseroper.BrowserMonitor;
import com.pelsavio.tmmssuite.wtp.browseroper.GooglePlayAccessibility;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

public class WtpStartup extends Action {
    /**
     * True while a delayed restart thread is pending; further restartVpnAfter calls are dropped
     * until that thread finishes.
     */
    private static boolean restarting = false;
    /**
     * Set by the first scheduleRestartVpn call and never cleared, so the scheduling happens once
     * per process.
     */
    private static boolean initialized = false;

    private static void runBackgroundSync(Context appContext) {
        AppExecutors.getInstance().getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                BwListCache.preload(appContext);
            }
        });
    }

    public static void initProcess(Context appContext) {
        String packageName = appContext.getPackageName();
        String currentProcName = ViewUtil.getProcessName(appContext, Process.myPid());

        // A process whose name differs from the package name is treated as secondary, and the main
        // process is skipped here. If either name is null, nothing is done.
        if (packageName != null && currentProcName != null && !currentProcName.equals(packageName)) {
            // only used in non-main processes
            AppContextProvider.registerAction(new RegisterWtpAction());
            runBackgroundSync(appContext.getApplicationContext());
        }
    }

    public static void restartVpnAfter(final Context context,
                                       final int delayMs) {
        // Calls that arrive during the sleep are ignored rather than queued; a second call 1 s
        // into a 5 s wait causes no extra check.
        if (restarting) {
            return;
        }
        restarting = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                ViewUtil.sleep(delayMs);
                restartVpnIfNeeded(context);
                // Reset only after the check, so a later status change can schedule another one.
                restarting = false;
            }
        }).start();
    }

    // runs only once per process
    public static void scheduleRestartVpn(Context context) {
        if (initialized)
            return;
        initialized = true;
        int delayMs = 500;
        restartVpnAfter(context, delayMs);
    }

    /**
     * Starts the VPN agent only when every condition holds: the content shield feature is enabled,
     * the VPN is not connected, the VPN setting is on, the VPN is neither on nor transitioning, at
     * least one app is blocked, content shield is enabled and the device is VPN-eligible.
     * Otherwise it does nothing.
     */
    public static void restartVpnIfNeeded(Context context) {
        boolean connected = VpnUtil.isVpnConnected(context);
        if (FeatureGate.isEnabled(context, FeatureGate.FeatureType.CONTENT_SHIELD) &&
                !connected && WtpSettings.getInstance().isVpnStatus() &&
                !VpnUtil.isVpnOn() &&
                !VpnUtil.isTransitioning() &&
                VpnUtil.getBlockedApps(context).size() > 0 &&
                ContentShieldUtil.isEnabled() &&
                ViewUtil.isVpnEligible(context)) {
            Logger.info("restart vpn service ...");
            VpnAgentActivity.start(context, true);
        }
    }

    @Override
    public boolean init() {
        Context context = AppContextProvider.getAppContext(AppContextHolder.appContextKey);
        boolean ret = AppContextProvider.registerAction(new RegisterWtpAction());
        runBackgroundSync(context);

        ScamPatternUpdater.init(context);

        //Clear older history
        WtpProvider.getRepository(context).deleteHistoryBefore(System.currentTimeMillis() - 86400000L * 365);

        //Update app usage
        UsageRepositoryFactory.getRepository(context).refreshStartTime();

        //Add modules
        ModuleBase wtp = new BrowserMonitor();
        // Each key routes a BrowserMonitor event to the handler registered for it; the
        // accessibility-destroyed handler only reports success.
        wtp.registerAction(BrowserMonitor.blockedActionKey, new BlockedUrlAction());
        wtp.registerAction(BrowserMonitor.historyCheckActionKey, new CrawlUrlAction());
        wtp.registerAction(BrowserMonitor.accessibilityDestroyedKey, new Action() {
            @Override
            public boolean init() {
                return true;
            }
        });
        wtp.registerAction(BrowserMonitor.showToastKey, new Action() {
            @Override
            public boolean init() {
                // Packages matched by GooglePlayAccessibility get the pre-install toast; any other
                // package gets the browser toast.
                String browserPkgName = getValue(WtpSettingKeys.browserPkgNameKey);
                if (GooglePlayAccessibility.isTargetPackage(browserPkgName)) {
                    ViewUtil.showPreInstallToast(context,
                            R.drawable.img_preinstall_toast_logo,
                            R.string.pre_install_hint,
                            Toast.LENGTH_LONG);
                } else {
                    ViewUtil.showToast(context, R.drawable.ico_notifi, R.string.wtp_browser_toast,
                            Toast.LENGTH_LONG);
                }

                return true;
            }
        });

        wtp.registerAction(BrowserMonitor.popUpActionKey, new Action() {
            @Override
            public boolean init() {
                String getPkgName = getValue(WtpSettingKeys.googlePlayAppNameKey);
                String getPkgDeveloper = getValue(WtpSettingKeys.googlePlayAppDevKey);
                boolean popUpSwitch = getValue(WtpSettingKeys.googlePlayShowPopUpKey);
                boolean trackSwitch = getValue(WtpSettingKeys.googlePlayTrackUnknownKey);

                // The popup is shown only when the event asks for it and the pre-install switch is
                // on. Above Android N it also needs the permission PermissionUtil checks, and
                // without it nothing is shown or hidden. Any other case unregisters the dismiss
                // receiver and hides the popup.
                if (popUpSwitch && AppPrefs.getPreInstallSwitchStatus()) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N &&
                            !PermissionUtil.hasPermission(context)) {
                        // don't need show pop up windows logic
                    } else {
                        WindowUtils.registerDismissReceiver(context);
                        WindowUtils.showPopupWindow(context, getPkgName, getPkgDeveloper);
                    }
                } else {
                    WindowUtils.unregisterDismissReceiver(context);
                    WindowUtils.hidePopupWindow();
                }

                if (trackSwitch) {
                    // Stays empty when the Play Store package is not found, and the event is still
                    // logged with that empty version.
                    String googlePlayVersionName = "";
                    if (context != null) {
                        try {
                            PackageInfo pi = context.getPackageManager()
                                    .getPackageInfo("com.android.vending", 0);
                            googlePlayVersionName = pi.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    FirebaseEventTracker
                            .getInstance(context)
                            .logPreinstallNotWork(googlePlayVersionName);
                }
                return true;
            }
        });

        // Started before the three listeners below are added. Each listener reports active only
        // while the content shield feature is enabled.
        wtp.start();

        //Add listeners
        wtp.registerListener("KeyCheckRuntime", new StateListener() {
            @Override
            public boolean isActive(String key, String ui) {
                return FeatureGate.isEnabled(context, FeatureGate.FeatureType.CONTENT_SHIELD);
            }
        });

        wtp.registerListener("LicenseCheck4Im", new StateListener() {
            @Override
            public boolean isActive(String key, String ui) {
                return FeatureGate.isEnabled(context, FeatureGate.FeatureType.CONTENT_SHIELD);
            }
        });

        wtp.registerListener("LicenseCheck4Wtp", new StateListener() {
            @Override
            public boolean isActive(String key, String ui) {
                return FeatureGate.isEnabled(context, FeatureGate.FeatureType.CONTENT_SHIELD);
            }
        });

        // Success requires both the action registration and the module's readiness.
        ret = ret && wtp.isReady();
        AppContextProvider.registerModule(AppContextHolder.moduleKey, wtp);

        // On Android N and later, a first VPN check runs 500 ms after startup, once per process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            scheduleRestartVpn(context);
        }
        return ret;
    }
}
