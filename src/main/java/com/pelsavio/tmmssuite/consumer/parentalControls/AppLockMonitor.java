/*
 * Keeps a single monitor that decides when to cover a foreground app with a lock screen.
 * attachLockService must run first: it registers the monitor with a ScanSummary agent, builds
 * lockViews, and loads every package saved under "SHAREDPREFS_APP_LOCKED" into appStates with an
 * "app_lock_state" of 0. The agent then reports foreground packages to onPackageChanged, which
 * filters them. For a locked app whose state allows it, onPackageChanged sets state 1 and posts
 * the package to a main-thread handler. handleLockRequest then shows either an overlay view
 * (showLockScreenView) or a lock activity. Unlock callbacks set state 2 and run the failure
 * counter, and the reset methods return every state to 0 and drop the overlays.
 */
package com.pelsavio.tmmssuite.consumer.parentalControls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.billingsecurity.launcher.ScanSummary;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.MainService;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppLockMonitor implements ScanSummary.AppChangeListener {

    /**
     * Agent that feeds foreground changes to onPackageChanged. It is null until attachLockService
     * or checkLockAfterScreenUnlocked sets it, and detachLockService sets it back to null.
     */
    private ScanSummary lockService = null;

    private static final String MONITOR_TAG = "AppLockMonitor";

    private static AppLockMonitor instance;
    /**
     * Application context cached by getInstance, used for prefs, dialogs, toasts and starting
     * activities.
     */
    private static Context appContext;

    private static String selfPackageName;
    /**
     * Keys are locked package names and values are maps holding "app_lock_state". The code uses 0
     * (fresh or reset), 1 (lock requested), 2 (unlocked) and 3 (set by the overlay's lock action).
     * Until attachLockService runs this is null, and the state setters do nothing.
     */
    private Map<String, Object> appStates = null;
    /**
     * Last foreground package accepted by onPackageChanged, compared against the next one to spot
     * repeats and the phone-to-dialer hand-off.
     */
    private String preLockedApp = null;
    private String dialerPackage = null;
    /**
     * One overlay view per package currently shown. Entries leave when that view reports a lock
     * action or an unlock, or all at once in resetLockScreenViews.
     */
    private Map<String, AppLockScreenAddView> lockViews = null;
    /**
     * One-shot flag set by requestFingerprintUnlock and cleared by whichever lock path (overlay or
     * activity) runs next.
     */
    private boolean fingerprintUnlockByScreenOn = false;

    private AppLockMonitor() {
    }

    /**
     * Lazily creates the singleton and, only on that first call, caches the app context and this
     * app's package name. Synchronized so concurrent callers share one instance.
     */
    public synchronized static AppLockMonitor getInstance() {
        if (instance == null) {
            instance = new AppLockMonitor();
            appContext = AppContextProvider.getAppContext(AppContextHolder.appContext);
            selfPackageName = new SoftReference<>(appContext.getApplicationContext()).get().getPackageName();
        }
        return instance;
    }

    /**
     * From Android O onward apps must use TYPE_APPLICATION_OVERLAY for windows over other apps, so
     * the type is chosen by API level. If setting it throws, the exception is printed and the
     * dialog keeps its default type.
     */
    public static void setOverlayWindowType(Dialog dialog) {
        try {
            Window window = dialog.getWindow();
            if (window != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                } else {
                    window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the billing agent only when all of these hold: at least one app is saved as locked,
     * the switch is on, the license is not valid, and usage access, overlay permission or lock
     * capability is present. Returns true whether or not it attached.
     */
    public synchronized static boolean lockIfNeeded(Context context) {
        SharedPreferences settings = context.getSharedPreferences("SHAREDPREFS_APP_LOCKED", 0);
        if (0 < settings.getAll().size()
            && (AppPrefs.getAppLockSwitchEnableState())) {

            if (!LicenseFacade.isLicenseValid(context) &&
                    ((PermissionUtil.hasAccessPermission(context)) ||
                            (PermissionUtil.hasOverlayPermission(context) || ViewUtil.isLockCapable()))) {
                getInstance().attachLockService(MainService.getBillingAgent());
            }
        }
        return true;
    }

    /**
     * Counting applies only while AppPrefs.getAppLockPasswordValue() is null. Example: a stored
     * count of 4 becomes 5, which resets the count to 0, shows the reset dialog and returns true.
     * A stored 6 becomes 7 and is pinned back to 6, so the dialog never reappears until something
     * stores a lower value.
     */
    public static boolean checkUnlockFailures(final Context context, final boolean finishWhenClose) {
        Logger.log(MONITOR_TAG, "checkPinPatternHint:" + AppPrefs.getAppLockPasswordValue());
        if (null == AppPrefs.getAppLockPasswordValue()) {
            int unlockCount = AppPrefs.getAppLockUnlockCount();
            unlockCount++;
            Logger.log(MONITOR_TAG, "unlockCount: " + unlockCount);
            if (unlockCount == 5) {  // error time is 5
                Logger.log(MONITOR_TAG, "showResetPasswordDialog");
                AppPrefs.setAppLockUnlockCount(0);//after reset,RESET num is 0
                Logger.log(MONITOR_TAG, "unlockCount num: " + AppPrefs.getAppLockUnlockCount());
                showResetPasswordDialog(context, finishWhenClose);
                return true;
            } else if (unlockCount > 5) { //after first time ,it will set unlock count to 6
                // A count of 6 is also what the reset dialog's checkbox writes, so it works as a
                // marker that suppresses the dialog.
                AppPrefs.setAppLockUnlockCount(6);
            } else {
                AppPrefs.setAppLockUnlockCount(unlockCount);
                Logger.log(MONITOR_TAG, "setAppLockUnlockCount");
            }
        }
        return false;
    }

    public synchronized static ScanSummary getLockService() {
        // Returns null both when no monitor exists yet and when the monitor is not attached to an
        // agent.
        return getExistingInstance() == null ? null : getExistingInstance().lockService;
    }

    /**
     * Maps LG's easy settings package onto the standard settings package, so the system-settings
     * rules in onPackageChanged apply to both. Any other name, including null or empty, is
     * returned unchanged.
     */
    private String normalizePackageName(String pkgName) {
        String mappedPackage = pkgName;

        if (!TextUtils.isEmpty(pkgName)) {
            if (pkgName.equals("com.lge.settings.easy")) {   // Treat LG easy settings as system settings.
                mappedPackage = "com.android.settings";
            }
        }
        return mappedPackage;
    }

    /**
     * Builds an overlay dialog with pattern and PIN options, each of which opens its activity in a
     * new task because the context may not be an Activity. Closing the dialog by any route also
     * finishes the host when finishWhenClose is set and the context is an Activity.
     */
    private static void showResetPasswordDialog(final Context context, final boolean finishWhenClose) {

        Dialog2.AlertDialogBuilder builder = new Dialog2.AlertDialogBuilder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.app_lock_forget_password_reset_password, null);
        builder.setView(view);

        final Dialog2 dialog = builder.create();
        setOverlayWindowType(dialog);

        final RelativeLayout patternLayout = (RelativeLayout) view.findViewById(R.id.layout_pattern);
        patternLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                patternLayout.setBackgroundColor(context.getResources().getColor(R.color.app_lock_layout_click));

                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(context, APPLockPatternActivity.class);
                context.startActivity(intent);
                dialog.dismiss();
                if (finishWhenClose && context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });

        final RelativeLayout pinLayout = (RelativeLayout) view.findViewById(R.id.layout_pin);
        pinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinLayout.setBackgroundColor(context.getResources().getColor(R.color.app_lock_layout_click));

                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(context, APPLockPincodeActivity.class);
                context.startActivity(intent);
                dialog.dismiss();
                if (finishWhenClose && context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });

        final ImageView checkImage = (ImageView) view.findViewById(R.id.img_check);
        final RelativeLayout layoutCheck = (RelativeLayout) view.findViewById(R.id.layout_check);
        // Toggles the "don't show again" state through the failure counter. A count above 5 is
        // cleared to 0 with an unchecked box; otherwise 6 is stored with a checked box, which
        // keeps checkUnlockFailures from reaching 5 again.
        layoutCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                int unlockCount = AppPrefs.getAppLockUnlockCount();
                Logger.log(MONITOR_TAG, "checkPinPatternHint layoutCheck:" + unlockCount);
                if (unlockCount > 5) {
                    checkImage.setImageResource(R.drawable.btn_checkbox_uncheck);
                    AppPrefs.setAppLockUnlockCount(0);
                } else {
                    checkImage.setImageResource(R.drawable.btn_checkbox_checked);
                    AppPrefs.setAppLockUnlockCount(6);
                }
            }
        });

        final TextView closeText = (TextView) view.findViewById(R.id.tv_close);
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeText.setBackgroundColor(context.getResources().getColor(R.color.app_lock_layout_click));
                dialog.dismiss();
                if (finishWhenClose && context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });

        // Back or outside-touch cancellation follows the same dismiss-and-finish path as the close
        // text.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog1) {
                dialog.dismiss();
                if (finishWhenClose && context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
        dialog.show();
    }


    public synchronized static AppLockMonitor getExistingInstance() {
        return instance;
    }

    /**
     * Returns true only for packages present as keys in appStates; it is called after
     * attachLockService has created that map.
     */
    private Boolean isAppLocked(String pkgName) {
        Boolean ret = false;
        if (appStates.containsKey(pkgName)) {
            ret = true;
        }
        return ret;
    }

    /**
     * Asks the package manager for activities handling ACTION_DIAL. For each candidate package, it
     * loads that package's preferred activities and returns the first preferred component whose
     * filter has ACTION_DIAL. It returns null when none matches, and attachLockService then
     * substitutes a fixed dialer package.
     */
    private String findDialerPackage(Context context) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        List<IntentFilter> intentList = new ArrayList<>();
        List<ComponentName> preferredComponentNames = new ArrayList<>();
        String dialerPackage = null;
        PackageManager pm = context.getPackageManager();

        List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null) {
            for (int i = 0; i < resolveInfo.size(); ++i) {
                ResolveInfo ri = resolveInfo.get(i);
                String pkgName = ri.activityInfo.packageName;
                if (!TextUtils.isEmpty(pkgName)) {
                    pm.getPreferredActivities(intentList, preferredComponentNames, pkgName);
                    int len = preferredComponentNames.size();
                    Logger.log(MONITOR_TAG, "ACTION_DIAL launcher pkgname:" + pkgName + ";len:" + len);
                    for (int k = 0; k < len; ++k) {
                        IntentFilter filter = intentList.get(k);
                        if (filter.hasAction(Intent.ACTION_DIAL)) {
                            Logger.log(MONITOR_TAG, "ACTION_DIAL launcher pkgname:" + preferredComponentNames.get(
                                    k).getPackageName());
                            return preferredComponentNames.get(k).getPackageName();
                        }
                    }
                }
            }
        }
        return dialerPackage;
    }

    /**
     * Runs on the main thread through lockHandler. When the license is valid it detaches the agent
     * instead of locking.
     */
    private void handleLockRequest(String pkgName) {
        // disable AppLock when the license is valid.
        if (LicenseFacade.isLicenseValid(appContext)) {
            detachLockService();
            return;
        }

        Logger.log(MONITOR_TAG, "lockApp: " + pkgName);

        // The overlay path needs a phone-class device, a supported model and overlay permission.
        // All other cases fall back to the full-screen lock activity.
        if (!ViewUtil.isTabletDevice() && !ViewUtil.isWatchDevice() && isLockSupported()
                && PermissionUtil.hasOverlayPermission(appContext)) {
            showLockScreenView(pkgName);
        } else {
            startLockActivity(pkgName);
        }
    }

    /**
     * Returns true only for one specific manufacturer and model pair; isLockSupported treats that
     * device as unsupported.
     */
    public static boolean isExcludedDevice() {
        boolean isExcluded = false;
        String deviceModel = Build.MODEL;
        String deviceManufacturer = Build.MANUFACTURER;
        if (!TextUtils.isEmpty(deviceManufacturer) && deviceManufacturer.equals("FUJITSU TOSHIBA MOBILE COMMUNICATIONS LIMITED")) {
            if (!TextUtils.isEmpty(deviceModel) && deviceModel.equals("IS12F")) {
                isExcluded = true;
            }
        }
        return isExcluded;
    }


    /**
     * Proceeds only with overlay permission and when ViewUtil.isScreenLocked() returns false.
     */
    private synchronized void showLockScreenView(final String pkgName) {
        if (!PermissionUtil.hasOverlayPermission(appContext)) {
            return;
        }
        if (ViewUtil.isScreenLocked(appContext)) {
            Logger.log(MONITOR_TAG, "Ignore locking : " + pkgName + " since ScreenLocked");
            return;
        }
        AppLockScreenAddView addView;
        // A package that already has an overlay reuses it, so repeated lock requests re-lock the
        // same view instead of stacking new ones.
        if (lockViews.containsKey(pkgName)) {
            addView = lockViews.get(pkgName);
            Logger.log(MONITOR_TAG, "Obtain old addView: " + addView + " since already locked");
        } else {
            addView = new AppLockScreenAddView();
            addView.init(pkgName, new AppLockScreenAddView.LockActionListener() {
                @Override
                public void onLockAction(String packageName, int result) {
                    // The view reports its own lock action: the view is dropped from the map and
                    // the package state becomes 3. State 3 is not 2, so the next foreground change
                    // locks again.
                    lockViews.remove(packageName);
                    int state = 3;
                    getInstance().setAppLockState(packageName, state);
                }

                @Override
                public void onUnlockResult(String packageName, boolean isForgetPassword) {
                    AppLockMonitor monitor = getInstance();
                    int state;

                    state = 2;
                    monitor.setAppLockState(packageName, state);
                    Logger.log(MONITOR_TAG, "checkPinPatternHint: onUnlockSuccess");
                    checkUnlockFailures(appContext, false);
                    if (isForgetPassword) {
                        showResetPasswordSuccessDialog();
                    } else {
                        Toast.makeText(appContext, R.string.app_lock_unlock_by_correct_password, Toast.LENGTH_LONG).show();
                    }
                    lockViews.remove(packageName);
                }
            });
            lockViews.put(pkgName, addView);
            Logger.log(MONITOR_TAG, "Create addView: " + addView);
        }

        Logger.warn(MONITOR_TAG, "mFingerprintUnlockByScreenOn: " + fingerprintUnlockByScreenOn);
        // The fingerprint request is consumed here so that only this one lock presentation enables
        // it.
        if (fingerprintUnlockByScreenOn) {
            addView.enableFingerprintByScreenOn();
            fingerprintUnlockByScreenOn = false;
        }

        addView.lockApp();
    }

    /**
     * Starts the lock activity from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
     * NO_HISTORY keeps it off the back stack. The package and the one-shot fingerprint flag travel
     * as extras.
     */
    private void startLockActivity(String pkgName) {
        // start lock activity
        Intent intent = new Intent();
        intent.setClass(appContext, APPLockScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("PKG_NAME", pkgName);

        if (fingerprintUnlockByScreenOn) {
            fingerprintUnlockByScreenOn = false;
            intent.putExtra("fingerprint_unlock_by_screen_on", true);
        }
        appContext.startActivity(intent);
    }

    /**
     * Compares the manufacturer case-insensitively against two brands; onPackageChanged delays the
     * lock message by 700 ms for them.
     */
    private boolean isDelayLockDevice() {
        String deviceManufacturer = Build.MANUFACTURER;
        if (TextUtils.isEmpty(deviceManufacturer)) {
            return false;
        }

        if (TextUtils.equals(deviceManufacturer.toLowerCase(), "asus".toLowerCase())
                || TextUtils.equals(deviceManufacturer.toLowerCase(), "HUAWEI".toLowerCase())) {
            return true;
        }
        return false;
    }

    @SuppressLint("HandlerLeak")
    private Handler lockHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            String pkgName = (String) msg.obj;
            handleLockRequest(pkgName);
        }
    };


    /**
     * Shown after a forgotten password is reset. Dismissing the dialog, through OK or otherwise,
     * shows the same unlock toast as a normal unlock.
     */
    private void showResetPasswordSuccessDialog() {
        if (null == appContext) {
            appContext = AppContextProvider.getAppContext(AppContextHolder.appContext);
        }

        Dialog2.AlertDialogBuilder builder = new Dialog2.AlertDialogBuilder(appContext, R.style.Theme_Transparent_Dialog);
        builder.setMessage(appContext.getString(R.string.app_lock_reset_password_dialog_reset) + "\n\n" + appContext.getString(R.string.app_lock_reset_password_dialog_new_password))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final Dialog2 dialog = builder.create();
        setOverlayWindowType(dialog);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Toast.makeText(appContext, R.string.app_lock_unlock_by_correct_password, Toast.LENGTH_LONG).show();
            }
        });
        dialog.show();
    }


    /**
     * Always refreshes the dialer package, but registers with the agent only when none is held and
     * the agent is non-null. lockViews and appStates are built only once, so calling this again
     * does not reload the saved locked list.
     */
    public synchronized void attachLockService(ScanSummary agent) {
        dialerPackage = findDialerPackage(appContext);
        if (TextUtils.isEmpty(dialerPackage)) {
            dialerPackage = "com.google.android.dialer";
        }
        if (lockService == null && agent != null) {
            lockService = agent;
            lockService.addListener(this);
            lockService.setCallback(this);
        }

        if (null == lockViews) {
            lockViews = new HashMap<>();
        }

        if (null == appStates) {
            appStates = new HashMap<>();
            Map<String, ?> lockedApps = appContext.getSharedPreferences("SHAREDPREFS_APP_LOCKED", Context.MODE_PRIVATE).getAll();


            // Only the keys of the saved prefs matter; each locked package starts unlocked-pending
            // with state 0.
            for (Map.Entry<String, ?> entry : lockedApps.entrySet()) {
                Map<String, Object> data = new HashMap<>();
                data.put("app_lock_state", 0);
                appStates.put(entry.getKey(), data);

            }
        }
    }

    public void removeAppState(String pkgName) {
        if (appStates != null) {
            appStates.remove(pkgName);
        }
    }

    /**
     * Ignores packages not already in appStates, so it cannot add new locked apps.
     */
    public void setAppLockState(String pkgName, int state) {
        if (appStates != null) {
            Map<String, Object> data = (Map<String, Object>) appStates.get(pkgName);
            if (null != data) {
                data.put("app_lock_state", state);
            }
        }
    }

    @Override
    public void onPackageChanged(String componentPkgName, String className) {
        Logger.log(MONITOR_TAG, "onTaskChanged pkgName: " + componentPkgName + ", PreLockApp: " + preLockedApp);

        if (!TextUtils.isEmpty(componentPkgName) && !componentPkgName.equals(selfPackageName)) {

            if (!AppPrefs.getAppLockSwitchEnableState()) {
                return;
            }

            String pkgName = normalizePackageName(componentPkgName);

            // Moving from the phone app to the default dialer counts as the same call flow. The
            // method returns before preLockedApp is updated, so the dialer is not locked.
            if (!TextUtils.isEmpty(preLockedApp) && !TextUtils.isEmpty(pkgName) && preLockedApp.equals("com.android.phone") && pkgName.equals(dialerPackage)) {
                return;
            }

            String previousApp = preLockedApp;
            preLockedApp = pkgName;

            // clear enterSysSetting value when status change to leave system setting
            if (!pkgName.equals(selfPackageName) && !pkgName.equals("com.android.settings")) {
                AppPrefs.setTmmsEnterSysSetting(false);
            }

            if (pkgName.equals("com.android.settings") && AppPrefs.getTmmsEnterSysSetting()) {
                return;
            }

            if (isAppLocked(pkgName)) {
                Map<String, Object> lockedAppState = (Map<String, Object>) appStates.get(pkgName);
                if (lockedAppState == null) return;
                int appLockstate = (int) lockedAppState.get("app_lock_state");

                Logger.log(MONITOR_TAG, "onTaskChanged lock app: " + pkgName + ", state: " + ((Map<String, Object>) appStates.get(pkgName)).get("app_lock_state"));

                // States 0 and 3 always trigger a lock, and state 2 never does. State 1 re-locks
                // only when ViewUtil.isLockCapable() is true. For example, an app at state 0 moves
                // to 1 and its package is posted to lockHandler.
                if (2 != appLockstate && (1 != appLockstate || ViewUtil.isLockCapable())) {
                    lockedAppState.put("app_lock_state", 1);

                    final Message msg = new Message();
                    msg.obj = pkgName;
                    Logger.log(MONITOR_TAG, "onTaskChanged lock app: " + pkgName + ", new_state: " + lockedAppState.get("app_lock_state"));
                    if (isDelayLockDevice()) {
                        Logger.error(MONITOR_TAG, "Delay to send lock msg1: " + pkgName);
                        lockHandler.sendMessageDelayed(msg, 700);
                    } else {
                        lockHandler.sendMessage(msg);
                    }
                }

                // On models without overlay support, an app already at state 1 that comes to the
                // foreground again is re-posted, so the lock activity is shown again.
                if (1 == appLockstate && previousApp.equals(pkgName) && !isLockSupported()) {
                    Logger.log(MONITOR_TAG, "Delay to send lock msg2: " + pkgName);

                    final Message msg = new Message();
                    msg.obj = pkgName;
                    lockHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Reads "package_name" from the map and adds it with state 0, replacing any existing state for
     * that package. This app's own package is never added, and nothing happens before
     * attachLockService.
     */
    public void addAppState(Map<String, Object> pkgInfo) {
        if (appStates != null) {
            String pkgName = (String) pkgInfo.get("package_name");
            if (pkgName.equals("com.pelsavio.tmmspersonal.apac")) {
                return;
            }

            Map<String, Object> data = new HashMap<>();
            data.put("app_lock_state", 0);

            appStates.put(pkgName, data);
        }
    }

    /**
     * Uses the same gate as lockIfNeeded. It adopts the billing agent only when none is held,
     * without registering a listener, and then asks the agent to schedule its unlock check.
     */
    public void checkLockAfterScreenUnlocked(Context context) {
        Logger.log(MONITOR_TAG, "checkLockAfterScreenUnlocked");
        SharedPreferences settings = context.getSharedPreferences("SHAREDPREFS_APP_LOCKED", 0);
        if (settings.getAll().size() > 0
                && (AppPrefs.getAppLockSwitchEnableState())) {

            if (!LicenseFacade.isLicenseValid(context) &&
                    ((PermissionUtil.hasAccessPermission(context)) ||
                            (PermissionUtil.hasOverlayPermission(context) || ViewUtil.isLockCapable()))) {
                ScanSummary tmp = MainService.getBillingAgent();
                if (lockService == null && tmp != null) {
                    lockService = tmp;
                }
                if (lockService != null) {
                    lockService.scheduleUnlockCheck();
                }
            }
        }
    }

    /**
     * Only unregisters and drops the agent. appStates and lockViews are kept, so a later attach
     * resumes with the existing states.
     */
    public synchronized void detachLockService() {
        if (lockService != null) {
            lockService.removeListener(this);
            lockService = null;
        }
    }

    public void resetAllStates() {
        Logger.log(MONITOR_TAG, "resetAllStates");
        if (appStates != null) {
            Iterator it = appStates.entrySet().iterator();
            while (it.hasNext()) {
                Map<String, Object> item = (Map<String, Object>) ((Map.Entry) it.next()).getValue();
                item.put("app_lock_state", 0);
            }
        }
    }

    /**
     * Asks every overlay to unlock after a 5 ms delay, then empties the map so the next lock
     * creates fresh views.
     */
    public void resetLockScreenViews() {
        Logger.log(MONITOR_TAG, "resetLockScreenAddView");
        if (lockViews != null && !lockViews.isEmpty()) {
            Collection<AppLockScreenAddView> wraps = lockViews.values();
            for (AppLockScreenAddView addView : wraps) {
                addView.unlockDelayed(5L);
            }
            lockViews.clear();
        }
    }

    public void resetAllApps() {
        Logger.log(MONITOR_TAG, "resetAllApps");
        resetAllStates();
        resetLockScreenViews();
    }

    /**
     * Counts saved locked packages that are currently installed, with this app's package treated
     * as installed. Example: prefs hold A, B and this app, and only A is installed, so the result
     * is 2.
     */
    public int countLockedApps() {
        List<String> installedApps = PackageUtils.getPackageNames(instance.appContext, true);
        installedApps.add("com.pelsavio.tmmspersonal.apac");
        int ret = 0;

        Set<String> lockedApps = instance.appContext.getSharedPreferences("SHAREDPREFS_APP_LOCKED", Context.MODE_PRIVATE).getAll().keySet();

        for (String s : lockedApps) {
            if (installedApps.contains(s)) {
                ret++;
            }
        }

        return ret;
    }

    public Map<String, Object> getAppStates() {
        return appStates;
    }

    /**
     * Models failing this check never get the overlay path, and onPackageChanged re-posts lock
     * requests for them.
     */
    public boolean isLockSupported() {
        // filter unsupported model
        return !isExcludedDevice()
                && !ViewUtil.isDeviceModel("HUAWEI", "U8860")
                && !ViewUtil.isDeviceModel("OPPO", "CPH1607")
                && !ViewUtil.isDeviceModel("Xiaomi", "MI 5");
    }

    public void requestFingerprintUnlock() {
        fingerprintUnlockByScreenOn = true;
    }
}
