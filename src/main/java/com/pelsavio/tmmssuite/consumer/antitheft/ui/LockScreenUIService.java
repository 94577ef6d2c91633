/*
 * Shows a full-screen overlay lock window from a started service and closes it for good only when
 * a typed password hashes to a stored value, or when dismiss() is called. Unless
 * LockPhoneThread.skipLock is set, onStartCommand marks the lock active, builds and adds the
 * window in setupLockView and starts listening for call state; unlockCurrent undoes these steps
 * and stops the service. One popup area inside the lock view is reused for every dialog and toast,
 * so each show method sets the visibility of each of its parts. While the emergency dialer or the
 * phone app is in front, the window is taken down and a background thread polls the foreground app
 * until it posts the window back through a Handler. The lock flag and the last super-key and
 * picture times are static, so they outlive a single service instance.
 */
package com.pelsavio.tmmssuite.consumer.antitheft.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.antitheft.location.AntitheftHelper;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.HashUtil;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.ServiceUtil;
import com.pelsavio.tmmssuite.supporttool.db.TokenHistoryDb;
import com.pelsavio.tmmssuite.supporttool.receiver.LogCollectionCallbackReceiver;
import com.pelsavio.tmmssuite.supporttool.transport.LogCollector;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.util.GoogleAppUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.PhoneUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Unbound service whose running lock is reachable through the static instance field; views are
 * found once in setupLockView and every later method assumes that has run.
 */
public class LockScreenUIService extends Service {
    private static final String TAG = LogTagUtil.getTag(LockScreenUIService.class);

    private NetworkJobManager jobManager;
    private LinearLayout rootView;
    private WindowManager windowManager;
    private LayoutParams layoutParams;
    private View lockView;
    private TextView hintView;
    private EditText passwordField;
    private TextView forgetPasswordView;
    private TextView accountView;
    private Button unlockButton;
    private TextView reportBugView;
    private TextView sendKeyButton;
    private ImageView emergencyCallButton;
    private ProgressBar sendingBar;
    private LinearLayout dialogBackground;
    private FrameLayout popupDialogLayout;
    private LinearLayout dialogBody;
    private LinearLayout toastBody;
    private TextView dialogTitle;
    private ImageView dialogDivider;
    private TextView dialogMessage;
    private LinearLayout singleButtonLayout;
    private LinearLayout doubleButtonLayout;
    private LinearLayout cancelButtonLayout;
    private LinearLayout okButtonLayout;
    private TextView toastMessage;

    /**
     * Wrong-password count since the last successful unlock; it is reset only on success and
     * drives the picture rule by modulo.
     */
    private int failedUnlockCount = 0;
    /**
     * Guards lockActive so isLockActive can be read from any thread without a service instance.
     */
    private static final ReentrantLock stateLock = new ReentrantLock();
    /**
     * Starts at -1 but onStartCommand sets it to 0, so the first request after a start is always
     * far more than 30 s from it and goes through.
     */
    private static long lastSuperKeyRequestTime = -1;
    
    /**
     * Time of the last picture broadcast; a new one is sent only when more than 10 000 ms have
     * passed since it.
     */
    private static long lastPictureTime = 0; 

    /**
     * Set as the last step of the locking path in onStartCommand and cleared in unlockCurrent, so
     * dismiss() acts only on a fully set-up lock.
     */
    private static LockScreenUIService instance = null;

    private static boolean lockActive = false;

    /**
     * Static and overwritten by each setupLockView from PhoneUtil.hasPhoneImei; the emergency
     * button reads it at click time, not when the listener is attached.
     */
    private static boolean emergencyCallEnabled = true;
    /**
     * Package that handles the emergency dial action, resolved in onCreate; when it stays null,
     * hideForEmergencyCall re-adds the lock on its first poll.
     */
    private String emergencyDialerPackage = null;

    /**
     * Closes any open popup first, since each caller shows a new toast or alert right after.
     * Returns "" when msg is null, and whatever the bundle holds otherwise, which is null when the
     * key is absent.
     */
    private String extractResult(Message msg, String key) {
        if (popupDialogLayout.getVisibility() == View.VISIBLE) {
            hideDialog();
        }

        String str = "";

        if (msg != null) {
            str = (String) msg.getData().get(key);
            if (str != null && !str.equals("")) {
                Logger.debug(TAG, "get result is: " + str);
            }
        }

        return str;
    }

    /**
     * Does nothing when no lock is running, because instance is null then.
     */
    public static void dismiss() {
        if (instance != null) {
            instance.unlockCurrent();
        }
    }


