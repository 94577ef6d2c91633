/*
 * Shows a full-screen lock that the user clears by typing a password or a super key, either of
 * which is hashed with SHA-256 and checked against values from NetworkJobManager. Wrong entries
 * are counted, and at a configured interval a broadcast asks for a picture; a correct entry
 * broadcasts an unlock and finishes the activity. One in-layout popup is reused for the
 * forgot-password, super-key, debug-log and token screens, and each show method sets the
 * visibility of every popup part itself. Incoming calls and emergency dialing set
 * LockPhoneThread.hideUi and start background polling of the foreground app, which clears the flag
 * again. Static fields hold state that outlives one instance: the live instance for dismiss(),
 * snapshot and super-key request times, and the session flag.
 */
package com.pelsavio.tmmssuite.consumer.antitheft.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.antitheft.location.AntitheftHelper;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.HashUtil;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.ServiceUtil;
import com.pelsavio.tmmssuite.supporttool.db.TokenHistoryDb;
import com.pelsavio.tmmssuite.supporttool.receiver.LogCollectionCallbackReceiver;
import com.pelsavio.tmmssuite.supporttool.transport.LogCollector;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.GoogleAppUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.PhoneUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class LockScreenActivity extends TrackedActivity {
    private static final String logTag = LogTagUtil.getTag(LockScreenUIService.class);
    /**
     * Held only around the write in setSessionNeeded, which is static so other components can
     * change the flag without an instance.
     */
    private static final ReentrantLock stateLock = new ReentrantLock();
    private static boolean sessionNeeded = false;
    /**
     * Static so the ten-second gap between snapshot broadcasts holds across lock screen instances;
     * starting at 0 lets the first qualifying failure fire.
     */
    private static long lastSnapTime = 0;
    /**
     * onCreate resets this to 0, so the first requestSuperKey call sees a gap of the whole epoch
     * time in milliseconds and is allowed.
     */
    private static long lastSuperKeyRequestTime = -1;
    /**
     * Set from PhoneUtil.hasPhoneImei in initViews and read again at each click on the emergency
     * icon, so the click handler follows the latest value.
     */
    private static boolean emergencyCallEnabled = true;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the same object, so a
     * newer lock screen is never cleared by an older one's teardown.
     */
    private static LockScreenActivity instance;

    private TextView reportBugView;
    private TextView sendSuperKeyView;
    private TextView hintView;
    private EditText passwordInput;
    private TextView forgetPasswordView;
    private Button unlockButton;
    private TextView accountView;
    private ImageView emergencyCallView;
    /**
     * Resolved in onCreate; while it is null the emergency-call watcher stops on its first poll
     * and clears hideUi.
     */
    private String emergencyDialerPackage = null;
    private NetworkJobManager jobManager;
    /**
     * Counts wrong entries for this instance only; it is reset to 0 after a successful unlock and
     * drives the snapshot interval.
     */
    private int failedUnlockCount = 0;
    private FrameLayout popupDialogLayout;
    private LinearLayout popupBackground;
    private LinearLayout popupBody;
    private LinearLayout toastBody;
    private TextView titleView;
    private ImageView dividerView;
    private TextView messageView;
    private LinearLayout singleButtonLayout;
    private LinearLayout doubleButtonLayout;
    private LinearLayout cancelButtonLayout;
    private LinearLayout okButtonLayout;
    private ProgressBar sendingProgressBar;
    /**
     * Registered twice in onCreate, as a local and as a system receiver, for the success and error
     * actions; any action other than success is shown as a network error.
     */
    private BroadcastReceiver superKeyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.pelsavio.tmmssuite.RetrieveSuperKeyRequest.succ".equals(intent
                    .getAction())) {
                showMessage(getString(R.string.send_super_key_success), 5000l);
            } else {
                showMessage(getString(R.string.network_error_send_super_key),
                        5000l);
            }
        }

    };

    /**
     * Closes the popup if it is open and returns the string stored under key. It returns "" when
     * message is null, and null when the bundle has no such key; only non-empty results are
     * logged.
     */
    private String extractResult(Message message, String key) {
        String result = "";
        if (popupDialogLayout.getVisibility() == View.VISIBLE) {
            hideDialog();
        }
        if (null != message) {
            result = (String) message.getData().get(key);
            if (null != result && !result.equals("")) {
                Logger.info(logTag, "get result is: " + result);
            }
        }
        return result;
    }

    /**
     * Reuses the shared popup with a title, the token in the message and a single button that
     * closes the popup.
     */
    private void showTokenDialog(String token){
        popupDialogLayout.setVisibility(View.VISIBLE);
        popupBackground.setVisibility(View.VISIBLE);
        popupBody.setVisibility(View.VISIBLE);
        toastBody.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        singleButtonLayout.setVisibility(View.VISIBLE);
        doubleButtonLayout.setVisibility(View.GONE);
        sendingProgressBar.setVisibility(View.GONE);

        titleView.setText(getString(R.string.token_alert_dialog_title));
        messageView.setText(getString(R.string.token_alert_dialog_token_msg) + " " + token + "\n" + getString(R.string.token_alert_dialog_message));

        singleButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialog();
            }
        });
    }

    /**
     * Every message on this screen goes through here, so changing how lock screen messages appear
     * needs a change in this method only.
     */
    private void showMessage(String content, long displayDuration) {
    	showToast(content);
    }

    public static void setSessionNeeded(boolean newSate) {
        stateLock.lock();
        sessionNeeded = newSate;
        stateLock.unlock();
    }

    private void showToast(String toastMessage) {
        Toast.makeText(LockScreenActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Must run after setContentView, because every findViewById here depends on the lockscreen
     * layout. It binds all views, wires their listeners and fills the account line, hint text and
     * emergency icon.
     */
    private void initViews() {
        popupDialogLayout = (FrameLayout) findViewById(R.id.popup_dialog_layout);
        // The popup starts hidden; the show methods make it visible and hideDialog hides it again.
        popupDialogLayout.setVisibility(View.GONE);
        popupBackground = (LinearLayout) findViewById(R.id.popup_dialog_background);
        popupBody = (LinearLayout) findViewById(R.id.popup_dialog_body);
        toastBody = (LinearLayout) findViewById(R.id.popup_toast_body);
        titleView = (TextView) findViewById(R.id.popup_dialog_title);
        dividerView = (ImageView) findViewById(R.id.popup_dialog_divider);
        messageView = (TextView) findViewById(R.id.popup_dialog_message);
        singleButtonLayout = (LinearLayout) findViewById(R.id.popup_dialog_single_button);
        doubleButtonLayout = (LinearLayout) findViewById(R.id.popup_dialog_double_button);
        cancelButtonLayout = (LinearLayout) findViewById(R.id.popup_dialog_button_cancel);
        okButtonLayout = (LinearLayout) findViewById(R.id.popup_dialog_button_ok);
        sendingProgressBar = (ProgressBar) findViewById(R.id.popup_dialog_sending_bar);

        // Giving the background a click listener makes it clickable, so taps on the dimmed area
        // are consumed instead of reaching the lock controls under it; the popup closes only
        // through its own buttons.
        popupBackground.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        reportBugView = (TextView) findViewById(R.id.report_bug);
        if (LockPhoneThread.reportBugEnabled) {
            reportBugView.setVisibility(View.VISIBLE);
        } else {
            reportBugView.setVisibility(View.GONE);
        }

        sendSuperKeyView = (TextView) findViewById(R.id.send_security_key);
        sendSuperKeyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendSuperKeyDialog();
            }
        });

        hintView = (TextView) findViewById(R.id.hint);
        passwordInput = (EditText) findViewById(R.id.password);
        forgetPasswordView = (TextView) findViewById(R.id.forget_password);
        unlockButton = (Button) findViewById(R.id.unlock);
        accountView = (TextView) findViewById(R.id.account);
        emergencyCallView = (ImageView) findViewById(R.id.lock_emergency_call);

        // The account line is shown formatted by ViewUtil.formatAccount, and is hidden when no
        // account is stored or it is empty.
        String account = NetworkJobManager
                .getInstance(getApplicationContext()).getAccount();
        if (account != null && !account.equals("")) {
            String formattedAccount = ViewUtil.formatAccount(account);
            accountView.setVisibility(View.VISIBLE);
            accountView.setText(formattedAccount);
        } else {
            accountView.setVisibility(View.GONE);
        }

        emergencyCallView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (emergencyCallEnabled) {
                    // hideForEmergencyCall is started before the dialer so hideUi is already true
                    // and the watcher is polling when the dialer comes to the front.
                    hideForEmergencyCall();
                    // start emergency dialer
                    Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                    startActivity(intent);
                }
            }
        });

        // Computed after the click listener is attached; this is harmless because the listener
        // reads the static flag only when tapped.
        emergencyCallEnabled = PhoneUtil.hasPhoneImei(getApplicationContext());
        if (emergencyCallEnabled) {
            emergencyCallView.setVisibility(View.VISIBLE);
        } else {
            emergencyCallView.setVisibility(View.GONE);
        }
        AppPrefs.init(this);
        String message = AppPrefs.getMessage();
        // Falls back to the default lock message when no custom message is stored.
        if(message == null) {
            message = getResources().getString(R.string.phone_lock_message);
        }
        hintView.setText(message);
        // Lets a long custom message scroll inside the hint view instead of being cut off.
        hintView.setMovementMethod(ScrollingMovementMethod.getInstance());

        passwordInput.setText("");
        passwordInput.clearFocus();

        unlockButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.info(logTag, "Unlock key pressed.");
                String password = passwordInput.getText().toString();
                // An empty entry is rejected before any hashing and does not count as a failed
                // attempt, so it can never trigger a snapshot.
                if (password == null || password.length() == 0) {
                    showMessage(getString(R.string.invalid_password), 5000l);
                    return;
                }

                String deviceId = LicenseFacade
                        .getDeviceId(getApplicationContext());
                // A missing account is only logged; the attempt still goes on, so a valid super
                // key can still unlock.
                String account = jobManager.getAccountID();
                if (null == account || account.length() == 0) {
                    Logger.error(logTag, "get null account:"
                            + AppPrefs.getAccount2());
                }
                // The same input is hashed two ways: with the account to match the stored password
                // hash, and with the device ID to match the stored super key. A match on either
                // one unlocks.
                String hashedPasswordMaybe = HashUtil.hash(password
                        + account, "SHA-256");
                String hashedPasswordDevice = HashUtil.hash(password
                        + deviceId, "SHA-256");
                String correctHashedPassword = jobManager.getHashedPassword();
                String correctSuperKey = jobManager.getSuperKey();
                if (null == correctHashedPassword
                        || correctHashedPassword.length() == 0) {
                    Logger.error(logTag, "get null password:");
                }
                // A stored value that is null or empty counts as no match, so an unset password or
                // super key never unlocks.
                boolean passwordMatches = null != correctHashedPassword
                        && correctHashedPassword.length() >= 1
                        && null != hashedPasswordMaybe
                        && hashedPasswordMaybe.equals(correctHashedPassword);
                boolean superKeyMatches = null != correctSuperKey
                        && correctSuperKey.length() >= 1
                        && null != hashedPasswordDevice
                        && hashedPasswordDevice.equals(correctSuperKey);
                if (!passwordMatches && !superKeyMatches) {
                    // Show error.
                    failedUnlockCount++;

                    // The stored setting is a decimal string giving how many wrong attempts come
                    // between snapshots; for example, with 3, failures 3, 6, 9 and so on qualify.
                    int takePictureTimes = Integer.parseInt(AppPrefs.getSnoopCameraIncorrectAttempts());
                    Long curTime = System.currentTimeMillis();
                    Logger.info(logTag, "unLockNum:" + failedUnlockCount);
                    // All three conditions must hold. For example, with an interval of 3, failure
                    // 3 at time 0 fires; failure 6 eight seconds later is skipped by the
                    // ten-second gap, and the next chance is failure 9.
                    if (failedUnlockCount % takePictureTimes == 0
                            && curTime - lastSnapTime > 10 * 1000
                            && AppPrefs.getSnoopCameraSwitchStatus()) {
                        Intent intent = new Intent();
                        intent.setAction("UNLOCK_FAILURE_TAKE_PICTURE");
                        String from = AppPrefs.getSnoopCameraSource();
                        // The SnapReason extra is chosen by the stored source; any other or empty
                        // source sends the broadcast with no reason.
                        if(!TextUtils.isEmpty(from) && from.equals("from_uninstall_protection")) {
                            intent.putExtra("SnapReason", "UniProtection");
                        } else if(!TextUtils.isEmpty(from) && (from.equals("from_sim_lock") || from.equals("from_portal"))) {
                            intent.putExtra("SnapReason", "LDP");
                        }

                        sendBroadcast(intent);
                        // The time is recorded only when a snapshot broadcast is actually sent, so
                        // skipped failures do not push the gap forward.
                        lastSnapTime = curTime;
                        Logger.info(logTag, "unLockNum picture:" + failedUnlockCount
                                + "; from:" + from);
                    }
                    showMessage(getString(R.string.invalid_password), 5000l);
                } else {
                    // unlockDevice finishes the activity; the counter is still cleared afterwards
                    // for the rest of this instance's life.
                    unlockDevice();
                    failedUnlockCount = 0;
                }
            }
        });

        forgetPasswordView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgetPasswordDialog();
            }
        });

        reportBugView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendDebugLogDialog();
            }
        });

        // Each of the three areas hides the keyboard on touch and returns false, so the touch
        // still goes on to normal handling.
        RelativeLayout topArea = (RelativeLayout) findViewById(R.id.ly_lock_top);
		if (null != topArea) {
			topArea.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideKeyboard();
					return false;
				}
			});
		}

		RelativeLayout centerArea = (RelativeLayout) findViewById(R.id.ly_lock_bottom);
		if (null != centerArea) {
			centerArea.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideKeyboard();
					return false;
				}
			});
		}

		RelativeLayout bottomArea = (RelativeLayout) findViewById(R.id.ly_lock_action_bar);
		if (null != bottomArea) {
			bottomArea.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideKeyboard();
					return false;
				}
			});
		}
    }

    /**
     * Uses the password field's window token, which is the window that shows the soft keyboard.
     */
    private void hideKeyboard() {
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	IBinder token = passwordInput.getWindowToken();
    	imm.hideSoftInputFromWindow(token, 0);
    }

    /**
     * Stops any alarm with a local broadcast, then announces the unlock and clears sessionNeeded
     * before finishing. Both broadcasts are sent before finish so receivers hear of the unlock
     * while the screen closes.
     */
    private void unlockDevice() {
        Logger.info(logTag, "In unLockCurrent");

        // notify scream stop
        Intent stopAlarmIntent = new Intent("tmms.action.SCREAM_STOP");
        LocalBroadcastManager.getInstance(this).sendBroadcast(stopAlarmIntent);

        // notify unlock
        Intent intent = new Intent("com.pelsavio.tmmssuite.UNLOCK");
        // The package category and setPackage limit delivery to receivers in this app that match
        // the category.
        intent.addCategory(this.getPackageName());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        setSessionNeeded(false);

        finish();
    }

    /** Closes the lock screen shown, as LockScreenUIService.dismiss() takes the overlay down. */
    public static void dismiss() {
        // When no lock screen is alive, instance is null and the call does nothing.
        if (instance != null) {
            instance.finish();
        }
    }

    /**
     * Allows at most one request per 30 seconds; Math.abs also blocks requests when the clock has
     * moved back by less than that. For example, a second request 20 s after the first gets the
     * too-frequent message, while one at 31 s goes out. The result comes back through
     * superKeyReceiver.
     */
    private synchronized void requestSuperKey() {
        long cur = System.currentTimeMillis();
        if (Math.abs(cur - lastSuperKeyRequestTime) > 30 * 1000) {
            lastSuperKeyRequestTime = cur;
            NetworkJobManager.getInstance(this).startRetriveSuperKey(false);
        } else {
            showMessage(getString(R.string.send_super_key_too_frequent), 5000l);
        }
    }

    /**
     * Shows one message with no title, built by putting ServiceUtil's account URL into the hint
     * string, and one button that closes the popup.
     */
    private void showForgetPasswordDialog() {
        popupDialogLayout.setVisibility(View.VISIBLE);
        popupBackground.setVisibility(View.VISIBLE);
        popupBody.setVisibility(View.VISIBLE);
        toastBody.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        dividerView.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        singleButtonLayout.setVisibility(View.VISIBLE);
        doubleButtonLayout.setVisibility(View.GONE);
        sendingProgressBar.setVisibility(View.GONE);

        String hint = String.format(
                getString(R.string.forget_password_hint),
                ServiceUtil.getMyAccountUrl(this));
        messageView.setText(hint);

        singleButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialog();
            }
        });
    }

    /**
     * Confirmation popup with Cancel and OK buttons; OK starts the throttled request and closes
     * the popup straight away, and the outcome arrives later as a toast.
     */
    private void showSendSuperKeyDialog() {
        popupDialogLayout.setVisibility(View.VISIBLE);
        popupBackground.setVisibility(View.VISIBLE);
        popupBody.setVisibility(View.VISIBLE);
        toastBody.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        singleButtonLayout.setVisibility(View.GONE);
        doubleButtonLayout.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.send_super_key_dialog_title));
        messageView.setText(getString(R.string.send_super_key_dialog_content));
        sendingProgressBar.setVisibility(View.GONE);

        cancelButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialog();
            }
        });

        okButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSuperKey();
                hideDialog();
            }
        });
    }

    /**
     * Cancel backs up the cached log and closes the popup. OK switches to the sending popup,
     * registers messageHandler and then broadcasts the task; the handler is registered first so it
     * is already in place when the task reports back.
     */
    private void showSendDebugLogDialog() {
        popupDialogLayout.setVisibility(View.VISIBLE);
        popupBackground.setVisibility(View.VISIBLE);
        popupBody.setVisibility(View.VISIBLE);
        toastBody.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        singleButtonLayout.setVisibility(View.GONE);
        doubleButtonLayout.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.send_debug_log_alert_dialog_title));
        messageView.setText(getString(R.string.send_debug_log_alert_dialog_message));
        sendingProgressBar.setVisibility(View.GONE);

        cancelButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogCollector lc = new LogCollector(LockScreenActivity.this);
                // The SimLock log (103) is set aside rather than sent before the dialog closes.
                lc.backupCacheFile(103);
                hideDialog();
            }
        });

        okButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The sending popup is shown first; when a result arrives, extractResult
                    // closes it before the outcome is shown.
                    showSendingLogDialog();
                    // register send debug log callback
                    LogCollectionCallbackReceiver.setCallbackHandler(messageHandler);
                    // start collect debug log task
                    Intent i = new Intent("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK").setPackage(getPackageName());
                    sendBroadcast(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Hides the message and shows an indeterminate progress bar. Its single button only hides the
     * popup and does not stop the send, so the handler still shows the result later.
     */
    private void showSendingLogDialog() {
        popupDialogLayout.setVisibility(View.VISIBLE);
        popupBackground.setVisibility(View.VISIBLE);
        popupBody.setVisibility(View.VISIBLE);
        toastBody.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
        singleButtonLayout.setVisibility(View.VISIBLE);
        doubleButtonLayout.setVisibility(View.GONE);
        titleView.setText(getString(R.string.sending_log_title));
        sendingProgressBar.setVisibility(View.VISIBLE);

        // Relabels the shared single button; this label stays in place for any later popup that
        // uses the single button.
        TextView textView = (TextView) singleButtonLayout.findViewById(R.id.popup_dialog_single_button_text);
        textView.setText(R.string.sending_alert_button_message);

        singleButtonLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideDialog();
            }
        });

        sendingProgressBar.setIndeterminate(true);
    }

    private void hideDialog() {
        popupDialogLayout.setVisibility(View.GONE);
    }

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 36864:
            case 36866:
            case 36867:
            case 36868:
                extractResult(msg, "CALLBACK_BUNDLE_RESULT_KEY");
                showMessage(getString(R.string.normal_error), 5000l);
                break;
            case 36865:
                String token = extractResult(msg, "CALLBACK_BUNDLE_TOKEN_KEY");
                showTokenDialog(token);
                long curTime = new Date().getTime();
                // Stores the token with the current time in TokenHistoryDb, so it can still be
                // looked up after the popup closes.
                long id = TokenHistoryDb.getInstance(LockScreenActivity.this).addToken(token, curTime);
                Logger.info(logTag, "Add row:" + id + "," + token + "," + curTime);
                break;
            case 36869:
                extractResult(msg, "CALLBACK_BUNDLE_RESULT_KEY");
                showMessage(getString(R.string.network_error), 5000l);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Keeps the last telephony call state so repeated callbacks for the same state are ignored.
     */
    private enum CallState {
        Idle, Ringing, Offhook
    }

    /**
     * Volatile because the hideForPhoneCall thread reads it in its loop condition while the
     * listener writes it.
     */
    private volatile CallState callState = CallState.Idle;

    /**
     * Only a change into Ringing hides the lock UI; Offhook and Idle are just recorded. Idle also
     * ends the hideForPhoneCall polling loop.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            if (state == TelephonyManager.CALL_STATE_RINGING) {
                Logger.info(logTag, "CALL_STATE_RINGING received");

                if (callState == CallState.Ringing) {
                    return;
                }
                callState = CallState.Ringing;

                Logger.info(logTag, "hide lock screen");
                hideForPhoneCall();
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                Logger.info(logTag, "CALL_STATE_OFFHOOK received");
                if (callState == CallState.Offhook) {
                    return;
                }
                callState = CallState.Offhook;
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                Logger.info(logTag, "CALL_STATE_IDLE received");
                if (callState == CallState.Idle) {
                    return;
                }

                callState = CallState.Idle;
            } else {
                Logger.info(logTag, "unknown call state");
            }
        }
    };

    /**
     * Sets hideUi and polls the foreground package every 100 ms on a background task. Until the
     * dialer appears, a change to any other package ends the watch; after it appears, more than
     * five off-dialer polls in a row end it. Each way out clears hideUi.
     */
    private void hideForEmergencyCall() {
        Logger.info(logTag, "hideUIForEmergencyCall");
        LockPhoneThread.hideUi = true;
        AsyncTask<Void, Void, Void> lockCheckTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                boolean isEmergencyDialerAppeared = false;
                int continueCheck = 1;
                int diffCount = 0;
                String lastRunningPkg = null;

                // Watch the foreground app until the emergency dialer has been left.
                while (continueCheck != 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    String currentRunningPkg = AntitheftHelper
                            .getForegroundPackageName(getApplicationContext());
                    // With no foreground package or no known dialer package the watcher cannot
                    // tell what is on screen, so it shows the lock again at once.
                    if (currentRunningPkg == null
                            || emergencyDialerPackage == null) {
                        LockPhoneThread.hideUi = false;
                        continueCheck = 0;
                        continue;
                    }

                    if (!isEmergencyDialerAppeared) {
                        if (currentRunningPkg.equals(emergencyDialerPackage)) {
                            isEmergencyDialerAppeared = true;
                        } else if(lastRunningPkg!=null&&!currentRunningPkg.equals(lastRunningPkg)){
                            LockPhoneThread.hideUi = false;
                            continueCheck = 0;
                        }
                        lastRunningPkg = currentRunningPkg;
                        continue;
                    }

                    if (!currentRunningPkg.equals(emergencyDialerPackage)) {
                        // Only consecutive polls count, because any poll that finds the dialer
                        // resets the counter. The sixth poll in a row away from the dialer, about
                        // 600 ms, restores the lock.
                        if (++diffCount > 5) {
                            Logger.info(logTag, "LockScreen tryAddView");
                            LockPhoneThread.hideUi = false;
                            continueCheck = 0;
                        }
                    } else {
                        diffCount = 0;
                    }
                }
                return null;
            }
        };
        lockCheckTask.execute();
    }

    /**
     * Sets hideUi and, on a new thread, waits 2 s and then checks the top task every 100 ms. When
     * the top package is anything but com.android.phone, it clears hideUi and stops. If the call
     * state returns to Idle first, the loop ends without changing hideUi.
     */
    private void hideForPhoneCall() {
        LockPhoneThread.hideUi = true;
        Logger.info(logTag, "hideUIForPhoneCall");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The two-second wait gives the call screen time to come to the front before
                    // the first check; otherwise the lock screen itself would be seen on top.
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                ActivityManager am = (ActivityManager) getApplicationContext()
                        .getSystemService(ACTIVITY_SERVICE);

                int continueCheck = 1;
                do {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    List<ActivityManager.RunningTaskInfo> taskInfo = am
                            .getRunningTasks(1);
                    for (ActivityManager.RunningTaskInfo t : taskInfo) {
                        String pName = t.topActivity.getPackageName();
                        Logger.info(logTag, "Checking call: " + pName);
                        String phonePkgName = "com.android.phone";
                        if (!pName.equals(phonePkgName)) {

                            LockPhoneThread.hideUi = false;
                            continueCheck = 0;
                            break;
                        }
                    }
                } while (callState != CallState.Idle && continueCheck != 0);
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState, true);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.lockscreen);
        instance = this;
        disableSelfProtectionTemp();
        getSupportActionBar().hide();
        jobManager = NetworkJobManager.getInstance(this);
        initViews();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.tmmssuite.RetrieveSuperKeyRequest.succ");
        filter.addAction("com.pelsavio.tmmssuite.RetrieveSuperKeyRequest.erro");
        filter.addCategory(this.getPackageName());
        ViewUtil.registerLocalReceiver(this, superKeyReceiver, filter);
        registerReceiver(superKeyReceiver, filter);
        // Resets the static throttle so a new lock screen can send a super-key request at once,
        // even when an earlier one was sent recently.
        lastSuperKeyRequestTime = 0;

        // Starts a password sync when isGoogleAccountPresent is false, or when both the C2DM and
        // GCM registration checks report that registration is needed.
        if ((!GoogleAppUtil.isGoogleAccountPresent(this.getApplicationContext()) || (jobManager
                .isNeedToRegisterC2DM() && jobManager.isNeedToRegisterGCM()))) {
            jobManager.startSyncPasword(true);
        }

        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (!wm.isWifiEnabled()) {
            wm.setWifiEnabled(true);
        }

        TelephonyManager tm = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        Intent emergencyCallIntent = new Intent("com.android.phone.EmergencyDialer.DIAL");
        // MATCH_DEFAULT_ONLY resolves the activity the dialer intent would open by default; if
        // nothing resolves, emergencyDialerPackage stays null.
        ResolveInfo ri = getPackageManager().resolveActivity(emergencyCallIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (ri != null && ri.activityInfo != null) {
            emergencyDialerPackage = ri.activityInfo.packageName;
        }
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        try {
            ViewUtil.unregisterLocalReceiver(this, superKeyReceiver);
            unregisterReceiver(superKeyReceiver);
        } catch (Exception e) {
            Logger.info(logTag,
                    "In LockScreenActivity onDestory, unRegisterSendSecurityKeyCallback failed");
            e.printStackTrace();
        }

        TelephonyManager tm = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE removes the listener, so call-state changes no longer reach this destroyed
        // activity.
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Clearing the handler keeps a late log-collection result from being delivered to this
        // destroyed screen.
        LogCollectionCallbackReceiver.setCallbackHandler(null);
        if (this.getClass().getSimpleName()
                .equals("TmmsSuiteComMainEntry")) {
            Logger.info(logTag, "In LockScreenActivity onDestory, set sessionNeeded to true");
        }
        super.onDestroy();
    }

}
