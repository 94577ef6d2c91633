/*
 * Decides when to cover its host activity with a password lock, and reacts to how the user answers
 * it. The host builds it in onCreate, calls startChecking, forwards onActivityResult and
 * saveState, and calls detach when done. checkLock runs a chain of early exits, then shows either
 * an overlay view or APPLockScreenActivity. It uses the AppPrefs self protection state as a
 * session flag, which each lock result and each screen off clears. Screen broadcasts rerun the
 * check on screen on when a check is pending, and reset the unlocked state on screen off, so each
 * screen session asks for the password again.
 */
package com.pelsavio.tmmssuite.consumer.parentalControls;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

// Shows the app lock screen on top of an activity while self protection is on
public class SelfLockChecker {
    /**
     * Chooses the title and icon in applyFeatureStyle and is the package handed to the lock
     * screen; setProtectedPackage changes it.
     */
    private String protectedPackage = "com.pelsavio.tmms.self";
    /**
     * Set once the user unlocks, and while it is true checkLock shows nothing; it is kept across
     * activity recreation and cleared on screen off.
     */
    private boolean lockEver = false;
    /**
     * Set by startChecking so that a screen on broadcast repeats checkLock; clearPending and
     * detach clear it.
     */
    private boolean checkPending = false;
    private boolean screenOff = false;
    private boolean checkEnabled = true;
    private boolean useIntentExtra = false;
    /**
     * Set on screen on and consumed by the next lock screen shown, which is then told to offer
     * fingerprint unlock.
     */
    private boolean fingerprintUnlockPending = false;
    private AppLockScreenAddView lockScreen = null;
    private AppLockScreenAddView.LockActionListener lockScreenListener = null;
    private BroadcastReceiver screenReceiver = null;
    /**
     * Static, so an unlock in one checker also skips the lazy check in every other instance until
     * screen off or resetLazyCheck clears it.
     */
    private static boolean lazyChecked = false;
    private boolean lazyCheckEnabled = true;
    private Activity activity;
    private NetworkJobManager jobManager;
    private boolean checkSuspended = false;
    /**
     * Only restored from saved state here; while it is true, checkLock returns before showing any
     * lock.
     */
    private boolean firstPasswordSetup = false;

    public SelfLockChecker(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;

        jobManager = NetworkJobManager.getInstance(this.activity.getApplicationContext());
        // A recreated activity restores lockEver, so a rotation does not ask again. A fresh start
        // clears the stored session flag, because a stale true would make checkLock skip the lock.
        if (savedInstanceState != null) {
            lockEver = savedInstanceState.getBoolean("KEY_LOCK_EVER", false);
            firstPasswordSetup = savedInstanceState.getBoolean("KEY_FIRST_PASSWORD_SETUP_IN_PROGRESS", false);
        } else {
            AppPrefs.setPcSelfProtectionState(false);
        }

        // Stays registered until detach, which must run while activity is still set, since
        // unregistering goes through the activity.
        registerScreenReceiver();
    }

    public static synchronized void resetLazyCheck() {
        lazyChecked = false;
    }

