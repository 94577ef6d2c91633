/*
 * Shows a lock screen over the package named by the PKG_NAME extra, or over one of this app's own
 * features when SelfLockChecker reports it. The screen asks for an account password, a pattern or
 * a 4-digit PIN, depending on the stored lock type, and can also offer fingerprint unlock. Timer
 * ticks, background threads and the fingerprint dialog all post messages to one main-thread
 * Handler, which does every view update. A correct unlock either returns a result code to the
 * caller (self-lock) or updates AppLockMonitor, and onDestroy records the final locked or unlocked
 * state. Failed PIN entries lead to a five-minute lockout saved per package in shared preferences,
 * and failures of any method can broadcast a request to take a picture.
 */
package com.pelsavio.tmmssuite.consumer.parentalControls;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry;
import com.pelsavio.tmmssuite.consumer.wtp.contentshield.FeatureDemoBackView;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.HashUtil;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.util.GoogleAppUtil;
import com.pelsavio.tmmssuite.util.PatternView;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2;

import java.util.Timer;
import java.util.TimerTask;

public class APPLockScreenActivity extends FragmentActivity{

	/**
	 * One of these three layouts is made visible in initViews according to lockType: 0 shows
	 * passwordLayout, 1 shows patternLayout and 2 shows pinLayout.
	 */
	private RelativeLayout passwordLayout = null;
	private RelativeLayout patternLayout = null;
	private RelativeLayout pinLayout = null;
	
	private EditText passwordInput = null;
	private TextView errorText = null;
	private PatternView patternView = null;
	private TextView hintText = null;
	private TextView fingerprintText = null;
	private FingerprintDialogFragment fingerprintDialog;
	private TextView forgetText = null;
	/**
	 * Static, so a fingerprint cooldown started by one instance still disables the fingerprint
	 * link in later instances until MSG_FINGERPRINT_LOCK_END clears it.
	 */
	private static boolean fingerprintLocked = false;
	private ImageView lockedAppIcon= null;
	private EditText pinInput = null;
	private Dialog2 forgetPasswordDialog = null;
	private NetworkJobManager networkJobManager = null;
	/**
	 * Keyed by package name; it holds the start time of a PIN lockout, and 0 means there is no
	 * lockout.
	 */
	private SharedPreferences passwordTimestampPrefs = null;
	/**
	 * Keyed by package name; if the key is present, onResume reopens the forget-password dialog
	 * once and then removes the key.
	 */
	private SharedPreferences forgotPasswordPrefs = null;
	private String pkgName = null;
	/**
	 * Read by onDestroy to choose the lock state it reports; every successful unlock path sets it.
	 */
	private boolean unlocked = false;
	private int lockType = 0;
	private String pinCode = null;
	/**
	 * Counts only wrong PINs, from 1 to 5, and startLockoutTimer sets it back to 0;
	 * unlockFailCount counts failures of every method.
	 */
	private int pinErrorCount = 0;
	private long lockoutStartTime = 0;
	/**
	 * The timer thread cannot touch views, so its task only posts MSG_LOCKOUT_COUNT_UPDATE to the
	 * handler.
	 */
	private Timer lockoutTimer = null;
	private TimerTask lockoutTimerTask = null;
	private float screenWidth = 0;
	private float screenHeight = 0;
	private InputMethodManager inputMethodManager = null;
	private BroadcastReceiver homeKeyReceiver = null;
	
	private final int MSG_LOCKOUT_COUNT_UPDATE = 0;
	private final int MSG_PATTERN_PASSWORD_RESET = 1;
	private final int MSG_LOCKOUT_COUNT_RESUME = 2;
	private final int MSG_FINGERPRINT_LOCK = 3;
	private final int MSG_FINISH = 4;
	private final int MSG_FINGERPRINT_LOCK_END = 5;
	
	private int unlockFailCount = 0;
	/**
	 * Static, so picture broadcasts stay at least 10 seconds apart across all instances of this
	 * screen.
	 */
	private static long lastSnapTime = 0;