    /**
     * Synchronized on the service so a removal from a posted runnable and one from a click don't
     * overlap; removeView throws when the view is not attached, and that is caught so a second
     * removal doesn't crash.
     */
    private synchronized void removeLockView(WindowManager wm, View view) {
        try {
            wm.removeView(view);
        } catch (Exception e) {
            Logger.debug(TAG, "it is not normal exception to remove view.");
        }
        Logger.debug(TAG, "remove view ok.");
    }


    /**
     * After adding the window it starts the home activity, so whatever app was in front is sent
     * behind the lock; an add of a view that is already attached throws and is only logged.
     */
    private synchronized void addLockView(WindowManager wm, View view, LayoutParams layoutParams) {
        try {
            wm.addView(view, layoutParams);
        } catch (Exception e) {
            Logger.debug(TAG, "it is not normal exception to add view.");
        }
        Logger.debug(TAG, "add view ok.");

        // Bring the home screen to the front
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Registered in onStartCommand both locally and globally with the same filter; the success
     * action shows the success toast and any other action let through, such as the error one,
     * shows the network error toast.
     */
    private BroadcastReceiver superKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            int res = R.string.network_error_send_super_key;
            if ("com.pelsavio.tmmssuite.RetrieveSuperKeyRequest.succ".equals(intent.getAction())) {
                res = R.string.send_super_key_success;
            }
            showToast(getString(res), 5000L);
        }
    };

    /**
     * Single-button dialog whose message puts the received token between two fixed strings; the
     * button label is set back to OK because showSendingDialog replaces it.
     */
    private void showTokenAlert(String token) {
        popupDialogLayout.setVisibility(View.VISIBLE);
        dialogBackground.setVisibility(View.VISIBLE);
        dialogBody.setVisibility(View.VISIBLE);
        toastBody.setVisibility(View.GONE);

        dialogTitle.setVisibility(View.VISIBLE);
        dialogDivider.setVisibility(View.VISIBLE);
        dialogMessage.setVisibility(View.VISIBLE);
        singleButtonLayout.setVisibility(View.VISIBLE);
        doubleButtonLayout.setVisibility(View.GONE);
        sendingBar.setVisibility(View.GONE);

        ((TextView) singleButtonLayout.findViewById(R.id.popup_dialog_single_button_text)).setText(R.string.ok);
        String title = getString(R.string.token_alert_dialog_title);
        dialogTitle.setText(title);
        String msg = getString(R.string.token_alert_dialog_token_msg) 
                + " " + token + "\n" + getString(R.string.token_alert_dialog_message);
        dialogMessage.setText(msg);

        singleButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialog();
            }
        });
    }

    /**
     * Checks that the toast area is still showing so a dialog opened after the toast is not closed
     * by the toast's timer.
     */
    private final Runnable hideToastRunnable = new Runnable() {
        @Override
        public void run() {
            if (toastBody.getVisibility() == View.VISIBLE) {
                hideDialog();
            }
        }
    };

    /**
     * Shows msg in the popup's toast area for time milliseconds; the dialog body and its
     * background layer are hidden, so any open dialog is replaced by the toast.
     */
    private void showToast(String msg, long time) {
        popupDialogLayout.setVisibility(View.VISIBLE);
        dialogBackground.setVisibility(View.GONE);
        dialogBody.setVisibility(View.GONE);
        toastBody.setVisibility(View.VISIBLE);
        toastMessage.setText(msg);
        sendingBar.setVisibility(View.GONE);
        // A new toast replaces the pending hide of an earlier one. The hide closes the popup only
        // while it still shows a toast.
        handler.removeCallbacks(hideToastRunnable);
        handler.postDelayed(hideToastRunnable, time);
    }

    /**
     * Static so the lock state can be set and read without a service instance; every access takes
     * stateLock.
     */
    public static void setLockActive(boolean enable) {
        stateLock.lock();
        lockActive = enable;
        stateLock.unlock();
    }

    public static boolean isLockActive() {
        stateLock.lock();
        boolean active = lockActive;
        stateLock.unlock();
        return active;
    }

    /**
     * Uses the password field's window token; the touch listeners on the lock's layout areas call
     * it so tapping outside the field closes the keyboard.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
    }

    /**
     * Sets each label from resources after the window is added, skipping any id the layout lacks.
     * A stored custom message replaces the default lock message only when it is non-null, so an
     * empty stored message shows as empty.
     */
    private void applyTexts() {
        TextView textView = (TextView) lockView.findViewById(R.id.lock_title);
        if (textView != null) {
            textView.setText(R.string.lock_title);
        }

        textView = (TextView) lockView.findViewById(R.id.title_hint);
        if (textView != null) {
            textView.setText(R.string.phone_lock_hint);
        }

        Button button = (Button) lockView.findViewById(R.id.unlock);
        if (button != null) {
            button.setText(R.string.unlock);
        }

        textView = (TextView) lockView.findViewById(R.id.security_key_desc);
        if (textView != null) {
            textView.setText(R.string.security_key_desc);
        }

        button = (Button) lockView.findViewById(R.id.send_security_key);
        if (button != null) {
            button.setText(R.string.send_super_key_button);
        }

        textView = (TextView) lockView.findViewById(R.id.report_bug);
        if (textView != null) {
            textView.setText(R.string.report_a_problem);
        }

        AppPrefs.init(this);
        String message = AppPrefs.getMessage();
        if (message == null) {
            message = getResources().getString(R.string.phone_lock_message);
        }
        textView = (TextView) lockView.findViewById(R.id.hint);
        if (textView != null) {
            textView.setText(message);
        }
        textView = (TextView) lockView.findViewById(R.id.popup_dialog_single_button_text);
        if (textView != null) {
            textView.setText(R.string.ok);
        }
        textView = (TextView) lockView.findViewById(R.id.popup_dialog_button_cancel_text);
        if (textView != null) {
            textView.setText(R.string.cancel);
        }
        textView = (TextView) lockView.findViewById(R.id.popup_dialog_button_ok_text);
        if (textView != null) {
            textView.setText(R.string.ok);
        }
    }

    /**
     * Builds the window parameters, finds every child view in lockView, wires the listeners, adds
     * rootView to the window and then fills in the texts; each field used by the listeners and
     * show methods is assigned here, so this must run before any of them.
     */
    private void setupLockView() {
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.alpha = 1.0f;
        layoutParams.flags = 591824;

        // Clear FLAG_TURN_SCREEN_ON, FLAG_KEEP_SCREEN_ON and FLAG_NOT_TOUCHABLE
        layoutParams.flags &= ~0x200090;
        // Clear FLAG_FULLSCREEN
        layoutParams.flags &= ~LayoutParams.FLAG_FULLSCREEN;

        // Android O and later only allow apps to add overlay windows of TYPE_APPLICATION_OVERLAY,
        // so the older system type is used only below it.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_SYSTEM_ERROR;
        layoutParams.format = PixelFormat.OPAQUE;
        layoutParams.token = null;

        // Adjust-resize lets the soft keyboard shrink the window instead of covering the password
        // field.
        layoutParams.softInputMode |= LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

        // rootView is the view added to and removed from the window; lockView is the one searched
        // for each child view below.
        rootView = LockScreenLayouts.getInstance(getApplicationContext()).getRootView();
        lockView = LockScreenLayouts.getInstance(getApplicationContext()).getLockView();
        
        popupDialogLayout = (FrameLayout)lockView.findViewById(R.id.popup_dialog_layout);
        // The popup starts hidden; each show method makes it visible and hideDialog hides it
        // again.
        popupDialogLayout.setVisibility(View.GONE);
        
        dialogBackground = (LinearLayout) lockView.findViewById(R.id.popup_dialog_background);
        dialogBody = (LinearLayout)lockView.findViewById(R.id.popup_dialog_body);
        toastBody = (LinearLayout)lockView.findViewById(R.id.popup_toast_body);
        
        dialogTitle = (TextView)lockView.findViewById(R.id.popup_dialog_title);
        dialogDivider = (ImageView)lockView.findViewById(R.id.popup_dialog_divider);
        dialogMessage = (TextView)lockView.findViewById(R.id.popup_dialog_message);
        
        singleButtonLayout = 
                (LinearLayout)lockView.findViewById(R.id.popup_dialog_single_button);
        doubleButtonLayout = 
                (LinearLayout) lockView.findViewById(R.id.popup_dialog_double_button);
        cancelButtonLayout = 
                (LinearLayout) lockView.findViewById(R.id.popup_dialog_button_cancel);
        okButtonLayout = (LinearLayout) lockView.findViewById(R.id.popup_dialog_button_ok);
        toastMessage = (TextView) lockView.findViewById(R.id.popup_toast_message);
        sendingBar = (ProgressBar) lockView.findViewById(R.id.popup_dialog_sending_bar);
        
        // The empty listener makes the background layer clickable, so taps on it while a dialog is
        // open are consumed instead of reaching the lock controls behind it.
        dialogBackground.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            }
        });
        
        reportBugView = (TextView) lockView.findViewById(R.id.report_bug);
        // The report link shows or hides by LockPhoneThread.reportBugEnabled; its listener is
        // attached further down in either case.
        if (LockPhoneThread.reportBugEnabled) {
            reportBugView.setVisibility(View.VISIBLE);
        } else {
            reportBugView.setVisibility(View.GONE);
        }

        sendKeyButton = (TextView) lockView.findViewById(R.id.send_security_key);
        sendKeyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FirebaseEventTracker.getInstance(getApplicationContext()).onLdpSendSecKey();
                showSendKeyDialog();
            }
        });

        hintView = (TextView) lockView.findViewById(R.id.hint);
        passwordField = (EditText) lockView.findViewById(R.id.password);
        forgetPasswordView = (TextView) lockView.findViewById(R.id.forget_password);
        unlockButton = (Button) lockView.findViewById(R.id.unlock);
        accountView = (TextView) lockView.findViewById(R.id.account);
        emergencyCallButton = (ImageView) lockView.findViewById(R.id.lock_emergency_call);

        // Show the masked account
        String email = NetworkJobManager.getInstance(getApplicationContext()).getAccount();
        // The account line is shown, masked, only when the stored account is neither null nor
        // empty.
        if (email != null && !email.equals("")) {
            String maskedEmail = ViewUtil.maskAccount(email);
            accountView.setVisibility(View.VISIBLE);
            accountView.setText(maskedEmail);
        } else {
            accountView.setVisibility(View.GONE);
        }
        

        // Starts the dialer by action, outside recent tasks, and then takes the lock down until
        // hideForEmergencyCall's polling decides to restore it.
        emergencyCallButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (emergencyCallEnabled) {
                    Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent);
                    hideForEmergencyCall();
                }
            }
        });

        // Without an IMEI the button is hidden and its listener ignores clicks.
        emergencyCallEnabled = PhoneUtil.hasPhoneImei(getApplicationContext());
        if (emergencyCallEnabled) {
            emergencyCallButton.setVisibility(View.VISIBLE);
        } else {
            emergencyCallButton.setVisibility(View.GONE);
        }

        AppPrefs.init(this);

        String message = AppPrefs.getMessage();
        if (message == null) {
            message = getResources().getString(R.string.phone_lock_message);
        }
        hintView.setText(message);
        // Scrolling lets a long custom message be read inside the fixed hint area.
        hintView.setMovementMethod(ScrollingMovementMethod.getInstance());

        // The field is emptied and unfocused each time the lock is built, so no earlier typing
        // carries over.
        passwordField.setText("");
        passwordField.clearFocus();

        // An empty password only shows a toast and does not count as a failure. Otherwise two
        // SHA-256 hashes are made: password plus account ID, compared with the stored hashed
        // password, and password plus device ID, compared with the super key. Either match
        // unlocks.
        unlockButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Logger.debug(TAG, "Unlock key pressed.");
                FirebaseEventTracker.getInstance(getApplicationContext()).onLdpLockScreenUnlock();

                String password = passwordField.getText().toString();
                if (password == null || password.length() == 0) {
                    showToast(getString(R.string.invalid_password), 5000L);
                    return;
                }

                String deviceID = LicenseFacade.getDeviceId(getApplicationContext());
                String account = jobManager.getAccountID();

                if (account == null || account.length() == 0) {
                    Logger.error(TAG, "get null account:" + AppPrefs.getAccount2());
                }

                // Hash of password + account ID, compared with the stored password
                String hashedPwdPIN = HashUtil.hash(password + account, "SHA-256");

                // Hash of password + device ID, compared with the security key
                String hashedPwdDID = HashUtil.hash(password + deviceID, "SHA-256");
                String hashedPwd = jobManager.getHashedPassword();
                String securityKey = jobManager.getSuperKey();

                if (hashedPwd == null || hashedPwd.length() == 0) {
                    Logger.error(TAG, "get null password:");
                }

                // A null or empty stored value never matches, so a missing password or super key
                // can't be matched by any input.
                boolean pinMatches = null != hashedPwd && hashedPwd.length() >= 1
                        && null != hashedPwdPIN && hashedPwdPIN.equals(hashedPwd);
                boolean keyMatches = null != securityKey && securityKey.length() >= 1
                        && null != hashedPwdDID && hashedPwdDID.equals(securityKey);

                if (!pinMatches && !keyMatches) {
                    ++failedUnlockCount;
                    showToast(getString(R.string.invalid_password), 5000L);  
                    
                    // Pictures are requested when the failure count is a multiple of the
                    // configured number, more than 10 s have passed since the last picture, and
                    // the switch is on. With 3 and a quick run of wrong entries, the 3rd and 6th
                    // failures broadcast, unless the 6th comes within 10 s of the 3rd.
                    int maxFailedUnlockNum = Integer.parseInt(AppPrefs.getSnoopCameraIncorrectAttempts());
                    Long time = System.currentTimeMillis();
                    Logger.debug(TAG, "unLockNum:" + failedUnlockCount);
                    if ((failedUnlockCount % maxFailedUnlockNum) == 0 && ((time - lastPictureTime) > 10000L) && AppPrefs.getSnoopCameraSwitchStatus()) {
                        Intent intent = new Intent();
                        intent.setAction("UNLOCK_FAILURE_TAKE_PICTURE");
                        
                        String source = AppPrefs.getSnoopCameraSource();
                        // Uninstall protection maps to one reason and the SIM-lock or portal
                        // sources to another; any other source sends the broadcast without a
                        // SnapReason extra.
                        if (!TextUtils.isEmpty(source) && source.equals("from_uninstall_protection")) {
                        	 intent.putExtra("SnapReason", "UniProtection");
                        } else if (!TextUtils.isEmpty(source) && (source.equals("from_sim_lock") || source.equals("from_portal"))) {
                             intent.putExtra("SnapReason", "LDP");
                        }
                        sendBroadcast(intent);
                        lastPictureTime = time;
                        Logger.debug(TAG, "unLockNum picture:" + failedUnlockCount + "; from:" + source);
                    }
                } else {
                    // unlockCurrent removes the window and stops the service before the count is
                    // reset.
                    unlockCurrent();
                    failedUnlockCount = 0;
                }
            }
        });

        forgetPasswordView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FirebaseEventTracker.getInstance(getApplicationContext()).onLdpForgetPassword();
                showForgetPasswordDialog();
            }
        });

        reportBugView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDebugLogDialog();
            }
        });

        // Each of the three areas hides the keyboard on touch and returns false, so the touch is
        // not consumed and the views inside still handle it.
        RelativeLayout topLayout = (RelativeLayout) lockView.findViewById(R.id.ly_lock_top);
        if (topLayout != null) {
            topLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    return false;
                }

            });
        }

        RelativeLayout bottomLayout = (RelativeLayout) lockView.findViewById(R.id.ly_lock_bottom);
        if (bottomLayout != null) {
            bottomLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    return false;
                }

            });
        }

        RelativeLayout middleLayout =
                (RelativeLayout) lockView.findViewById(R.id.ly_lock_action_bar);
        if (middleLayout != null) {
            middleLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    return false;
                }

            });
        }
        Logger.debug(TAG, "windowManager.addView");
        // Adding the window also sends the current app behind it by starting the home screen.
        addLockView(windowManager, rootView, layoutParams);

        // Texts are applied after the add, so the window is already attached when the labels are
        // set.
        applyTexts();
    }

    /**
     * Created once by registerCallListener and kept so unregisterCallListener can pass the same
     * object with LISTEN_NONE.
     */
    private PhoneStateListener phoneStateListener;

    private boolean phoneListenerRegistered = false;

    /**
     * Call State
     */
    private enum CallState {
        Idle, Ringing, Offhook
    }

    // Call State
    private volatile CallState callState = CallState.Idle;

    /**
     * The flag keeps repeated calls from registering a second listener. Only a new ringing state
     * takes the lock down; a repeated state returns early, so one ringing call starts one hide
     * thread. Off-hook and idle only record the state, and idle ends the polling in
     * hideForPhoneCall.
     */
    private void registerCallListener() {
        if (phoneListenerRegistered) {
            return;
        }

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);

                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    Logger.debug(TAG, "CALL_STATE_RINGING received");
                    if (callState == CallState.Ringing) {
                        return;
                    }
                    callState = CallState.Ringing;
                    Logger.debug(TAG, "hide lock screen");
                    hideForPhoneCall();
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    Logger.debug(TAG, "CALL_STATE_OFFHOOK received");
                    if (callState == CallState.Offhook) {
                        return;
                    }
                    callState = CallState.Offhook;
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    Logger.debug(TAG, "CALL_STATE_IDLE received");
                    if (callState == CallState.Idle) {
                        return;
                    }
                    callState = CallState.Idle;
                } else {
                    Logger.debug(TAG, "unknown call state");
                }
            }
        };
        TelephonyManager mgr =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        phoneListenerRegistered = true;
        Logger.debug(TAG, "PhoneStateListener.LISTEN_CALL_STATE registered");
    }

    /**
     * Does nothing when no listener is registered, so a second unlock or a skipped lock is
     * harmless.
     */
    private void unregisterCallListener() {
        if (!phoneListenerRegistered) {
            return;
        }
        TelephonyManager mgr =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        phoneListenerRegistered = false;
        Logger.debug(TAG, "PhoneStateListener.LISTEN_CALL_STATE unregistered");
    }


    /**
     * Stops the alarm sound by local broadcast, removes the window, broadcasts the unlock action
     * limited to this package, clears the lock flag, stops the service and call listener, and
     * clears instance last so dismiss() stops reaching this service.
     */
    @SuppressLint("HandlerLeak")
    private void unlockCurrent() {

        Logger.debug(TAG, "In unLockCurrent");
        
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("tmms.action.SCREAM_STOP"));
        removeLockView(windowManager, rootView);

        Intent intent = new Intent("com.pelsavio.tmmssuite.UNLOCK");
        intent.addCategory(getPackageName());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        setLockActive(false);

        stopService(new Intent(LockScreenUIService.this, LockScreenUIService.class));
        unregisterCallListener();
        instance = null;
    }

    /**
     * Rate-limited to one request per 30 000 ms; the absolute difference also blocks a request
     * when the clock has moved back. A request 20 000 ms after the last shows the too-frequent
     * toast, one 31 000 ms after is sent, and its result arrives through superKeyReceiver.
     */
    private synchronized void requestSuperKey() {
        long currentTime = System.currentTimeMillis();
        if (Math.abs(currentTime - lastSuperKeyRequestTime) <= 30000L) {
            showToast(getString(R.string.send_super_key_too_frequent),
                    5000L);
        } else {
            lastSuperKeyRequestTime = currentTime;
            NetworkJobManager.getInstance(LockScreenUIService.this).startRetriveSuperKey(false);
        }
    }

    /**
     * Single-button dialog without title or divider; the button label is set back to OK because
     * showSendingDialog replaces it.
     */
    private void showForgetPasswordDialog() {
        popupDialogLayout.setVisibility(View.VISIBLE);
        dialogBackground.setVisibility(View.VISIBLE);
        dialogBody.setVisibility(View.VISIBLE);
        toastBody.setVisibility(View.GONE);
        dialogTitle.setVisibility(View.GONE);
        dialogDivider.setVisibility(View.GONE);
        dialogMessage.setVisibility(View.VISIBLE);
        singleButtonLayout.setVisibility(View.VISIBLE);
        doubleButtonLayout.setVisibility(View.GONE);
        sendingBar.setVisibility(View.GONE);

        ((TextView) singleButtonLayout.findViewById(R.id.popup_dialog_single_button_text)).setText(R.string.ok);
        String messString = getString(R.string.forget_password_hint);
        String accountPortalUrl = ServiceUtil.getMyAccountUrl(this);
        // The account page address returned by ServiceUtil is put into the format placeholder of
        // the hint string.
        messString = String.format(messString, accountPortalUrl);
        dialogMessage.setText(messString);

        singleButtonLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideDialog();
            }
        });
    }

    /**
     * Two-button dialog; OK only calls requestSuperKey and does not close it, so it stays until a
     * result toast replaces it or Cancel is pressed.
     */
    private void showSendKeyDialog() {
        popupDialogLayout.setVisibility(View.VISIBLE);
        dialogBackground.setVisibility(View.VISIBLE);
        dialogBody.setVisibility(View.VISIBLE);
        toastBody.setVisibility(View.GONE);
        dialogTitle.setVisibility(View.VISIBLE);
        dialogDivider.setVisibility(View.VISIBLE);
        dialogMessage.setVisibility(View.VISIBLE);
        singleButtonLayout.setVisibility(View.GONE);
        doubleButtonLayout.setVisibility(View.VISIBLE);
        dialogTitle.setText(getString(R.string.send_super_key_dialog_title));
        dialogMessage.setText(getString(R.string.send_super_key_dialog_content));
        sendingBar.setVisibility(View.GONE);

        cancelButtonLayout.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 hideDialog();
             }
        });
        
        okButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSuperKey();
            }
        });
    }

    /**
     * Cancel backs up the cached log file with the code passed to LogCollector and closes the
     * dialog; OK switches to the sending dialog and asks for the log upload by broadcast.
     */
    private void showDebugLogDialog() {
        popupDialogLayout.setVisibility(View.VISIBLE);
        dialogBackground.setVisibility(View.VISIBLE);
        dialogBody.setVisibility(View.VISIBLE);
        toastBody.setVisibility(View.GONE);
        dialogTitle.setVisibility(View.VISIBLE);
        dialogDivider.setVisibility(View.VISIBLE);
        dialogMessage.setVisibility(View.VISIBLE);
        singleButtonLayout.setVisibility(View.GONE);
        doubleButtonLayout.setVisibility(View.VISIBLE);
        dialogTitle.setText(getString(R.string.send_debug_log_alert_dialog_title));
        dialogMessage.setText(getString(R.string.send_debug_log_alert_dialog_message));
        sendingBar.setVisibility(View.GONE);

        cancelButtonLayout.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 (new LogCollector(LockScreenUIService.this)).backupCacheFile(103);
                 hideDialog();
             }
        });
        
        okButtonLayout.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 try {
                     showSendingDialog();
                     // The handler is registered before the broadcast so callbacks from the upload
                     // reach handleMessage; onDestroy clears it.
                     LogCollectionCallbackReceiver.setCallbackHandler(handler);
                     Intent intent =
                             new Intent("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK").setPackage(getPackageName());
                     sendBroadcast(intent);
                 } catch (Exception e) {
                     e.printStackTrace();
                 }
             }
        });
    }

    /**
     * Shows a title, an indeterminate bar and one button that only closes the popup; it stays
     * until the handler's result replaces it with a toast or alert.
     */
    private void showSendingDialog() {
        popupDialogLayout.setVisibility(View.VISIBLE);
        dialogBackground.setVisibility(View.VISIBLE);
        dialogBody.setVisibility(View.VISIBLE);
        toastBody.setVisibility(View.GONE);
        dialogTitle.setVisibility(View.VISIBLE);
        dialogDivider.setVisibility(View.VISIBLE);
        dialogMessage.setVisibility(View.GONE);
        singleButtonLayout.setVisibility(View.VISIBLE);
        doubleButtonLayout.setVisibility(View.GONE);
        dialogTitle.setText(getString(R.string.sending_log_title));
        sendingBar.setVisibility(View.VISIBLE);
        // This replaces the single button label. The other single-button dialogs set it back to
        // OK.
        TextView singleButtonText = (TextView) singleButtonLayout.findViewById(
                R.id.popup_dialog_single_button_text);
        singleButtonText.setText(R.string.sending_alert_button_message);
        singleButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialog();
            }
        });
        sendingBar.setIndeterminate(true);
    }

    /**
     * Hides the whole popup, toast included, without changing the visibility of its parts; each
     * show method sets them again.
     */
    private void hideDialog() {
        popupDialogLayout.setVisibility(View.GONE);
    }

    /**
     * Removes the lock at once and polls on a new thread; the Handler is created on the calling
     * thread, the main thread for a click, so the re-add runs there.
     */
    private void hideForEmergencyCall() {

        Logger.debug(TAG, "hideUIForEmergencyCall");
        removeLockView(windowManager, rootView);

        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                boolean keepUIHidden = true;
                int foregroundCount = 0;
                boolean foundEmergencyDialer = false;
                String lastForegroundPackageName = null;
                String currentForegroundPackageName = null;

                // Polls the foreground package every 100 ms on a background thread. Each branch
                // that ends the loop re-adds the lock view on the thread that owns this Handler.
                while (keepUIHidden) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Before the dialer is seen, the lock returns when the foreground switches to
                    // a package other than the dialer. Once seen, it returns after more than five
                    // polls in a row elsewhere, about 600 ms; each poll with the dialer in front
                    // resets the count.
                    currentForegroundPackageName =
                            AntitheftHelper.getForegroundPackageName(getApplicationContext());

                    // With no foreground package or no known dialer there is nothing to watch, so
                    // the lock returns after the first 100 ms poll.
                    if (currentForegroundPackageName == null
                            || emergencyDialerPackage == null) {
                        postAddLockView(handler);
                        keepUIHidden = false;
                    }
                    else if (!foundEmergencyDialer) {

                        if (currentForegroundPackageName.equals(emergencyDialerPackage)) {
                            foundEmergencyDialer = true;
                        }
                        else {
                            if (lastForegroundPackageName != null
                                    && !currentForegroundPackageName
                                    .equals(lastForegroundPackageName)) {
                                postAddLockView(handler);
                                keepUIHidden = false;
                            }
                            lastForegroundPackageName = currentForegroundPackageName;
                        }
                    }
                    else {
                        if (currentForegroundPackageName.equals(emergencyDialerPackage)) {
                            foregroundCount = 0;
                        }
                        else {
                            foregroundCount++;
                            if (foregroundCount > 5) {
                                Logger.debug(TAG, "LockScreen tryAddView");
                                postAddLockView(handler);
                                keepUIHidden = false;
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Runs addLockView on the handler's thread rather than the polling thread, which also brings
     * the home screen forward again.
     */
    private void postAddLockView(Handler mainHandler) {
        mainHandler.post(new Runnable() {
            public void run() {
                addLockView(windowManager, rootView, layoutParams);
            }
        });
    }

    /**
     * Waits 2 s so the call screen can come up, then removes the lock on the handler's thread. It
     * then reads the top task every 100 ms and posts the lock back as soon as the top package is
     * not the phone app.
     */
    private void hideForPhoneCall() {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    public void run() {
                        Logger.debug(TAG, "hideUIForPhoneCall");
                        removeLockView(windowManager, rootView);
                    }
                });
                boolean keepUIHidden = true;
                ActivityManager tasks =
                        (ActivityManager) getApplicationContext().getSystemService(
                                Context.ACTIVITY_SERVICE);

                // Checks at least once, then while a call is active and the phone app is on top
                do {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // getRunningTasks(1) returns at most one task, so the inner loop checks only
                    // the top one.
                    Iterator<ActivityManager.RunningTaskInfo> iterator =
                            (tasks.getRunningTasks(1)).iterator();
                    while (iterator.hasNext()) {
                        ActivityManager.RunningTaskInfo runningTaskInfo = iterator.next();
                        String topPackage = runningTaskInfo.topActivity.getPackageName();
                        Logger.debug(TAG, "Checking call: " + topPackage);
                        if (!topPackage.equals("com.android.phone")) {
                            postAddLockView(handler);
                            keepUIHidden = false;
                            break;
                        }
                    }
                } while (keepUIHidden && (callState != CallState.Idle));
            }
        }).start();
    }

    /**
     * Created with the service, so it handles messages on the thread that created it; log upload
     * callbacks land here. Each case first closes the open popup through extractResult, then shows
     * an alert or toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 36865: // token received
                // The token is shown and also stored in TokenHistoryDb with the current time.
                String token = extractResult(msg, "CALLBACK_BUNDLE_TOKEN_KEY");
                showTokenAlert(token);

                Date nowDate = new Date();
                long time = nowDate.getTime();
                long row = TokenHistoryDb.getInstance(getApplicationContext()).addToken(
                        token, time);
                Logger.debug(TAG, "Add row:" + row + "," + token + "," + time);
                break;
            case 36869: // network error
                extractResult(msg, "CALLBACK_BUNDLE_RESULT_KEY");
                showToast(getString(R.string.network_error), 5000L);
                break;
            // These codes share the general error toast; the result value is read only for
            // logging.
            case 36864:
            case 36866:
            case 36867:
            case 36868:
                extractResult(msg, "CALLBACK_BUNDLE_RESULT_KEY");
                showToast(getString(R.string.normal_error), 5000L);
                break;
            default:
                break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Retrieve emergency dialer package name
        Intent dialerIntent = new Intent("com.android.phone.EmergencyDialer.DIAL");
        ResolveInfo dialerResolveInfo =
                getPackageManager().resolveActivity(dialerIntent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        if (dialerResolveInfo != null && dialerResolveInfo.activityInfo != null) {
            emergencyDialerPackage = dialerResolveInfo.activityInfo.packageName;
        }

    }

    @Override
    public void onDestroy() {
        try {
            ViewUtil.unregisterLocalReceiver(this, superKeyReceiver);
            unregisterReceiver(superKeyReceiver);
        } catch (Exception e) {
            Logger.debug(TAG,
                    "In LockScreenActivity onDestory, unRegisterSendSecurityKeyCallback failed");
            e.printStackTrace();
        }
        super.onDestroy();
        LogCollectionCallbackReceiver.setCallbackHandler(null);
        String className = getClass().getSimpleName();
        if (className.equals("TmmsSuiteComMainEntry")) {
            Logger.debug(TAG, "In LockScreenActivity onDestory, set sessionNeeded to true");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        Logger.debug(TAG, "onStartCommand");
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelsavio.tmmssuite.RetrieveSuperKeyRequest.succ");
        intentFilter.addAction("com.pelsavio.tmmssuite.RetrieveSuperKeyRequest.erro");
        intentFilter.addCategory(getPackageName());
        ViewUtil.registerLocalReceiver(this, superKeyReceiver, intentFilter);
        registerReceiver(superKeyReceiver, intentFilter);
        
        lastSuperKeyRequestTime = 0;
        
        // When skipLock is set only the receiver is registered; no window is added and instance
        // stays null.
        if (LockPhoneThread.skipLock) {
            Logger.debug(TAG, "onCreate, leave " + (ProviderConfig.isCESSP2() ? "ja" : "global"));
        } else {
            setLockActive(true);

            // jobManager must be set before setupLockView, because the unlock listener reads the
            // account, password hash and super key from it.
            jobManager = NetworkJobManager.getInstance(getBaseContext());

            if (!GoogleAppUtil.isGoogleAccountPresent(getApplicationContext())
                    || (jobManager.isNeedToRegisterC2DM()
                    && jobManager.isNeedToRegisterGCM())) {
                jobManager.startSyncPasword(true);
            }

            Logger.debug(TAG, "LockScreen UI Service start");
            setupLockView();
            registerCallListener();

            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            instance = this;
        }
        
        // Returns the base class's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