    /**
     * Used just before finish to hide the content; flags is assigned rather than ORed, so
     * FLAG_KEEP_SCREEN_ON becomes the only flag in the copied attributes.
     */
    private void setWindowAlpha(float alpha) {
        if (activity != null && activity.getWindow() != null) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            lp.alpha = alpha;
            activity.getWindow().setAttributes(lp);
        }
    }

    /**
     * A null view or a resource id of 0 or below leaves that view unchanged.
     */
    public static void applyTitleAndIcon(TextView titleView, int titleStringId, ImageView iconImageView, int iconDrawable) {
        if (titleView != null && titleStringId > 0) {
            titleView.setText(titleStringId);
        }
        if (iconImageView != null && iconDrawable > 0) {
            iconImageView.setImageResource(iconDrawable);
        }
    }

    public static void applyFeatureStyle(String protectedPackage, TextView title, ImageView icon) {

        int titleResourceId;
        int iconResourceId;

        // Only the three known packages get a style, and any other package returns with the views
        // untouched; a null package throws on equals.
        if (protectedPackage.equals("com.pelsavio.tmms.pc")) {
            titleResourceId = R.string.parental_controls;
            iconResourceId = R.drawable.ico_feature_parental_control;
        } else if (protectedPackage.equals("com.pelsavio.tmms.ldp")) {
            titleResourceId = R.string.antitheft_title;
            iconResourceId = R.drawable.ico_feature_threat_ldp;
        } else if (protectedPackage.equals("com.pelsavio.tmms.self")) {
            titleResourceId = com.pelsavio.trendvpn.R.string.app_name;
            iconResourceId = R.drawable.ic_launch;
        } else {
            return;
        }
        applyTitleAndIcon(title, titleResourceId, icon, iconResourceId);
    }

    /**
     * Accepts exactly the three packages that applyFeatureStyle styles.
     */
    public static boolean isSelfLockPackage(String protectedPackage) {
        return protectedPackage.equals("com.pelsavio.tmms.pc")
                || protectedPackage.equals("com.pelsavio.tmms.ldp")
                || protectedPackage.equals("com.pelsavio.tmms.self");
    }

    private synchronized void showLockScreen(String protectedPackage) {
        Logger.log("SelfLockChecker", "show lock screen");

        // The listener is built once and reused, unless setLockScreenListener already supplied
        // one, in which case that listener receives the results; the overlay view itself is new on
        // every call.
        if (lockScreenListener == null) {
            lockScreenListener = new AppLockScreenAddView.LockActionListener() {
                @Override
                public void onLockAction(String packageName, int result) {
                    onLockScreenResult(packageName, result);
                }

                @Override
                public void onUnlockResult(String packageName, boolean isResetPassword) {
                    onLockScreenUnlocked(packageName, isResetPassword);
                }
            };
        }

        lockScreen = new AppLockScreenAddView();
        lockScreen.init(protectedPackage, lockScreenListener);

        // The flag is consumed, so only the first lock after a screen on gets fingerprint unlock
        // enabled.
        if (fingerprintUnlockPending) {
            lockScreen.enableFingerprintByScreenOn();
            fingerprintUnlockPending = false;
        }

        lockScreen.lockApp();
    }

    /**
     * Fallback when overlays cannot be drawn; request code 7139 is what onActivityResult matches
     * to read the answer.
     */
    private void showLockScreenActivity(String protectedPackage) {
        Logger.log("SelfLockChecker", "show lock screen by activity");

        Intent passwordIntent = new Intent();
        passwordIntent.setClass(activity, APPLockScreenActivity.class);

        passwordIntent.putExtra("PKG_NAME", protectedPackage);
        if (fingerprintUnlockPending) {
            fingerprintUnlockPending = false;
            passwordIntent.putExtra("fingerprint_unlock_by_screen_on", true);
        }
        activity.startActivityForResult(passwordIntent, 7139);
    }

    private void registerScreenReceiver() {
        if (null == screenReceiver) {
            screenReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    if (context == null || intent == null
                            || intent.getAction() == null) {
                        return;
                    }

                    String action = intent.getAction();
                    if (TextUtils.isEmpty(action))
                        return;

                    // Screen on ends the screen off block and reruns the check only if
                    // startChecking armed it.
                    if (action.equals(Intent.ACTION_SCREEN_ON)) {
                        screenOff = false;
                        fingerprintUnlockPending = true;
                        if (checkPending) {
                            checkLock();
                        }
                    } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                        // Screen off drops the unlock (lockEver and the shared lazyChecked),
                        // removes any overlay and clears the session flag, so the next checkLock
                        // after screen on locks again.
                        lockEver = false;
                        lazyChecked = false;
                        screenOff = true;
                        if (lockScreen != null) {
                            lockScreen.unlock();
                        }

                        AppPrefs.setPcSelfProtectionState(false);
                    }
                }
            };
        }

        // Screen on and off broadcasts reach only receivers registered at runtime, so registration
        // is done here in code.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        activity.registerReceiver(screenReceiver, filter);
    }

    private void unregisterScreenReceiver() {
        if (screenReceiver != null) {
            try {
                activity.unregisterReceiver(screenReceiver);
            } catch (Exception e) { // Just catch, it's OK to happen e.g.
                // it is never registered
                e.printStackTrace();
            }
            // Cleared so that a later registerScreenReceiver builds a new receiver.
            screenReceiver = null;
        }
    }

    private void showPasswordResetDialog() {
        Dialog2.AlertDialogBuilder builder = new Dialog2.AlertDialogBuilder(activity, R.style.Theme_Transparent_Dialog);
        builder.setMessage(R.string.pc_pattern_pin_reset_toast)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

        builder.create().show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 7139 is handled, and the session flag is cleared for every result code.
        // Code 101 hides and finishes the host, 100 marks it unlocked, and 102 marks it unlocked
        // and shows the password reset notice. Any other code leaves it locked, so a later
        // checkLock can ask again.
        if (requestCode == 7139) {
            if (activity == null) {
                return;
            }

            AppPrefs.setPcSelfProtectionState(false);

            if (resultCode == 101) {
                setWindowAlpha(0.0f);
                activity.finish();
            } else if (resultCode == 100) {
                lockEver = true;
                lazyChecked = true;
            } else if (resultCode == 102) {
                lockEver = true;
                lazyChecked = true;

                showPasswordResetDialog();
            }
        }
    }

    public void saveState(Bundle outState) {
        // The keys must match the ones the constructor reads back.
        outState.putBoolean("KEY_LOCK_EVER", lockEver);
        outState.putBoolean("KEY_FIRST_PASSWORD_SETUP_IN_PROGRESS", firstPasswordSetup);
    }

    /**
     * Replaces the listener that showLockScreen would build, so onLockScreenResult and
     * onLockScreenUnlocked then run only if the new listener calls them.
     */
    public void setLockScreenListener(AppLockScreenAddView.LockActionListener listner){
        this.lockScreenListener = listner;
    }

    public void onLockScreenResult(String packageName, int result) {
        AppPrefs.setPcSelfProtectionState(false);

        // Result 1 hides and finishes the host; any other result only clears the session flag.
        if (result == 1 && activity != null) {
            setWindowAlpha(0.0f);
            activity.finish();
        }
    }

    public void onLockScreenUnlocked(String packageName, boolean isResetPassword) {
        AppPrefs.setPcSelfProtectionState(false);

        // Marks the host unlocked for this screen session, both here and, through the static
        // lazyChecked, in every other checker.
        lockEver = true;
        lazyChecked = true;

        if (isResetPassword) {
            showPasswordResetDialog();
        }
    }

    public void setCheckEnabled(boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
    }

    public void clearPending() {
        checkPending = false;
    }

    public void setProtectedPackage(String protectedPackage) {
        this.protectedPackage = protectedPackage;
    }

    public void setLazyCheckEnabled(boolean lazyCheckEnabled) {
        this.lazyCheckEnabled = lazyCheckEnabled;
    }

    public void startChecking() {
        // The first check runs at once, and arming checkPending afterwards lets each later screen
        // on repeat it.
        checkLock();
        checkPending = true;
    }

    public void setUseIntentExtra(boolean useIntentExtra) {
        this.useIntentExtra = useIntentExtra;
    }

    public void detach() {
        unregisterScreenReceiver();
        checkPending = false;
        // With activity null, checkLock returns at its first test, so the checker goes inert.
        activity = null;
    }

    public void suspend(){
        // Nothing in this class clears the flag, so a suspended checker stays inactive.
        this.checkSuspended = true;
    }

    public synchronized void checkLock() {
        // cannot start the lock screen activity without the activity
        if (activity == null) {
            return;
        }

        // suspend check the lock
        if (checkSuspended) {
            return;
        }

        // While the screen is off nothing is shown; the screen on broadcast retries if a check is
        // pending.
        if (screenOff) {
            return;
        }

        // check whether the app lock for the protected package is registered
        if (checkEnabled && !isAppLockRegistered()) {
            Logger.log("SelfLockChecker", "for " + protectedPackage
                    + " is not working.");
            return;
        }

        // Skipped while an earlier unlock in this screen session, in any checker, is remembered,
        // unless lazy checking has been turned off.
        if (lazyCheckEnabled && lazyChecked) {
            Logger.log("SelfLockChecker", "for " + protectedPackage
                    + " has been lazy checked.");
            return;
        }

        // check whether use the intent extra
        // if not, leave the check
        if (useIntentExtra) {
            // With useIntentExtra set, the host's launch intent must carry
            // need_self_protection=true, otherwise no lock is shown.
            boolean status = activity.getIntent().getBooleanExtra(
                    "need_self_protection", false);
            if (!status) {
                Logger.log("SelfLockChecker", "for " + protectedPackage
                        + " is disabled by the intent extra.");
                return;
            }
        }

        if (firstPasswordSetup) {
            Logger.log("SelfLockChecker", "First password setup is in progress");
            return;
        }

        // Locks only for a logged in user who has not unlocked yet, and only when no lock session
        // is open. The flag is set before showing, so a repeated call, such as a screen on during
        // the lock, does not open a second lock.
        if (jobManager.isLogin() && !lockEver
                && !AppPrefs.getPcSelfProtectionState()) {
            // make the new session for the self-protection
            AppPrefs.setPcSelfProtectionState(true);

            AppPrefs.getAppLockPasswordType();

            // The overlay needs permission to draw over other apps; without it a separate activity
            // is started instead.
            if (PermissionUtil.canDrawOverlays(activity)) {
                showLockScreen(protectedPackage);
            } else {
                showLockScreenActivity(protectedPackage);
            }
        }
    }

    public boolean isAppLockRegistered() {
        // Returns true only when the app lock switch is on, app lock permission is granted, and
        // overlays are allowed or not required. The SHAREDPREFS_APP_LOCKED preferences must also
        // hold a com.pelsavio.tmmspersonal.apac entry. It reads activity, so it relies on the null
        // check in checkLock.
        Boolean switcher = AppPrefs.getAppLockSwitchEnableState();
        if (switcher) {
            if (!PermissionUtil.hasAppLockPermission(activity) ||
            		(!PermissionUtil.canDrawOverlays(activity) && !ViewUtil.isOverlayNotRequired())){
                switcher = false;
            }
        }

        if (switcher) {
            SharedPreferences sp = activity.getSharedPreferences("SHAREDPREFS_APP_LOCKED", Context.MODE_PRIVATE);
            if (sp.contains("com.pelsavio.tmmspersonal.apac")) {
                return true;
            }
        }
        return false;
    }
}