	/**
	 * Runs on the main thread, so messages sent here from Timer tasks and sleeper threads can
	 * safely update views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_LOCKOUT_COUNT_UPDATE:
				// PIN lockout lasts five minutes; show the remaining minutes
				long time = System.currentTimeMillis()-lockoutStartTime;
				// A negative elapsed time, for example after the clock is set back, also ends the
				// lockout. Example: 130000 ms elapsed gives 130000/60000 = 2, so the hint shows 3
				// minutes.
				if(time>0 && time<300000) {
					int min = 5-(int)time/60000;
					hintText.setText(String.format(getString(R.string.app_lock_screen_hint_pin_error), min));					
				} else {
					lockoutStartTime = 0;
					// Clearing the stored start time keeps initData in a later instance from
					// resuming a lockout that has already expired.
					passwordTimestampPrefs.edit().putLong(pkgName, 0).commit();
					pinInput.setEnabled(true);
					pinInput.setFocusable(true);
					pinInput.requestFocus();
					inputMethodManager.showSoftInput(pinInput, 0);
					lockoutTimer.cancel();
					hintText.setText(R.string.app_lock_screen_hint_pin);
					errorText.setText("");
				}
				break;
			case MSG_PATTERN_PASSWORD_RESET:
				patternView.clearPattern();
				patternView.setEnabled(true);
				break;
			case MSG_LOCKOUT_COUNT_RESUME:
				startLockoutTimer();
				break;
			case MSG_FINGERPRINT_LOCK:
				lockFingerprint();
				break;
			case MSG_FINISH:
				finishWithResult();
				break;
			// Posted either after the 30-second cooldown or at once by resetFingerprintTimeout.
			case MSG_FINGERPRINT_LOCK_END:
				fingerprintLocked = false;
				enableFingerprintButton();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Starts the web page in its own task and closes this screen. With isReset set, it also
	 * records the package so that onResume in the next instance reopens the forget-password
	 * dialog.
	 */
	private void openForgetPassword(Context context, boolean isReset) {
		Intent intent = new Intent();
		intent.setClass(context, ForgetPasswordWebViewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		
		if (isReset) {
			forgotPasswordPrefs.edit().putBoolean(pkgName, true).commit();
			if(forgetPasswordDialog!=null && forgetPasswordDialog.isShowing()) {
				forgetPasswordDialog.dismiss();
			}
		}

		// Sets the sync flag so that the next checkPassword call starts a password sync.
		AppPrefs.init(context);
		AppPrefs.setNeedSyncPasswd(true);
		finish();
	}
	
	/**
	 * Verifies the account password. It first starts a sync and clears the sync flag unless a
	 * Google account is present, one of the C2DM/GCM registrations is not needed and no sync is
	 * pending. A match is either SHA-256 of password plus account ID against the stored hash, or
	 * SHA-256 of password plus device ID against the super key.
	 */
	private boolean checkPassword(String password) {
		if (networkJobManager == null) {
			return false; 
		}
		
		AppPrefs.init(this);
		if(GoogleAppUtil.isGoogleAccountPresent(getApplicationContext())
				&& (!networkJobManager.isNeedToRegisterC2DM() || !networkJobManager.isNeedToRegisterGCM())
				&& !AppPrefs.getNeedSyncPasswd()) {
		} else {
			networkJobManager.startSyncPasword(true);
			AppPrefs.setNeedSyncPasswd(false);
		}
		
		String hashedPassword = networkJobManager.getHashedPassword();
		String superKey = networkJobManager.getSuperKey();
		String deviceId = LicenseFacade.getDeviceId(getApplicationContext());
		String computedHashedPassword = HashUtil.hash(password + networkJobManager.getAccountID(), "SHA-256");
		String superHashedPassword = HashUtil.hash(password + deviceId, "SHA-256");
		if (hashedPassword != null && hashedPassword.length() >= 1) {
			if ((computedHashedPassword != null && computedHashedPassword.equals(hashedPassword)) || superHashedPassword != null && superHashedPassword.equals(superKey)) {
				return true;
			}

			return false;
		} else { 
			// no password were set, just accept any input
			return true; 
		}
	}
	
	/**
	 * pins is the pattern string from PatternView, and it is compared directly with the stored
	 * lock value.
	 */
	private void onPatternEntered(String pins) {
		if (!pins.equals(pinCode)) {
			patternView.setEnabled(false);
			patternView.showError();
			// Waits on a separate thread so the UI thread is not blocked, then asks the handler to
			// clear the error pattern and enable the view again after about one second.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message msg = new Message();
					msg.what = MSG_PATTERN_PASSWORD_RESET;
					handler.sendMessage(msg);
					} 
				}
			).start();
			countUnlockFailure();
		} else {
			resetUnlockCount();
			// Set before finish() so that onDestroy reports this package as unlocked.
			unlocked = true;
			if(SelfLockChecker.isSelfLockPackage(pkgName)) {
				setResult(100, getIntent());
			}else {
				Toast.makeText(this, R.string.app_lock_unlock_by_correct_password, Toast.LENGTH_LONG).show();
			}
			if (!SelfLockChecker.isSelfLockPackage(pkgName)) {
				AppLockMonitor.getInstance().setAppLockState(pkgName, 2);
			}
			showFingerprintTutorial();
			finish();
		}
	}
	
	/**
	 * Must run before initViews, because initViews reads pkgName, lockType and the screen size set
	 * here.
	 */
	private void initData() {
		unlocked = false;
		pinErrorCount = 0;
		networkJobManager = NetworkJobManager.getInstance(getApplicationContext());
		registerHomeKeyReceiver();
		
		Intent intent = getIntent();
		pkgName = intent.getStringExtra("PKG_NAME");
		
		lockType = AppPrefs.getAppLockPasswordType();
		pinCode = AppPrefs.getAppLockPasswordValue();
		
		passwordTimestampPrefs = getSharedPreferences("sharedPref_app_lock_password_timestamp", MODE_PRIVATE);
		// Restores a PIN lockout that was still running when an earlier instance closed; onResume
		// restarts its timer.
		lockoutStartTime = passwordTimestampPrefs.getLong(pkgName, 0);

		forgotPasswordPrefs = getSharedPreferences("sharedPrefs_forgot_password_pkg", MODE_PRIVATE);
		
		DisplayMetrics metric = new DisplayMetrics();
		metric = getResources().getDisplayMetrics();
		screenWidth = metric.widthPixels;
		screenHeight = metric.heightPixels;
	}
	
	private void initViews() {
		fingerprintDialog = FingerprintDialogFragment.newInstance();
		// The handler is given to the fingerprint dialog so it can post the lock, finish and
		// lock-end messages handled above.
		fingerprintDialog.init(handler, pkgName);
		lockedAppIcon = (ImageView)findViewById(R.id.img_locked_app_ico);

		ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
		ImageView imageView3 = (ImageView) findViewById(R.id.imageView3);
		TextView titleText = (TextView) findViewById(R.id.textView);
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.app_lock_action_bar_title);
		if (!SelfLockChecker.isSelfLockPackage(pkgName)){
			imageView3.setImageResource(R.drawable.ico_action_bar_product_icon);
			titleText.setText(R.string.pc_lock_screen_title);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			
			// If the package lookup throws, applicationInfo stays null and the icon from the
			// layout is kept.
			PackageManager packageManager = PackageUtils.getPackageManager();
			PackageInfo applicationInfo = null;
			try {
				applicationInfo = packageManager.getPackageInfo(
						pkgName,
						PackageManager.GET_DISABLED_COMPONENTS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (applicationInfo != null) {
				lockedAppIcon.setImageDrawable(applicationInfo.applicationInfo
						.loadIcon(packageManager));
			} 
		}else {
			// Tapping the title on a self-lock screen returns result 101 to the caller without
			// unlocking.
			titleLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(101, getIntent());
					finish();
				}
			});
			SelfLockChecker.applyFeatureStyle(pkgName, titleText, lockedAppIcon);
			imageView2.setImageResource(R.drawable.ico_action_bar_product_icon);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
	
		// Uses screenWidth, so it depends on initData having run first.
		adjustLayoutMargins();
		
		passwordLayout = (RelativeLayout)findViewById(R.id.layout_userPassword); 
		patternLayout = (RelativeLayout)findViewById(R.id.layout_pattern); 
		pinLayout = (RelativeLayout)findViewById(R.id.layout_pin); 
		errorText = (TextView)findViewById(R.id.tv_password_error);
		hintText = (TextView)findViewById(R.id.app_lock_title_hint);
		fingerprintText =(TextView)findViewById(R.id.tv_use_fingerprint);
		fingerprintText.getPaint().setFlags (Paint.UNDERLINE_TEXT_FLAG);
		fingerprintText.getPaint().setAntiAlias(true);
		fingerprintText.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showFingerprintDialog();
			}
		});
		// The fingerprint link appears only when the hardware is supported, a fingerprint is
		// enrolled and the user enabled fingerprint unlock; the dialog opens automatically unless
		// the cooldown is still running.
		if (ViewUtil.isFingerprintSupported() && ViewUtil.hasEnrolledFingerprints() && AppPrefs.getUseFingerprintForUnlock()) {
			fingerprintText.setVisibility(View.VISIBLE);
			if(!fingerprintLocked) {
				passwordLayout.setFocusable(true);
				passwordLayout.setFocusableInTouchMode(true);
				pinLayout.setFocusable(true);
				pinLayout.setFocusableInTouchMode(true);
				showFingerprintDialog();
			} 
		} else {
			fingerprintText.setVisibility(View.GONE);
		}
		// When the screen was opened with this extra, any running fingerprint cooldown is ended at
		// once.
		if(getIntent().getBooleanExtra("fingerprint_unlock_by_screen_on", false)){
			resetFingerprintTimeout();
		}
		if(fingerprintLocked) {
			disableFingerprintButton();
			// Re-enables the link after whatever remains of the cooldown in the shared
			// UnlockCooldownTimer, not after a fresh 30 seconds.
			handler.sendEmptyMessageDelayed(MSG_FINGERPRINT_LOCK_END, UnlockCooldownTimer.getInstance().getRemainingMillis());
		}
		
		forgetText = (TextView)findViewById(R.id.tv_froget);
		forgetText.getPaint().setFlags (Paint.UNDERLINE_TEXT_FLAG);
		forgetText.getPaint().setAntiAlias(true);
		forgetText.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only lock type 0 (password) goes straight to the web page; pattern and PIN first
				// show a dialog that asks for the account password.
				if(lockType == 0){
					openForgetPassword(APPLockScreenActivity.this, false);
				}else{
					showForgetPasswordDialog();
				}
			}
		});
		
		final Button button = (Button)findViewById(R.id.bt_password_unlock);
		passwordInput = (EditText)findViewById(R.id.et_userPassword);
		button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(checkPassword(passwordInput.getText().toString())) {
					resetUnlockCount();
					if(SelfLockChecker.isSelfLockPackage(pkgName)) {
						setResult(100, getIntent());
					}else{
						Toast.makeText(APPLockScreenActivity.this, R.string.app_lock_unlock_by_correct_password, Toast.LENGTH_LONG).show();
					}
					if (!SelfLockChecker.isSelfLockPackage(pkgName)) {
						AppLockMonitor.getInstance().setAppLockState(pkgName, 2);
					}
					showFingerprintTutorial();
					
		            // finish() runs only when checkUnlockFailures returns false; otherwise the
		            // screen stays open.
		            if (!AppLockMonitor.checkUnlockFailures(APPLockScreenActivity.this, true)) {
		            	finish();
		            }
		            
		            // finish() only asks the activity to close, so setting this afterwards still
		            // reaches onDestroy.
		            unlocked = true;
				} else {
					errorText.setText(getString(R.string.app_lock_user_password_err));
					passwordInput.setText("");
					passwordInput.setFocusable(true);
					countUnlockFailure();
				}
			}
		});
		
		passwordInput.setOnKeyListener(new OnKeyListener() {
			
			public boolean onKey(View v, int code, KeyEvent event) {
				// Only ACTION_DOWN is checked, so one Enter press runs the check once and not also
				// on key-up.
				if(code == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					if(checkPassword(passwordInput.getText().toString())) {
						resetUnlockCount();
						if(SelfLockChecker.isSelfLockPackage(pkgName)) {
							setResult(100, getIntent());
						}else {
							Toast.makeText(APPLockScreenActivity.this, R.string.app_lock_unlock_by_correct_password, Toast.LENGTH_LONG).show();
						}
						if (!SelfLockChecker.isSelfLockPackage(pkgName)) {
							AppLockMonitor.getInstance().setAppLockState(pkgName, 2);
						}
						showFingerprintTutorial();

			            if (!AppLockMonitor.checkUnlockFailures(APPLockScreenActivity.this, true)) {
			            	finish();
			            }
			            
			            unlocked = true;
					} else {
						errorText.setText(getString(R.string.app_lock_user_password_err));
						passwordInput.setText("");
						passwordInput.setFocusable(true);
						countUnlockFailure();
					}
				}
				// Returning false lets the EditText keep handling every key, Enter included.
				return false;
			}
		});
		
		patternView = (PatternView)findViewById(R.id.view_pattern); 
		patternView.setOnCompleteListener(new PatternView.OnCompleteListener() {
			@Override
			public void onComplete(String pins) {
				if(TextUtils.isEmpty(pins)) {
					return;
				}
				onPatternEntered(pins);
			}
		});
		
		patternView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Stops parent views from intercepting drags so a pattern stroke is not taken over
				// as a scroll; returning false leaves the touch to PatternView.
				view.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)lockedAppIcon.getLayoutParams();
		// Layouts locked to portrait use a fixed 36dp top margin; otherwise the margin is 14% of
		// screen height, for example 0.14 × 1920 = 268 px.
		if(getResources().getBoolean(R.bool.portrait_only)) {
			params.setMargins(0, ViewUtil.dpToPx(this, 36.0F), 0, 0);
		} else {
			params.setMargins(0, (int)(screenHeight*0.14), 0, 0);
		}
		lockedAppIcon.setLayoutParams(params);
		
		pinInput = (EditText)findViewById(R.id.et_password);
		pinInput.addTextChangedListener(new TextWatcher (){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				String pinTextStr = pinInput.getText().toString();
				// Checks only when exactly 4 characters are entered; clearing the field after an
				// error fires this again with empty text, and that does nothing.
				if (!TextUtils.isEmpty(pinTextStr) && pinTextStr.length() == 4) {
					checkPinInput();
				}
			}
		});
		
		switch(lockType) {
		case 1:
			passwordLayout.setVisibility(View.GONE);
			patternLayout.setVisibility(View.VISIBLE);
			pinLayout.setVisibility(View.GONE);
			hintText.setText(R.string.app_lock_screen_hint_pattern);
			forgetText.setText(R.string.app_lock_forget_pattern);
			button.setVisibility(View.GONE);
			break;
		case 0:
			passwordLayout.setVisibility(View.VISIBLE);
			patternLayout.setVisibility(View.GONE);
			pinLayout.setVisibility(View.GONE);
			button.setVisibility(View.VISIBLE);
			hintText.setText(R.string.app_lock_screen_hint_password);
			forgetText.setText(R.string.app_lock_forget_password);
			break;
		case 2:
			passwordLayout.setVisibility(View.GONE);
			patternLayout.setVisibility(View.GONE);
			pinLayout.setVisibility(View.VISIBLE);
			button.setVisibility(View.GONE);
			hintText.setText(R.string.app_lock_screen_hint_pin);
			forgetText.setText(R.string.app_lock_forget_pin);
			break;
		}
		// Taken from the application context; lockout and PIN retry code use it to show and hide
		// the keyboard.
		inputMethodManager =(InputMethodManager)pinInput.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	
		
	}
	
	/**
	 * Clears and disables the PIN field, sets pinErrorCount back to 0 and starts a timer that
	 * fires at once and then every 60 seconds. Any earlier timer is cancelled first so two timers
	 * never update the hint together.
	 */
	private void startLockoutTimer() {
		pinInput.setText("");
		pinInput.setEnabled(false);
		pinInput.clearFocus();
		inputMethodManager.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);	
		pinErrorCount = 0;
		if (lockoutTimer != null) {
			lockoutTimer.cancel();
		}
		lockoutTimer = new Timer();
		lockoutTimerTask = new TimerTask() {
			public void run() {
				Message message = new Message();
				message.what = MSG_LOCKOUT_COUNT_UPDATE;
				handler.sendMessage(message);
			}
		};
		lockoutTimer.schedule(lockoutTimerTask, 0, 60000);
	}
	
	private void showFingerprintDialog() {
		if (fingerprintDialog != null) {
			fingerprintDialog.show(getSupportFragmentManager(), "fingerprint_fragment");
			fingerprintDialog.startListening();
		}	
	}
	/**
	 * Each wrong PIN turns the text red and increments pinErrorCount. Failures 1 to 4 block input
	 * for one second and then clear it; the fifth saves the lockout start time for this package
	 * and starts the timer. An empty stored PIN always counts as wrong.
	 */
	private void checkPinInput() {
		String pinInputStr = pinInput.getText().toString();
		
		if (TextUtils.isEmpty(pinCode) || TextUtils.isEmpty(pinInputStr) || !pinCode.equals(pinInputStr)) {
			pinInput.setTextColor(getResources().getColor(R.color.red));
			pinErrorCount++;	
			if(pinErrorCount>1) {
				errorText.setText(String.format(getString(R.string.app_lock_pin_err_plural), pinErrorCount));
			} else {
				errorText.setText(String.format(getString(R.string.app_lock_pin_err_singular), pinErrorCount));
			}
			// Example: the fifth wrong PIN makes pinErrorCount 5, so it takes the lockout branch
			// instead of the one-second retry.
			if(pinErrorCount<5) {
				pinInput.setEnabled(false);
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						pinInput.setText("");
						pinInput.setTextColor(getResources().getColor(R.color.black));
						pinInput.setEnabled(true);
						pinInput.setFocusable(true);
						pinInput.setFocusableInTouchMode(true);
						pinInput.requestFocus();
						inputMethodManager.showSoftInput(pinInput, 0);
					}	
				}, 1000);
			} else {
				lockoutStartTime = System.currentTimeMillis();		
				passwordTimestampPrefs.edit().putLong(pkgName, lockoutStartTime).commit();	
				startLockoutTimer();
			}
			// Runs for every wrong PIN, lockout included, so the picture counter also advances
			// during PIN failures.
			countUnlockFailure();
		} else {
			resetUnlockCount();
			if(SelfLockChecker.isSelfLockPackage(pkgName)) {
				setResult(100, getIntent());
			}else{
				Toast.makeText(APPLockScreenActivity.this, R.string.app_lock_unlock_by_correct_password, Toast.LENGTH_LONG).show();
			}
			if (!SelfLockChecker.isSelfLockPackage(pkgName)) {
				AppLockMonitor.getInstance().setAppLockState(pkgName, 2);
			}
            showFingerprintTutorial();
            finish();
            
            unlocked = true;
		}
	}
	
	/**
	 * Path for a successful fingerprint unlock; unlike the other paths it shows no toast and no
	 * fingerprint tutorial.
	 */
	private void finishWithResult() {
		if(SelfLockChecker.isSelfLockPackage(pkgName)) {
			setResult(100, getIntent());
		} else {
			AppLockMonitor.getInstance().setAppLockState(pkgName, 2);
		}
		unlocked = true;
		finish();
	}
	
	private void lockFingerprint() {
		// The guard stops a repeated lock message from restarting the 30-second cooldown or
		// queuing a second end message.
		if (!fingerprintLocked) {
			fingerprintLocked = true;
			disableFingerprintButton();
			UnlockCooldownTimer.getInstance().startCooldown(30000);
			handler.sendEmptyMessageDelayed(MSG_FINGERPRINT_LOCK_END, 30000);
		}
	}
	
	private void disableFingerprintButton() {
		fingerprintText.setEnabled(false);
		fingerprintText.setTextColor(getResources().getColor(R.color.gray));
	}
	
	private void enableFingerprintButton() {
		fingerprintText.setEnabled(true);
		fingerprintText.setTextColor(getResources().getColor(R.color.text_link));
	}

	/**
	 * Opens the fingerprint tutorial at most once, because the first-open flag is cleared before
	 * the activity starts.
	 */
	private void showFingerprintTutorial()	{
		if (ViewUtil.isFingerprintSupported() && ViewUtil.hasEnrolledFingerprints() && AppPrefs.getFirstOpenParentControl()) {
			AppPrefs.setFirstOpenParentControl(false);
			Intent intent = new Intent();
			intent.putExtra("source", pkgName);
			intent.setClass(APPLockScreenActivity.this, FingerprintTutorialActivity.class);
			startActivity(intent);
		}
	}
	
	
	/**
	 * Sets equal side margins on the root layout. Landscape: 1920 px gives (int)(1920 × 0.453) =
	 * 869, then 869/2 = 434. Portrait: 1080 px gives (int)(1080 × 0.15 / 2) = 81.
	 */
	private void adjustLayoutMargins() {
		RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.layout_root);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layout.getLayoutParams();
		
		int margin = 0;
		if(isLandscape()) {
			margin = (int)(screenWidth*0.45299999999999996)/2;		
		} else {
			margin = (int)(screenWidth*0.15000000000000002/2);
		}
		lp.setMargins(margin, 0, margin, 0);
		layout.setLayoutParams(lp);
	}
	
	/**
	 * Used for the pattern and PIN lock types. The account password entered here replaces the
	 * forgotten pattern or PIN. On success, every stored lockout is cleared and the lock type
	 * switches to 0 (password).
	 */
	private void showForgetPasswordDialog() {
		int titleId = R.string.app_lock_forget_password_dialog_title_pin;
		int bodyId = R.string.app_lock_forget_password_dialog_body_PIN;
		final Dialog2.AlertDialogBuilder bd = new Dialog2.AlertDialogBuilder(this, R.style.Theme_Transparent_Dialog);
		View layout = LayoutInflater.from(this).inflate(R.layout.app_lock_forget_password_dialog,	null);
		final EditText passwordInput = (EditText) layout.findViewById(R.id.et_password_input);
		TextView bodyText = (TextView)layout.findViewById(R.id.tv_body);
		if(lockType == 1) {
			titleId = R.string.app_lock_forget_password_dialog_title_pattern;
			bodyId = R.string.app_lock_forget_password_dialog_body_pattern;
		} 
		bodyText.setText(bodyId);
		
		TextView forgotPassword = (TextView)layout.findViewById(R.id.tv_forgot_password);
		forgotPassword.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openForgetPassword(APPLockScreenActivity.this, true);
			}
		});
		
		bd.setTitle(titleId).setView(layout).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {		
			public void onClick(DialogInterface dialog, int which) {
				if(checkPassword(passwordInput.getText().toString())) {
					// clear() removes lockout timestamps for every package, not only this one.
					passwordTimestampPrefs.edit().clear().commit();
					AppPrefs.setAppLockPasswordType(0);
					forgetPasswordDialog.dismiss();
					if(SelfLockChecker.isSelfLockPackage(pkgName)) {
						setResult(102, getIntent());
						finish();
					}else{
						try{
							// If the reset dialog cannot be shown, the screen still closes instead
							// of staying stuck.
							showResetPasswordDialog();
						} catch (Exception ex) {
							ex.printStackTrace();
							finish();
						}
					}
				} else {
					passwordInput.setText("");
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {	
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Stored in a field so that openForgetPassword and the OK handler can dismiss it.
		forgetPasswordDialog = bd.create();
		
		try{
			forgetPasswordDialog.show();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void showResetPasswordDialog() {
		final Dialog2.AlertDialogBuilder bd = new Dialog2.AlertDialogBuilder(this,
				R.style.Theme_Transparent_Dialog);
		bd.setMessage(getString(R.string.app_lock_reset_password_dialog_reset) 
				+ "\n\n" + getString(R.string.app_lock_reset_password_dialog_new_password))
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		Dialog2 dialog = bd.create();
		// Finishing from the dismiss listener closes the screen however the dialog is dismissed,
		// not only through OK.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Toast.makeText(APPLockScreenActivity.this, R.string.app_lock_unlock_by_correct_password, Toast.LENGTH_LONG).show();
				finish();
			}
		});
		dialog.show();
	}
	
	/**
	 * The null check keeps the receiver from being registered twice. It closes the lock screen and
	 * cancels fingerprint authentication when the screen turns off or when system dialogs close
	 * because of Home or Recents.
	 */
	private void registerHomeKeyReceiver() {
		if (homeKeyReceiver == null) {

			homeKeyReceiver = new BroadcastReceiver() {
				String SYSTEM_REASON = "reason";
				String SYSTEM_HOME_KEY = "homekey";
				String SYSTEM_RECENT_APPS = "recentapps";
				@Override
				public void onReceive(Context context, Intent intent) {
					if (context == null || intent == null
							|| intent.getAction() == null) {
						return;
					}
					String action = intent.getAction();
					if (TextUtils.isEmpty(action)) {
						return;
					}
					if (action
							.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
						String reason = intent.getStringExtra(SYSTEM_REASON);
						if (TextUtils.equals(reason, SYSTEM_HOME_KEY) ||
							TextUtils.equals(reason, SYSTEM_RECENT_APPS)) {
							fingerprintDialog.cancelAuth();
							finish();
						}
					} 
					if ("android.intent.action.SCREEN_OFF".equals(action)) {
						fingerprintDialog.cancelAuth();
						finish();
					}
				}
			};
			IntentFilter homeFilter = new IntentFilter();
			homeFilter.addAction("android.intent.action.SCREEN_OFF");
			homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			registerReceiver(homeKeyReceiver, homeFilter);
		}
	}

	private void unregisterHomeKeyReceiver() {
		if (homeKeyReceiver != null) {
			try {
				unregisterReceiver(homeKeyReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Set to null in finally so the receiver can be registered again even if
				// unregistering threw.
				homeKeyReceiver = null;
			}
		}
	}
	
	private void resetUnlockCount() {
		unlockFailCount = 0;
	}
	
	/**
	 * Counts failures of every unlock method. It broadcasts a picture request on each multiple of
	 * the configured attempt count, for example on the 3rd, 6th and 9th failures when the setting
	 * is 3. The broadcast is sent only when the camera switch is on, at least 10 seconds have
	 * passed since the last one and the locked item is not a self-lock feature.
	 */
	private void countUnlockFailure() {
        //SnapPictures
		unlockFailCount = unlockFailCount + 1;
		int allowIncorrectAttempts = Integer.parseInt(AppPrefs.getSnoopCameraIncorrectAttempts());
		Long curTime = System.currentTimeMillis();
		Logger.log("unLockNum:"+unlockFailCount);
		if(unlockFailCount % allowIncorrectAttempts == 0 && 
			(curTime - lastSnapTime) > 10000 &&
			AppPrefs.getSnoopCameraSwitchStatus() && 
			!SelfLockChecker.isSelfLockPackage(pkgName)) {
			Intent bintent = new Intent();
			bintent.setAction("UNLOCK_APP_FAILURE_TAKE_PICTURE");
			bintent.putExtra("SnapReason", pkgName);
			sendBroadcast(bintent);
			lastSnapTime = curTime;
		}
			
	}
	
	@Override
	public void onBackPressed() {
		if(FeatureDemoBackView.isVisible()) {
			FeatureDemoBackView.hide();
		}
		if(fingerprintDialog != null && fingerprintDialog.isAdded()) {
			fingerprintDialog.dismissIfSafe();
		}
		// Self-lock screens return 101 and go back to the caller; for other packages the user is
		// sent to the main entry or the Home screen, so the locked app is not shown again.
		if(SelfLockChecker.isSelfLockPackage(pkgName)) {
			setResult(101);
			super.onBackPressed();
		} else {
			Intent intent = null; 
			if(AppPrefs.getTmmsEnterSysSetting()) {
				intent = new Intent(this, TmmsSuiteComMainEntry.class);
			} else {
				intent = new Intent();
			    intent.setAction("android.intent.action.MAIN");
			    intent.addCategory("android.intent.category.HOME");
			}
			startActivity(intent);
			setResult(101);
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView, and initData must run before
		// initViews.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_manager_lock_authentication_layout);
		initData();
		initViews();
	}
	
	@Override
	public void onDestroy() {
		if (fingerprintDialog != null) {
			fingerprintDialog.cancelAuth();
		}
		// Records state 2 after an unlock and state 3 otherwise; self-lock features report through
		// setResult instead.
		if (!SelfLockChecker.isSelfLockPackage(pkgName)) {
			if (unlocked) {
				AppLockMonitor.getInstance().setAppLockState(pkgName, 2);
			} else {
				AppLockMonitor.getInstance().setAppLockState(pkgName, 3);
			}
		}
		unregisterHomeKeyReceiver();
		if (lockoutTimer != null) {
			lockoutTimer.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls read the new extras.
		setIntent(intent);
		if(fingerprintDialog != null && fingerprintDialog.isAdded()) {
			fingerprintDialog.startListening();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resumes a saved PIN lockout. The background thread waits about one second and then posts
		// to the handler, which restarts the timer on the main thread.
		if(lockoutStartTime !=0 && lockType == 2) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(998);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message msg = new Message();
					msg.what = MSG_LOCKOUT_COUNT_RESUME;
					handler.sendMessage(msg);
				}
			}).start();
		}
		
		// Set by openForgetPassword when isReset is true; the key is removed right away so the
		// dialog reopens only once.
		if(forgotPasswordPrefs.contains(pkgName)) {
			showForgetPasswordDialog();
			forgotPasswordPrefs.edit().remove(pkgName).commit();
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	public boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * Ends a running fingerprint cooldown at once. It resets the shared timer and replaces the
	 * pending delayed end message with an immediate one that re-enables the fingerprint link.
	 */
	public void resetFingerprintTimeout() {
		if(fingerprintLocked) {
			UnlockCooldownTimer.getInstance().reset();
			if(handler != null) {
				handler.removeMessages(MSG_FINGERPRINT_LOCK_END);
				handler.sendEmptyMessage(MSG_FINGERPRINT_LOCK_END);
			}
		}
	}
}
