/*
 * Shows a full-screen overlay window on top of a locked app and removes it when the user enters
 * the account password, draws the stored pattern, types the four-digit PIN or passes fingerprint
 * authentication. init must run first: it reads the lock type and any persisted PIN lockout,
 * builds the views through initView and registers a system-event receiver. lockApp then adds the
 * overlay through tryToAddView, and each successful unlock or dismissal goes through tryRemoveView
 * and reports to the LockActionListener. One Handler turns timer ticks, worker-thread delays and
 * fingerprint callbacks into numbered messages handled on its Looper. The fingerprint lock flag
 * and the last picture-request time are static, so they are shared by every instance.
 */
package com.pelsavio.tmmssuite.consumer.parentalControls;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry;
import com.pelsavio.tmmssuite.consumer.wtp.contentshield.FeatureDemoBackView;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.HashUtil;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.DateTextFormatter;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.util.GoogleAppUtil;
import com.pelsavio.tmmssuite.util.PatternView;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppLockScreenAddView {
    private Context context;
    private LinearLayout containerView = null;
    private TextView fingerprintHintView = null;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager = null;
    private LinearLayout lockView = null;
    private RelativeLayout userPasswordLayout = null;
    private RelativeLayout patternLayout = null;
    private RelativeLayout pinLayout = null;
    private EditText passwordEdit = null;
    private TextView passwordErrorView = null;
    private PatternView patternView = null;
    private ImageView lockedAppIcon = null;
    private EditText pinEdit = null;
    private TextView hintView = null;
    private BroadcastReceiver screenReceiver = null;

    /**
     * Wrong PIN entries since the last lockout; startPinLockout resets it to 0 when it reaches 5,
     * and init resets it too.
     */
    private int pinErrorCount = 0;
    /**
     * Epoch milliseconds at which the PIN lockout began, also persisted per package in
     * timestampPrefs so a new instance resumes it; 0 means no lockout.
     */
    private long lockedTimestamp = 0;
    /**
     * Keyed by package name and holding lockout start times; the forget-password dialog clears
     * every key at once.
     */
    private SharedPreferences timestampPrefs = null;
    /**
     * A key for a package means the next lockApp must show the forget-password dialog; lockApp
     * removes the key after showing it once.
     */
    private SharedPreferences forgotPasswordPrefs = null;
    private String packageName = null;
    // 0: user password, 1: pattern, 2: PIN
    private int lockType = 0;

    /**
     * Replaced by each startPinLockout and cancelled when the lockout ends or the overlay is
     * removed.
     */
    private Timer lockoutTimer = null;
    private TimerTask lockoutTimerTask = null;

    /**
     * Kept current by the configuration receiver, which rebuilds the views only when this width
     * changes.
     */
    private int screenWidth = 0;
    /**
     * Read only by initView to place the app icon; it is set once in init and not updated on
     * configuration changes.
     */
    private float screenHeight = 0;
    /**
     * Assigned in init only for lock types 0 and 2; the handler paths that use it run only for
     * those types.
     */
    private InputMethodManager inputMethodManager = null;

    /**
     * Recreated on every initView, so a width-change rebuild gets a fresh helper bound to this
     * handler.
     */
    private FingerprintUnlockView fingerprintHelper;

    /**
     * True while the container is attached to the WindowManager; lockApp uses compareAndSet on it
     * so the container is never added twice.
     */
    private AtomicBoolean isLockScreenExist = new AtomicBoolean(false);
    private LockActionListener listener = null;
    /**
     * Static, so a fingerprint cooldown started on one lock screen also disables the fingerprint
     * link on every other instance until message 5 clears it.
     */
    private static boolean fingerprintErrorLocked;

    /**
     * Counts failed password, pattern and PIN attempts together and is reset to 0 by any
     * successful unlock; every multiple of the configured limit can trigger a picture request.
     */
    private int unlockFailCount = 0;
    /**
     * Static throttle shared by all instances: a picture-request broadcast is sent at most once
     * per 10000 ms.
     */
    private static long lastSnapTime = 0;

    /**
     * Creation time of the current init, shown only by toString in the log lines.
     */
    private long createTick;

    /**
     * Created with the no-argument constructor during construction, so it runs on the Looper of
     * the constructing thread. Message codes: 0 lockout tick, 1 re-enable the pattern view, 2
     * focus the input field, 3 fingerprint error, 4 fingerprint success, 5 end of fingerprint
     * cooldown. Nothing in this class sends 3 or 4; fingerprintHelper is given this handler in
     * initView.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.debug("AppLockScreenAddView mHandler :" + msg.what);
            switch (msg.what) {
                case 0:
                    // Elapsed time since the PIN lockout began, measured against the persisted
                    // timestamp so a lockout that started in an earlier instance is counted too.
                    long diff = System.currentTimeMillis() - lockedTimestamp;
                    // The lockout lasts 300000 ms (five minutes). For example, diff = 125000 gives
                    // 125000 / 60000 = 2 whole minutes elapsed, so the hint shows 5 - 2 = 3
                    // minutes left.
                    if (diff > 0 && diff < 300000) {
                        int leftMinutes = 5 - (int)(diff / 60000);
                        hintView.setText(String.format(context.getString(R.string.app_lock_screen_hint_pin_error), leftMinutes));
                    } else {
                        // Lockout over, or the clock moved backwards so diff is not positive:
                        // clear the persisted time, stop the ticks and give the PIN field focus
                        // and the keyboard again.
                        lockedTimestamp = 0;
                        timestampPrefs.edit().putLong(packageName, 0).commit();
                        lockoutTimer.cancel();
                        hintView.setText(R.string.app_lock_screen_hint_pin);
                        passwordErrorView.setText("");
                        passwordEdit.setFocusable(false);
                        pinEdit.setEnabled(true);
                        pinEdit.setFocusable(true);
                        pinEdit.requestFocus();
                        inputMethodManager.showSoftInput(pinEdit, 0);
                    }
                    break;
                case 1:
                    patternView.clearPattern();
                    patternView.setEnabled(true);
                    break;
                case 2:
                    // While fingerprint unlock is in use, no text field is focused and no keyboard
                    // is shown.
                    if (ViewUtil.isFingerprintSupported() && ViewUtil.hasEnrolledFingerprints() && AppPrefs.getUseFingerprintForUnlock()) {
                        break;
                    }
                    // The pattern type needs no keyboard. The password type makes its field
                    // focusable again. The PIN type also takes focus away from the hidden password
                    // field first.
                    switch (lockType) {
                        case 1:
                            break;
                        case 0:
                            passwordEdit.setFocusable(true);
                            passwordEdit.setFocusableInTouchMode(true);
                            passwordEdit.requestFocus();
                            inputMethodManager.showSoftInput(passwordEdit, 0);
                            break;
                        case 2:
                            passwordEdit.setFocusable(false);
                            pinEdit.setEnabled(true);
                            pinEdit.setFocusable(true);
                            pinEdit.setFocusableInTouchMode(true);
                            pinEdit.requestFocus();
                            inputMethodManager.showSoftInput(pinEdit, 0);
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    onFingerprintError();
                    break;
                case 4:
                    onFingerprintSuccess();
                    break;
                case 5:
                    // Cooldown elapsed: clear the shared flag before re-enabling the link so a
                    // later fingerprint error can lock again.
                    AppLockScreenAddView.fingerprintErrorLocked = false;
                    enableFingerprintButton();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Synchronized on this together with tryRemoveView and tryToAddView so that adding and
     * removing the overlay do not interleave.
     */
    public synchronized void lockApp() {
        // These are only set by init and initView; before init, locking does nothing.
        if (this.windowManager == null || null == this.containerView || null == this.layoutParams) {
            return;
        }
        Logger.info("AppLockScreenAddView", "begin lockApp: " + toString());
        // Only the caller that flips the flag from false to true adds the overlay. A repeat call
        // on a screen that is already showing only restarts fingerprint verification.
        if (this.isLockScreenExist.compareAndSet(false, true)) {
            Logger.info("AppLockScreenAddView", "locking App: " + toString());
            tryToAddView();
            this.updateFingerprintState();
            // The flag is written by openForgetPassword when it is reached from the
            // forget-password dialog; the dialog is shown again once and the key is dropped so it
            // does not repeat.
            if (this.forgotPasswordPrefs.contains(this.packageName)) {
                this.showForgetPasswordDialog();
                this.forgotPasswordPrefs.edit().remove(this.packageName).commit();
            }
        } else {
            Logger.info("AppLockScreenAddView", "already locked App: " + toString());

            if (null != this.fingerprintHelper && this.fingerprintHelper.isEnabled()) {
                Logger.warn("AppLockScreenAddView", "verifyFingerPrint for already locked App: " + toString());
                this.fingerprintHelper.resetAuthentication();
                this.fingerprintHelper.verifyFingerprint();
            }
        }

        Logger.info("AppLockScreenAddView", "end of lockApp: " + toString());
    }

    public void unlock() {
        Logger.info("AppLockScreenAddView", "unlock: " + toString());
        // The removal is deferred 300 ms through unlockDelayed rather than done at once.
        this.unlockDelayed(300);
    }

    /**
     * Opens the forget-password web page in a new task, removes the overlay while keeping nothing
     * pending, and reports lock action 0. The sync flag makes the next verifyPassword fetch the
     * password again, since it may be changed on that page.
     */
    private void openForgetPassword(Context context, boolean showForgotPasswordDialog) {
        Intent intent = new Intent();
        intent.setClass(context, ForgetPasswordWebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (showForgotPasswordDialog) {
            // Only the dialog's own link passes true, so the dialog reappears on the next lockApp
            // for this package.
            this.forgotPasswordPrefs.edit().putBoolean(this.packageName, true).commit();
        }

        this.tryRemoveView(true);
        this.listener.onLockAction(this.packageName, 0);
        AppPrefs.init(context);
        AppPrefs.setNeedSyncPasswd(true);
    }

    /**
     * The flag is cleared before removeView so that, even if removal throws because the container
     * is not attached, the state says no overlay is present.
     */
    private synchronized void tryRemoveView(Boolean isUnlock) {
        Logger.info("AppLockScreenAddView", "tryRemoveView, isUnlock: " + isUnlock + ", " + this.toString());
        try {
            this.isLockScreenExist.set(false);
            Logger.warn("AppLockScreenAddView", "tryRemoveView, " + this.toString());
            this.windowManager.removeView(this.containerView);
        } catch (Exception e) {
            Logger.warn("AppLockScreenAddView", "tryRemoveView error " + this.toString());
            e.printStackTrace();
        }

        try {
            // Drops every pending message: lockout ticks, the delayed pattern reset, the focus
            // request and the fingerprint cooldown end (message 5). updateFingerprintState later
            // reschedules message 5 from UnlockCooldownTimer.
            this.handler.removeCallbacksAndMessages(null);
            if (this.lockoutTimer != null) {
                this.lockoutTimer.cancel();
            }
            // A width-change rebuild passes false so the receiver keeps listening across the
            // re-add; a real unlock unregisters it.
            if (isUnlock.booleanValue()) {
                this.unregisterSystemEventReceiver();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.info("AppLockScreenAddView", "end of tryRemoveView: " + this.toString());
    }

    /**
     * The new Handler binds to the calling thread's Looper, so callers must be on a thread that
     * has one. Fingerprint authentication is stopped before the view goes away.
     */
    public void unlockDelayed(long delayMillis) {
        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                AppLockScreenAddView.this.fingerprintHelper.stopAuthentication(true);
                AppLockScreenAddView.this.tryRemoveView(true);
                try {
                    AppLockScreenAddView.this.handler.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, delayMillis);
    }

    /**
     * Returns true when the input matches either the account password hash or the super key. The
     * first check uses SHA-256 of input + account ID against the stored password hash; the second
     * uses SHA-256 of input + device ID against the super key.
     */
    private boolean verifyPassword(String userPassword) {
        NetworkJobManager jobManager = NetworkJobManager.getInstance(this.context);
        if (jobManager == null) {
            Logger.error("AppLockScreenAddView", "fail to get the instance of NetworkJobManager" + this.packageName);
            return false;
        } else {
            AppPrefs.init(this.context);
            // Forces a password sync when Google services are unavailable, when both push
            // registrations are still needed, or when openForgetPassword has set the sync flag;
            // the flag is then cleared so the sync runs once.
            if (!GoogleAppUtil.isGoogleServiceAvailable(this.context.getApplicationContext()) || jobManager.isNeedToRegisterC2DM() && jobManager.isNeedToRegisterGCM() || AppPrefs.getNeedSyncPasswd()) {
                jobManager.startSyncPasword(true);
                AppPrefs.setNeedSyncPasswd(false);
            }

            String passwordHash = jobManager.getHashedPassword();
            String hashedSupermode = jobManager.getSuperKey();
            String deviceID = LicenseFacade.getDeviceId(this.context.getApplicationContext());
            String userPasswordHash = HashUtil.hash(userPassword + jobManager.getAccountID(), "SHA-256");
            String superPasswordHash = HashUtil.hash(userPassword + deviceID, "SHA-256");
            return passwordHash == null || passwordHash.length() < 1 || userPasswordHash != null && userPasswordHash.equals(passwordHash) || superPasswordHash != null && superPasswordHash.equals(hashedSupermode);
        }
    }

    /**
     * The pattern is compared as a string with the same stored value that checkPin uses for the
     * PIN.
     */
    private void checkPattern(String pattern) {
        if (pattern.equals(AppPrefs.getAppLockPasswordValue())) {
            unlockFailCount = 0;
            tryRemoveView(true);
            this.listener.onUnlockResult(this.packageName, false);
            showFingerprintTutorial();
        } else {
            // Input is blocked while the wrong pattern is shown; a worker thread waits 1 s and
            // then sends message 1 so the clear and re-enable happen on the handler's thread.
            this.patternView.setEnabled(false);
            this.patternView.showWrongPattern();
            (new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            })).start();

            unlockFailCount++;
            // The limit comes from a preference stored as a string and is parsed on each failure.
            int limitOfUnlock = Integer.parseInt(AppPrefs.getSnoopCameraIncorrectAttempts());
            Long currentTime = System.currentTimeMillis();
            Logger.debug("AppLockScreenAddView", "unLock pattern num:" + unlockFailCount);

            // For example, with a limit of 3 the 3rd, 6th, 9th… consecutive failures qualify, but
            // only if more than 10000 ms have passed since the last request, the camera switch is
            // on and the locked package is not the app's own self-lock package.
            if (unlockFailCount % limitOfUnlock == 0 && ((currentTime - lastSnapTime) > 10000) && AppPrefs.getSnoopCameraSwitchStatus() && !SelfLockChecker.isSelfLockPackage(packageName)) {
                Intent unlockAppFailureIntent = new Intent();
                unlockAppFailureIntent.setAction("UNLOCK_APP_FAILURE_TAKE_PICTURE");
                unlockAppFailureIntent.putExtra("SnapReason", packageName);
                context.sendBroadcast(unlockAppFailureIntent);
                lastSnapTime = currentTime;
            }
        }
    }

    /**
     * Called after every add of the overlay. The fingerprint link is visible only when the
     * hardware is supported, a finger is enrolled and the user preference is on.
     */
    private void updateFingerprintState() {
        if (ViewUtil.isFingerprintSupported() && ViewUtil.hasEnrolledFingerprints() && AppPrefs.getUseFingerprintForUnlock()) {
            fingerprintHintView.setVisibility(View.VISIBLE);
            // Authentication is not started while a cooldown is running; the password and PIN
            // containers are made focusable before it starts.
            if (!fingerprintErrorLocked) {
                userPasswordLayout.setFocusable(true);
                userPasswordLayout.setFocusableInTouchMode(true);
                pinLayout.setFocusable(true);
                pinLayout.setFocusableInTouchMode(true);
                fingerprintHelper.startAuthentication();
            }
        } else {
            fingerprintHintView.setVisibility(View.GONE);
        }

        // A cooldown may still be running from this or another instance. The link is disabled and
        // message 5 is scheduled for the remaining time, because tryRemoveView may have dropped
        // the earlier one.
        if (fingerprintErrorLocked) {
            disableFingerprintButton();
            long cooldownTime = UnlockCooldownTimer.getInstance().getRemainingMillis();
            handler.sendEmptyMessageDelayed(5, cooldownTime);
        }
    }

    /**
     * Builds the whole overlay from scratch. It is called by init and again by the width-change
     * rebuild, and it reads lockType, packageName and the screen size, so those must already be
     * set.
     */
    private void initView() {
        fingerprintHelper = new FingerprintUnlockView();
        fingerprintHelper.init(context, handler, packageName);
        layoutParams = new WindowManager.LayoutParams();
        // Overlay windows need TYPE_APPLICATION_OVERLAY from Android O; older versions use
        // TYPE_PHONE. The window fills the screen and is translucent.
        if (ViewUtil.isOreoOrAbove()) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }


        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        containerView = new LinearLayout(context);
        containerView.setLayoutParams(new WindowManager.LayoutParams(-2));
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns the root, so lockView is containerView itself,
        // now holding the inflated layout.
        lockView = (LinearLayout)inflater.inflate(R.layout.app_manager_lock_authentication_layout, containerView, true);


        // Focusable in touch mode so the root can receive the back key when no field has focus;
        // the listener acts only on ACTION_DOWN and returns false, leaving the event unconsumed.
        lockView.setFocusableInTouchMode(true);
        lockView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    handleBack();
                }

                return false;
            }
        });
        // Must follow inflation because it looks up layout_root inside lockView.
        this.adjustRootMargin();
        lockedAppIcon = (ImageView)lockView.findViewById(R.id.img_locked_app_ico);
        ImageView imgProductIcon = (ImageView)lockView.findViewById(R.id.imageView2);
        ImageView imgAppIcon = (ImageView)lockView.findViewById(R.id.imageView3);


        TextView tvPinCodeTitle = (TextView)lockView.findViewById(R.id.textView);
        // For an ordinary locked app, the icon is loaded from its PackageInfo. If the lookup
        // fails, the layout's default icon stays.
        if (!SelfLockChecker.isSelfLockPackage(packageName)) {
            imgAppIcon.setImageResource(R.drawable.ico_action_bar_product_icon);
            tvPinCodeTitle.setText(R.string.pc_lock_screen_title);
            tvPinCodeTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            PackageManager packageManager = PackageUtils.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_DISABLED_COMPONENTS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (packageInfo != null) {
                lockedAppIcon.setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager));
            }
        } else {
            // On the app's own self-lock screen a tap on the title bar reports lock action 1 and
            // unlocks, the same outcome as the back key.
            RelativeLayout titleLayout = (RelativeLayout)lockView.findViewById(R.id.app_lock_action_bar_title);

            titleLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    listener.onLockAction(packageName, 1);
                    unlock();
                }
            });
            SelfLockChecker.applyFeatureStyle(packageName, tvPinCodeTitle, lockedAppIcon);
            imgProductIcon.setImageResource(R.drawable.ico_action_bar_product_icon);
            tvPinCodeTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }

        this.userPasswordLayout = (RelativeLayout)lockView.findViewById(R.id.layout_userPassword);
        this.patternLayout = (RelativeLayout)lockView.findViewById(R.id.layout_pattern);
        this.pinLayout = (RelativeLayout)lockView.findViewById(R.id.layout_pin);
        
        this.passwordErrorView = (TextView)lockView.findViewById(R.id.tv_password_error);
        this.hintView = (TextView)lockView.findViewById(R.id.app_lock_title_hint);
        final TextView tvForgotPassword = (TextView)lockView.findViewById(R.id.tv_froget);
        tvForgotPassword.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvForgotPassword.getPaint().setAntiAlias(true);
        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The password type opens the web page directly; the pattern and PIN types first
                // offer the dialog, which accepts the account password.
                if (AppLockScreenAddView.this.lockType == 0) {
                    AppLockScreenAddView.this.openForgetPassword(AppLockScreenAddView.this.context, false);
                } else {
                    AppLockScreenAddView.this.showForgetPasswordDialog();
                }
            }
        });


        this.fingerprintHintView = (TextView) lockView.findViewById(R.id.tv_use_fingerprint);
        this.fingerprintHintView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        this.fingerprintHintView.getPaint().setAntiAlias(true);
        this.fingerprintHintView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Lets the user restart fingerprint authentication by hand, for example after a
                // cooldown re-enables the link.
                fingerprintHelper.startAuthentication();
            }
        });


        Button btnPasswordConfirm = (Button)lockView.findViewById(R.id.bt_password_unlock);
        // Reads passwordEdit when clicked; the field is assigned a few lines below, before any
        // click can arrive. Success resets the shared failure count; failure clears the field and
        // goes through the same picture-request check as the other lock types.
        btnPasswordConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String userPassword = passwordEdit.getText().toString();
                if (verifyPassword(userPassword)) {
                    unlockFailCount = 0;
                    tryRemoveView(true);
                    listener.onUnlockResult(packageName, false);
                    showFingerprintTutorial();
                } else {
                    passwordErrorView.setText(lockView.getResources().getString(R.string.app_lock_user_password_err));
                    passwordEdit.setText("");
                    passwordEdit.setFocusable(true);
                    unlockFailCount++;
                    int limitOfUnlock = Integer.parseInt(AppPrefs.getSnoopCameraIncorrectAttempts());
                    Long currentTime = System.currentTimeMillis();
                    Logger.debug("unLockNum:" + unlockFailCount);
                    if (unlockFailCount % limitOfUnlock == 0 && ((currentTime - lastSnapTime) > 10000) && AppPrefs.getSnoopCameraSwitchStatus() && !SelfLockChecker.isSelfLockPackage(packageName)) {
                        Intent unlockAppFailureIntent = new Intent();
                        unlockAppFailureIntent.setAction("UNLOCK_APP_FAILURE_TAKE_PICTURE");
                        unlockAppFailureIntent.putExtra("SnapReason", packageName);
                        context.sendBroadcast(unlockAppFailureIntent);
                        lastSnapTime = currentTime;
                    }
                }

            }
        });


        passwordEdit = (EditText)lockView.findViewById(R.id.et_userPassword);
        // Installed only when fingerprint unlock is not in use. When the empty password field
        // loses focus, it is made focusable again.
        if (!ViewUtil.isFingerprintSupported() || !ViewUtil.hasEnrolledFingerprints() || !AppPrefs.getUseFingerprintForUnlock()) {
            passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (v.getId() == R.id.et_userPassword && passwordEdit.getText().toString().length() == 0 && !hasFocus) {
                        passwordEdit.setFocusable(!hasFocus);
                    }
                }
            });
        }

        passwordEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    handleBack();
                } else if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    String userPassword = passwordEdit.getText().toString();
                    if (verifyPassword(userPassword)) {
                        unlockFailCount = 0;
                        tryRemoveView(true);
                        listener.onUnlockResult(packageName, false);
                        showFingerprintTutorial();
                    } else {
                        passwordErrorView.setText(lockView.getResources().getString(R.string.app_lock_user_password_err));
                        passwordEdit.setText("");
                        passwordEdit.setFocusable(true);
                        unlockFailCount++;
                        int limitOfUnlock = Integer.parseInt(AppPrefs.getSnoopCameraIncorrectAttempts());
                        Long currentTime = System.currentTimeMillis();
                        Logger.debug("AppLockScreenAddView", "unLockNum:" + unlockFailCount);
                        if (unlockFailCount % limitOfUnlock == 0 && ((currentTime - lastSnapTime) > 10000) && AppPrefs.getSnoopCameraSwitchStatus() && !SelfLockChecker.isSelfLockPackage(packageName)) {
                            Intent unlockAppFailureIntent = new Intent();
                            unlockAppFailureIntent.setAction("UNLOCK_APP_FAILURE_TAKE_PICTURE");
                            unlockAppFailureIntent.putExtra("SnapReason", packageName);
                            context.sendBroadcast(unlockAppFailureIntent);
                            lastSnapTime = currentTime;
                        }
                    }
                }

                return false;
            }
        });
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lockedAppIcon.getLayoutParams();
        int marginTop;
        
        // Placement of the locked-app icon. Without the portrait-only resource it is 14% of the
        // screen height, e.g. 1920 px × 0.14 = 268 px; with it, a fixed 36 dp.
        if (!context.getResources().getBoolean(R.bool.portrait_only)) {
            marginTop = (int)(screenHeight * 0.14);
        } else {
            marginTop = ViewUtil.dpToPx(context, 36);
        }


        params.setMargins(0, marginTop, 0, 0);
        lockedAppIcon.setLayoutParams(params);

        this.patternView = (PatternView)lockView.findViewById(R.id.view_pattern);
        this.patternView.setOnCompleteListener(new PatternView.OnCompleteListener() {
            public void onComplete(String pattern) {
                // An empty completed pattern is ignored and counts as neither success nor failure.
                if (TextUtils.isEmpty(pattern)) {
                    return;
                }
                checkPattern(pattern);
            }
        });

        this.patternView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the parent layouts from intercepting the drag so the whole gesture reaches
                // the pattern view; returning false lets the view handle the touch itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        this.patternView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    handleBack();
                }

                return false;
            }
        });

        this.pinEdit = (EditText)lockView.findViewById(R.id.et_password);
        this.pinEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable edt) {
                String inputText = pinEdit.getText().toString();
                // The PIN is checked automatically as soon as exactly four characters are present;
                // Enter checks only under the same condition.
                if (!TextUtils.isEmpty(inputText) && inputText.length() == 4) {
                    checkPin();
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        this.pinEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    handleBack();
                } else if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    String inputText = pinEdit.getText().toString();
                    if (!TextUtils.isEmpty(inputText) && inputText.length() == 4) {
                        checkPin();
                    }
                }

                return false;
            }
        });
        // Shows only the input layout for the current lock type and sets the matching hint and
        // forget-link text. A value outside 0–2 leaves the layouts as inflated.
        switch (this.lockType) {
            case 0:
                this.userPasswordLayout.setVisibility(View.VISIBLE);
                this.patternLayout.setVisibility(View.GONE);
                this.pinLayout.setVisibility(View.GONE);
                this.passwordErrorView.setVisibility(View.VISIBLE);
                this.hintView.setText(R.string.app_lock_screen_hint_password);
                tvForgotPassword.setText(R.string.app_lock_forget_password);
                btnPasswordConfirm.setVisibility(View.VISIBLE);
                break;
            case 1:
                this.userPasswordLayout.setVisibility(View.GONE);
                this.patternLayout.setVisibility(View.VISIBLE);
                this.pinLayout.setVisibility(View.GONE);
                passwordErrorView.setVisibility(View.GONE);
                hintView.setText(R.string.app_lock_screen_hint_pattern);
                tvForgotPassword.setText(R.string.app_lock_forget_pattern);
                btnPasswordConfirm.setVisibility(View.GONE);
                break;
            case 2:
                this.userPasswordLayout.setVisibility(View.GONE);
                this.patternLayout.setVisibility(View.GONE);
                this.pinLayout.setVisibility(View.VISIBLE);
                this.passwordEdit.setFocusable(false);
                this.passwordErrorView.setVisibility(View.VISIBLE);
                hintView.setText(R.string.app_lock_screen_hint_pin);
                tvForgotPassword.setText(R.string.app_lock_forget_pin);
                btnPasswordConfirm.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Disables PIN entry, hides the keyboard and moves focus to the root so the back key still
     * works. Any earlier timer is cancelled so only one keeps ticking.
     */
    private void startPinLockout() {
        this.pinEdit.setText("");
        this.pinEdit.setEnabled(false);
        this.inputMethodManager.hideSoftInputFromWindow(this.pinEdit.getWindowToken(), 0);
        this.lockView.requestFocus();
        this.pinErrorCount = 0;
        if (this.lockoutTimer != null) {
            this.lockoutTimer.cancel();
        }
        this.lockoutTimer = new Timer();
        this.lockoutTimerTask = new TimerTask() {
            public void run() {
                Message msg = new Message();
                msg.what = 0;
                handler.sendMessage(msg);
            }
        };
        // First tick at delay 0 so the remaining-minutes hint appears at once, then one tick every
        // 60000 ms; the handler ends the lockout once 300000 ms have passed.
        this.lockoutTimer.schedule(this.lockoutTimerTask, 0L, 60000L);
    }

    /**
     * Both the stored value and the input must be non-empty, so an empty stored value never
     * unlocks through this path.
     */
    private void checkPin() {
        String inputPassword = this.pinEdit.getText().toString();
        String password = AppPrefs.getAppLockPasswordValue();
        if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(inputPassword) && password.equals(inputPassword)) {
            unlockFailCount = 0;
            this.tryRemoveView(true);
            this.listener.onUnlockResult(this.packageName, false);
            this.showFingerprintTutorial();
        } else {
            this.pinEdit.setTextColor(this.context.getResources().getColor(R.color.red));
            ++this.pinErrorCount;
            // One wrong entry uses the singular message and two or more use the plural, with the
            // count filled in.
            if (this.pinErrorCount > 1) {
                this.passwordErrorView.setText(String.format(this.context.getResources().getString(R.string.app_lock_pin_err_plural), this.pinErrorCount));
            } else {
                this.passwordErrorView.setText(String.format(this.context.getResources().getString(R.string.app_lock_pin_err_singular), this.pinErrorCount));
            }

            // Below five wrong entries the red PIN is cleared after 1 s. On the fifth entry the
            // start time is persisted and the lockout begins, so it survives a new instance: init
            // reloads the time and tryToAddView restarts the ticks.
            if (this.pinErrorCount < 5) {
                this.handler.postDelayed(new Runnable() {
                    public void run() {
                        pinEdit.setText("");
                        pinEdit.setTextColor(context.getResources().getColor(R.color.black));
                    }
                }, 1000L);
            } else {
                this.lockedTimestamp = System.currentTimeMillis();
                this.timestampPrefs.edit().putLong(this.packageName, this.lockedTimestamp).commit();
                this.startPinLockout();
            }

            // PIN failures also feed the shared picture-request counter, independently of
            // pinErrorCount.
            unlockFailCount++;
            int limitOfUnlock = Integer.parseInt(AppPrefs.getSnoopCameraIncorrectAttempts());
            Long currentTime = System.currentTimeMillis();
            Logger.debug("AppLockScreenAddView", "unLock pin_code num:" + unlockFailCount);
            if (unlockFailCount % limitOfUnlock == 0 && ((currentTime - lastSnapTime) > 10000) && AppPrefs.getSnoopCameraSwitchStatus() && !SelfLockChecker.isSelfLockPackage(packageName)) {
                Intent unlockAppFailureIntent = new Intent();
                unlockAppFailureIntent.setAction("UNLOCK_APP_FAILURE_TAKE_PICTURE");
                unlockAppFailureIntent.putExtra("SnapReason", packageName);
                context.sendBroadcast(unlockAppFailureIntent);
                lastSnapTime = currentTime;
            }
        }

    }

    /**
     * Runs at most once: the first-open flag is cleared before the tutorial activity starts, and
     * only on devices with an enrolled fingerprint.
     */
    private void showFingerprintTutorial() {
        if (ViewUtil.isFingerprintSupported() && ViewUtil.hasEnrolledFingerprints() && AppPrefs.getFirstOpenParentControl()) {
            AppPrefs.setFirstOpenParentControl(false);
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("source", this.packageName);
            intent.setClass(this.context, FingerprintTutorialActivity.class);
            this.context.startActivity(intent);
        }

    }

    /**
     * Passes false when stopping, unlike the success and unlock paths, which pass true.
     */
    private void disableFingerprintButton() {
        this.fingerprintHelper.stopAuthentication(false);
        fingerprintHintView.setEnabled(false);
        fingerprintHintView.setTextColor(this.context.getResources().getColor(R.color.gray));
    }

    private void enableFingerprintButton() {
        fingerprintHintView.setEnabled(true);
        fingerprintHintView.setTextColor(this.context.getResources().getColor(R.color.text_link));
    }

    /**
     * Same outcome as a correct password, pattern or PIN, but the tutorial is not offered.
     */
    private void onFingerprintSuccess() {
        unlockFailCount = 0;
        this.fingerprintHelper.stopAuthentication(true);
        this.tryRemoveView(true);
        this.listener.onUnlockResult(this.packageName, false);
    }

    /**
     * Repeated errors during a cooldown are ignored so the 30000 ms period is not restarted.
     */
    private void onFingerprintError() {
        if (fingerprintErrorLocked) {
            return;
        }
        fingerprintErrorLocked = true;
        disableFingerprintButton();
        long cooldownTime = 30000L;
        // The cooldown is stored in the UnlockCooldownTimer singleton so another instance can read
        // the remaining time in updateFingerprintState.
        UnlockCooldownTimer.getInstance().startCooldown(cooldownTime);
        this.handler.sendEmptyMessageDelayed(5, cooldownTime);
    }

    /**
     * The flag is set before addView and reset if addView throws, so a failed add leaves lockApp
     * free to try again.
     */
    private synchronized void tryToAddView() {
        if (this.windowManager == null || this.containerView == null || this.layoutParams == null) {
            return;
        }
        
        try {
            this.isLockScreenExist.set(true);
            Logger.debug("AppLockScreenAddView", "tryToAddView, mIsLockScreenExist: " + this.isLockScreenExist);
            this.windowManager.addView(this.containerView, this.layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
            this.isLockScreenExist.set(false);
            return;
        }

        // A persisted lockout with the PIN type resumes the lockout ticks; if five minutes have
        // already passed, the first tick ends it at once.
        if (this.lockedTimestamp != 0 && this.lockType == 2) {
            this.startPinLockout();
        } else {
            // For password and PIN, a worker thread waits 998 ms and then sends message 2 to focus
            // the field and show the keyboard after the window is attached.
            if (this.lockType != 1) {
                (new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(998L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Message msg = new Message();
                        msg.what = 2;
                        handler.sendMessage(msg);
                    }
                })).start();
            }
        }
    }

    /**
     * Reached from the pattern or PIN forget link and from lockApp when the flag is stored. Every
     * type other than pattern gets the PIN texts.
     */
    private void showForgetPasswordDialog() {
        final Dialog2.AlertDialogBuilder builder = new Dialog2.AlertDialogBuilder(this.context, R.style.Theme_Transparent_Dialog);
        View contentView = LayoutInflater.from(this.context).inflate(R.layout.app_lock_forget_password_dialog, null);
        final EditText pwdEdit = (EditText)contentView.findViewById(R.id.et_password_input);
        TextView tipText = (TextView)contentView.findViewById(R.id.tv_body);
        int titleResId;
        int contentResId;
        if (this.lockType == 1) {
            titleResId = R.string.app_lock_forget_password_dialog_title_pattern;
            contentResId = R.string.app_lock_forget_password_dialog_body_pattern;
        } else {
            titleResId = R.string.app_lock_forget_password_dialog_title_pin;
            contentResId = R.string.app_lock_forget_password_dialog_body_PIN;
        }

        tipText.setText(contentResId);
        builder
            .setTitle(titleResId)
            .setView(contentView)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		dialog.dismiss();
            	}
			})
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		String inputPassword = pwdEdit.getText().toString();
            		// Success reports onUnlockResult with lockTypeReset true, switches the stored
            		// and current lock type to the account password, clears the lockout times of
            		// all packages and removes the overlay. Failure only empties the input.
            		if (verifyPassword(inputPassword)) {
            			listener.onUnlockResult(packageName, true);
            			AppPrefs.setAppLockPasswordType(0);
            			lockType = 0;
            			timestampPrefs.edit().clear().commit();
            			dialog.dismiss();
            			tryRemoveView(true);
            		} else {
            			pwdEdit.setText("");
            		}
            	}
			});
        final Dialog2 dlg = builder.create();
        // Called before show so the dialog gets the overlay window type set by AppLockMonitor.
        AppLockMonitor.setOverlayWindowType(dlg);
        TextView forgotPasswordTxt = (TextView)contentView.findViewById(R.id.tv_forgot_password);
        forgotPasswordTxt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dlg.dismiss();
                // Passes true so the dialog is offered again on the next lockApp for this package.
                openForgetPassword(context, true);
            }
        });
        dlg.show();
    }

    /**
     * Horizontal side margin for the card. Landscape: 1920 px × 0.453 = 869 after truncation, then
     * / 2 = 434 px per side. Portrait: 1080 px × 0.15 / 2 = 81 px per side.
     */
    private void adjustRootMargin() {
        RelativeLayout rootLayout = (RelativeLayout)lockView.findViewById(R.id.layout_root);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)rootLayout.getLayoutParams();

        int margin;
        if (this.isLandscape()) {
            margin = (int)(this.screenWidth * 0.45299999999999996) / 2;
        } else {
            margin = (int)(this.screenWidth * 0.15000000000000002 / 2.0);
        }

        params.setMargins(margin, 0, margin, 0);
        rootLayout.setLayoutParams(params);
    }

    /**
     * Leaves the lock screen without unlocking the app: it reports lock action 1 and removes the
     * overlay after the usual delay.
     */
    private void handleBack() {
        if (FeatureDemoBackView.isVisible()) {
            FeatureDemoBackView.hide();
        }

        // On the self-lock screen, or when the settings-entry flag is set, the home screen is not
        // launched; the main entry activity starts only when that flag is set.
        if (SelfLockChecker.isSelfLockPackage(packageName) || AppPrefs.getTmmsEnterSysSetting()) {
            if (AppPrefs.getTmmsEnterSysSetting()) {
                Intent startTmmsIntent = new Intent();
                startTmmsIntent.setClass(this.context, TmmsSuiteComMainEntry.class);
                startTmmsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startTmmsIntent);
            }
        } else {
            Intent startHomeIntent = new Intent();
            startHomeIntent.setAction("android.intent.action.MAIN");
            startHomeIntent.addCategory("android.intent.category.HOME");
            startHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                context.startActivity(startHomeIntent);
            } catch (ActivityNotFoundException e) {
                Logger.error("AppLockScreenAddView", "ActivityNotFoundException when back to Launcher");
                // With no home activity to start, the method returns early, so the overlay stays
                // and no action is reported.
                return;
            }
        }

        this.listener.onLockAction(this.packageName, 1);
        this.unlock();
    }

    /**
     * Registers once per init; unregisterSystemEventReceiver nulls the field so a later init can
     * register again.
     */
    private void registerSystemEventReceiver() {
        if (null == this.screenReceiver) {
            this.screenReceiver = new BroadcastReceiver() {
                String reasonExtra = "reason";
                String homeKeyReason = "homekey";
                String recentAppsReason = "recentapps";

                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (TextUtils.isEmpty(action)) {
                        return;
                    }
                    
                    Logger.info("AppLockScreenAddView", this.toString() + " onReceive: " + action);
                    if (action.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                        String keyReason = intent.getStringExtra(this.reasonExtra);
                        // The home key reports action 2 and unlocks after the delay; recent apps
                        // reports action 3 and removes the overlay at once.
                        if (TextUtils.equals(keyReason, this.homeKeyReason)) {
                            listener.onLockAction(packageName, 2);
                            unlock();
                        } else if (TextUtils.equals(keyReason, this.recentAppsReason)) {
                            listener.onLockAction(packageName, 3);
                            fingerprintHelper.stopAuthentication(true);
                            tryRemoveView(true);
                        }
                    } else if (action.equals("android.intent.action.CONFIGURATION_CHANGED")) {
                        DisplayMetrics dm = new DisplayMetrics();
                        dm = AppLockScreenAddView.this.context.getResources().getDisplayMetrics();
                        // Only a width change rebuilds. The receiver is kept
                        // (tryRemoveView(false)), initView recreates all views and the fingerprint
                        // helper, and the overlay is re-added with fingerprint state restored. A
                        // height-only change is ignored.
                        if (screenWidth != dm.widthPixels) {
                            screenWidth = dm.widthPixels;
                            fingerprintHelper.stopAuthentication(false);
                            tryRemoveView(false);
                            initView();
                            tryToAddView();
                            updateFingerprintState();
                        }
                        
                        Logger.info("AppLockScreenAddView", "onReceive ACTION_CONFIGURATION_CHANGED width=" + dm.widthPixels + ", height=" + dm.heightPixels);
                    }

                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            filter.addAction("android.intent.action.CONFIGURATION_CHANGED");
            this.context.registerReceiver(this.screenReceiver, filter);
        }
    }

    /**
     * Exceptions, for example from a receiver that is already unregistered, are swallowed, and the
     * field is nulled either way.
     */
    private void unregisterSystemEventReceiver() {
        if (null != this.screenReceiver) {
            try {
                this.context.unregisterReceiver(this.screenReceiver);
                Logger.info("AppLockScreenAddView", "unregisterSystemEventReceiver " + this.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.screenReceiver = null;
        }
    }

    /**
     * The order matters: the package, lock type, preferences and screen size must be set before
     * initView reads them, and the keyboard manager is fetched after initView because it comes
     * from the edit fields. The pattern type leaves it null.
     */
    public void init(String pkgName, LockActionListener lockActionListener) {
        createTick = System.currentTimeMillis();
        this.packageName = pkgName;
        this.listener = lockActionListener;
        this.lockType = AppPrefs.getAppLockPasswordType();
        this.context = AppContextProvider.getContext(AppContextHolder.context);
        this.windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
        this.timestampPrefs = this.context.getSharedPreferences("sharedPref_app_lock_password_timestamp", Context.MODE_PRIVATE);
        this.forgotPasswordPrefs = this.context.getSharedPreferences("sharedPrefs_forgot_password_pkg", Context.MODE_PRIVATE);
        // A nonzero value means a PIN lockout is still in effect from an earlier instance;
        // tryToAddView resumes it.
        this.lockedTimestamp = this.timestampPrefs.getLong(pkgName, 0);
        this.pinErrorCount = 0;
        
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;


        this.initView();
        if (this.lockType == 0) {
            this.inputMethodManager = (InputMethodManager)this.passwordEdit.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        } else if (this.lockType == 2) {
            this.inputMethodManager = (InputMethodManager)this.pinEdit.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        this.registerSystemEventReceiver();
    }

    /**
     * Always false when the portrait-only resource is set, whatever the current orientation is.
     */
    public boolean isLandscape() {
        return !this.context.getResources().getBoolean(R.bool.portrait_only) && this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Ends a running fingerprint cooldown early. The pending delayed message 5 is removed and a
     * message 5 is sent at once, so the link is re-enabled only once.
     */
    public void enableFingerprintByScreenOn() {
        Logger.debug("AppLockScreenAddView", "enableFingerprintByScreenOn, mIsFingerprintErrorLocked: " + fingerprintErrorLocked);
        if (fingerprintErrorLocked) {
            UnlockCooldownTimer.getInstance().reset();
            if (handler != null) {
                handler.removeMessages(5);
                handler.sendEmptyMessage(5);
            }
        }

    }

    /**
     * Used in the log lines to tell instances apart by package, creation time and whether the
     * overlay is attached.
     */
    @Override
    public String toString() {
    	String dateText = " (" + DateTextFormatter.formatRelative(context, new Date(createTick)) + ")";
    	return "AppLockScreenAddView [ pkg: " + packageName + ", CreateTick: " + createTick + dateText + ", IsLockScreenExist: " + isLockScreenExist + " ]";
    }

    /**
     * onLockAction receives 0 from the forget-password page, 1 from back or a tap on the self-lock
     * title, 2 from the home key and 3 from recent apps. onUnlockResult gets lockTypeReset true
     * only from the forget-password dialog.
     */
    public interface LockActionListener {
        public void onLockAction(String pkg, int lockAction);

        public void onUnlockResult(String pkg, boolean lockTypeReset);
    }
}
