/*
 * Runs the app's entry and sign-in screen in one of two modes, chosen by the from_page extra.
 * Without that extra (value -1), the activity only routes: it resolves the incoming link, through
 * Google Play services when they are available, then starts a feature screen, the landing page or
 * the main UI and finishes. With the extra, it shows the sign-in form, validates the input, starts
 * a credential request on NetworkJobManager and waits for result broadcasts in resultReceiver. The
 * receiver uses fromPage and the job manager's license state to pick the next step (transfer,
 * extend by activation key, the over-seat dialog or a return to the caller) and stores a hashed
 * password. Static fields carry the submitted credentials and pending values across instances.
 */
package com.pelsavio.tmmssuite.consumer.login.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.a_2;
import com.google.firebase.dynamiclinks.b_2;
import com.pelsavio.optimizer.ui.OptimizerMainEntry;
import com.pelsavio.socialprivacyscanner.PrivacyScannerMainEntry;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.LostDeviceProtectionActivity;
import com.pelsavio.tmmssuite.consumer.createaccount.ui.AccountHelper;
import com.pelsavio.tmmssuite.consumer.createaccount.ui.CreateAccountBaseInfoPageActivity;
import com.pelsavio.tmmssuite.consumer.license.ui.InputAKActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.ExtendProtection;
import com.pelsavio.tmmssuite.consumer.main.ui.LicenseExtend;
import com.pelsavio.tmmssuite.consumer.main.ui.PremiumFeaturesPurchaseActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry;
import com.pelsavio.tmmssuite.consumer.main.ui.TransferLicense;
import com.pelsavio.tmmssuite.consumer.menu.MenuCommonOperation;
import com.pelsavio.tmmssuite.consumer.parentalControls.ParentalControlsActivity;
import com.pelsavio.tmmssuite.consumer.wtp.contentshield.ContentShieldActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.HashUtil;
import com.pelsavio.tmmssuite.encrypt.CipherUtil2;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.ikb.IkbUrlBuilder;
import com.pelsavio.tmmssuite.ikb.SupportDetailLink;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.service.ServiceUtil;
import com.pelsavio.tmmssuite.sso.SsoMigrationHelper;
import com.pelsavio.tmmssuite.tracker.AppsFlyerTracker;
import com.pelsavio.tmmssuite.tracker.CampaignTracker;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;
import com.pelsavio.tmmssuite.uninstallprotection.UninstallProtectionActivity;
import com.pelsavio.tmmssuite.util.DeviceIdUtil;
import com.pelsavio.tmmssuite.util.LocaleUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.uicomponent.Dialog2.AlertDialogBuilder;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

public class Login extends TrackedActivity {
	private static final String logTag = LogTagUtil.getTag(Login.class);
	public static boolean isLoginPending = false;
	/**
	 * onResume reads hasPendingVC and pendingVC together. When the flag is set and the value is
	 * non-null, the value fills the account field and the flag is cleared. A null value leaves the
	 * flag set.
	 */
	public static boolean hasPendingVC = false;
	public static String pendingVC = null;
	/**
	 * Process-wide and true at start. The first launcher route that matches no known link shows
	 * the landing page and clears this flag, so later launches of that kind in the same process go
	 * to the main UI instead.
	 */
	private static boolean landingPending = true;
	EditText accountInput;
	EditText passwordInput;
	TextView forgetPasswordView;
	TextView createAccountView;
	TextView accountErrorHint;
	TextView passwordErrorHint;
	Button signInButton;
	/**
	 * Static so resultReceiver can still read the submitted credentials after attemptSignIn
	 * returns. attemptSignIn writes both; the account has its whitespace removed and the password
	 * is kept as typed.
	 */
	static String account;
	static String password;
	ProgressDialog progressDialog;
	NetworkJobManager jobManager;
	/**
	 * Server error code kept from the error broadcast so that dialog 101 can choose its help-link
	 * serial. It stays -1 until one of the three codes routed to that dialog arrives.
	 */
	public int errorCode = -1;
	/**
	 * Caller identifier taken from the from_page extra. A value of -1 means a launcher start with
	 * no sign-in form. The value selects the window theme, which views are hidden, and where a
	 * successful sign-in leads.
	 */
	int fromPage = -1;
	/**
	 * Activation key and over-seat flag passed in by the caller. After sign-in they drive
	 * startExtendLicenseByAK and dialog 1030, and they are forwarded to account creation.
	 */
	String inputAk;
	boolean isOverSeat = false;
	/**
	 * Token returned by startCreateCredential. Cancelling the progress dialog passes it to
	 * cancelLogin so that this particular request is aborted.
	 */
	String loginToken = null;
	private MenuCommonOperation menuHelper;
	public static boolean isTransferPending = false;

	/**
	 * Time in milliseconds of the last accepted account-creation success broadcast, compared by
	 * isDoubleClick.
	 */
	private long lastClickTime = 0L;
	/**
	 * Holds the activity only weakly; onDestroy clears its queued messages.
	 */
	private LoginHandler handler = new LoginHandler(this);

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Has to run before super.onCreate and any setContentView, because requestWindowFeature throws
	 * once content has been added. Launcher starts get a window without a title; sign-in starts
	 * get the theme used by the page whose action bar title setupSignInPage sets.
	 */
	private void applyWindowTheme(int fromPage) {
		if (fromPage == -1) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			setTheme(R.style.MyActionBarTheme);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.info("Performance", "Launched TMMS");
		// Read first because the theme depends on it and must be applied before super.onCreate.
		fromPage = getIntent().getIntExtra("from_page", -1);
		applyWindowTheme(fromPage);

		Logger.info(logTag, "onCreate");
		// Initialised before either path can reach routeByUri or the receiver, both of which write
		// preferences.
		AppPrefs.init(getApplicationContext());
		inputAk = getIntent().getStringExtra("input_ak");
		isOverSeat = getIntent().getBooleanExtra("isOverSeat", false);

		// Launcher start: route by the intent data and leave. No form is built, so onResume
		// returns early and the result receiver is never registered.
		if (fromPage == -1) {
			Uri linkUri = getIntent().getData();
			Logger.info(
					logTag,
					String.format(
							"mFromPage is %s, input AK is %s, AKOverSeat is %b, linkURI is %s",
							fromPage, inputAk, isOverSeat, linkUri));
			super.onCreate(savedInstanceState, true, true);
			disableSelfProtectionTemp();
			resolveDynamicLink(linkUri);
		} else {
			super.onCreate(savedInstanceState, true);
			disableSelfProtectionTemp();
			setupSignInPage();
		}
	}

	/**
	 * A missing or empty URI skips the lookup and is routed directly, and so is any URI when
	 * Google Play services are not ready. Otherwise the intent goes through an asynchronous lookup
	 * whose listeners are bound to this activity, so they are dropped if the activity stops first.
	 * A resolved link goes to handleDynamicLink. A null result, a result without a link, or a
	 * failure falls back to routeByUri with the original URI, so each outcome leads to one routing
	 * call.
	 */
	private void resolveDynamicLink(final Uri linkUri) {
		Logger.debug(logTag, "mFromPage is -1, it means start from launcher");
		if (linkUri == null || TextUtils.isEmpty(linkUri.toString())) {
			routeByUri(linkUri);
		} else {
			int status = GoogleApiAvailability.getInstance()
					.isGooglePlayServicesAvailable(this);
			if (status != com.google.android.gms.common.ConnectionResult.SUCCESS) {
				Logger.warn(logTag, "isGooglePlayServicesAvailable:false");
				routeByUri(linkUri);
			} else {
				a_2.a()
						.a(getIntent())
						.addOnSuccessListener(
								this,
								new OnSuccessListener() {
									public void handleDynamicLinkData(
											b_2 data) {
										if (data != null) {
											Uri link = data.a();
											if (link != null) {
												handleDynamicLink(link);
											} else {
												Logger.info(
														logTag,
														"getDynamicLink: no link found");
												routeByUri(linkUri);
											}
										} else {
											routeByUri(linkUri);
										}
									}

									@Override
									public void onSuccess(Object data) {
										// The listener is raw, so the result object is cast here
										// and handed to the typed method above.
										handleDynamicLinkData((b_2) data);
									}
								})
						.addOnFailureListener(this, new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception e) {
								Logger.error(logTag, "getDynamicLink:onFailure", e);
								routeByUri(linkUri);
							}
						});
			}
		}
	}

	private void routeByUri(Uri linkUri) {
		Logger.debug(logTag, "mFromPage is -1, it means start from launcher");
		Intent intent;
		NetworkJobManager jobManager = NetworkJobManager
				.getInstance(getApplicationContext());
		if (linkUri != null
				&& !TextUtils.isEmpty(linkUri.toString())
				&& linkUri.toString().toLowerCase(Locale.ENGLISH)
						.startsWith("tmms://easyactivation")) {
			String easyActivation = linkUri.toString();
			String pararms = "";
			String activationCode = "";
			String prefillEmailID = "";

			if (!TextUtils.isEmpty(easyActivation)
					&& easyActivation.split("p=").length > 1) {
				pararms = easyActivation.split("p=")[1].trim();
			} else {
				pararms = "";
			}
			// A malformed percent escape throws IllegalArgumentException. It is logged, and the
			// undecoded text goes on to decryption.
			try {
				pararms = URLDecoder.decode(pararms, "UTF-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				Logger.info(logTag,
						"can not do url decode for easy license activation");
			}

			if (!TextUtils.isEmpty(pararms)) {
				pararms = CipherUtil2.decrypt(pararms);
				if (!TextUtils.isEmpty(pararms)
						&& pararms.split("\\&").length > 1) {
					// Each value is the text after the first = of its segment. A segment without =
					// is taken whole, because indexOf returns -1 and substring(0) keeps
					// everything.
					activationCode = pararms.split("\\&")[0].substring(
							pararms.split("\\&")[0].indexOf('=') + 1);
					prefillEmailID = pararms.split("\\&")[1].substring(
							pararms.split("\\&")[1].indexOf('=') + 1);
					if (!TextUtils.isEmpty(prefillEmailID)
							&& !TextUtils.isEmpty(activationCode)) {
						NetworkJobManager.getInstance(getApplicationContext())
								.setPrefillEmail(prefillEmailID);
						AppPrefs.setEasyActivation(activationCode);
					}
				}
			}
		}
		// Link routing needs an accepted EULA. Otherwise the landing page opens with the EULA
		// shown.
		if (PreferenceHelper.getInstance(this).getEulaAccepted()) {

			if (linkUri != null && !TextUtils.isEmpty(linkUri.toString()))
				AppsFlyerTracker.startSession(this);

			// Extension links apply only to accounts without a full license. The target is
			// InputAKActivity under CESSP2, else the purchase screen during a free trial, else
			// ExtendProtection. handleDynamicLink makes the same three-way choice.
			if (linkUri != null
					&& jobManager != null
					&& !jobManager.isFullLicense()
					&& !TextUtils.isEmpty(linkUri.toString())
					&& linkUri.toString().toLowerCase(Locale.ENGLISH)
							.startsWith("tmms://extend_protection")) {
				Class<?> classTag = ProviderConfig.isCESSP2() ? InputAKActivity.class
						: RemoteConfigManager.isInFreeTrial(this) ? PremiumFeaturesPurchaseActivity.class
								: ExtendProtection.class;
				intent = new Intent(this, classTag);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(linkUri);
				startActivity(intent);
			} else if (linkUri != null
					&& !TextUtils.isEmpty(linkUri.toString())
					&& linkUri.toString().toLowerCase(Locale.ENGLISH)
							.startsWith("tmms://battery_optimizer")
					&& FeatureGate.isEnabled(getApplicationContext(),
							FeatureGate.FeatureType.OPTIMIZER)) {
				// Battery and memory links both open the optimizer with trigger 3, but only while
				// the optimizer feature is enabled. When it is disabled, the link falls through
				// the later tests to the default branch.
				intent = new Intent(this, OptimizerMainEntry.class);
				intent.putExtra("OptimizerTriggerFrom", 3);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(linkUri);
				startActivity(intent);
			} else if (linkUri != null
					&& !TextUtils.isEmpty(linkUri.toString())
					&& linkUri.toString().toLowerCase(Locale.ENGLISH)
							.startsWith("tmms://memory_optimizer")
					&& FeatureGate.isEnabled(getApplicationContext(),
							FeatureGate.FeatureType.OPTIMIZER)) {
				intent = new Intent(this, OptimizerMainEntry.class);
				intent.putExtra("OptimizerTriggerFrom", 3);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(linkUri);
				startActivity(intent);
			} else if (linkUri != null
					&& !TextUtils.isEmpty(linkUri.toString())
					&& linkUri.toString().toLowerCase(Locale.ENGLISH)
							.startsWith("tmms://facebook_privacy_scan")
					&& FeatureGate.isEnabled(getApplicationContext(),
							FeatureGate.FeatureType.FPSA)) {
				// The privacy scan opens with trigger 2, but only when its feature gate is on.
				intent = new Intent(this, PrivacyScannerMainEntry.class);
				intent.putExtra("FBScanTriggerFrom", 2);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(linkUri);
				startActivity(intent);
			} else if (linkUri != null
					&& !TextUtils.isEmpty(linkUri.toString())
					&& linkUri.toString().toLowerCase(Locale.ENGLISH)
							.startsWith("tmms://easyactivation")) {
				// The payload was already stored above, so this branch only opens the main entry.
				intent = new Intent(this, TmmsSuiteComMainEntry.class);
				startActivity(intent);
			} else if (linkUri != null
					&& !TextUtils.isEmpty(linkUri.toString())
					&& linkUri.toString().toLowerCase(Locale.ENGLISH)
							.startsWith("tmms://safesurfing")) {
				// A valid license leads to the main entry; otherwise the content shield screen
				// opens.
				if (LicenseFacade.isLicenseValid(this)) {
					intent = new Intent(this, TmmsSuiteComMainEntry.class);
				} else {
					intent = new Intent(this, ContentShieldActivity.class);
				}
				startActivity(intent);
			} else if (linkUri != null
					&& !TextUtils.isEmpty(linkUri.toString())
					&& jobManager != null
					&& !jobManager.isFullLicense()
					&& linkUri.toString().toLowerCase(Locale.ENGLISH)
							.startsWith("tmms://cessp_jp_migration")) {
				// A token is looked up from the CESSP source first and then from the JP source. If
				// either is non-empty, the main entry is tagged with from_page 117; otherwise it
				// opens untagged.
				intent = new Intent(this, TmmsSuiteComMainEntry.class);
				String token = SsoMigrationHelper.getCesspToken(this);
				if (token.isEmpty())
					token = SsoMigrationHelper.getJpToken(this);
				if (!token.isEmpty())
					intent.putExtra("from_page", 117);
				startActivity(intent);
			} else {
				// No recognised link. The first time in this process, the landing page opens
				// without the EULA; after that, the main UI opens through TrackedLauncher. Both
				// helpers finish the activity themselves, so the returns skip the finish below.
				if (landingPending) {
					landingPending = false;
					openLandingPage(false, false);
					return;
				}
				goToMainUI(false, true);
				return;
			}
			// Reached only from the link branches above, each of which has already started its
			// target screen.
			this.finish();
		} else {
			openLandingPage(true, false);
		}
	}

	/**
	 * Works like the default branch of routeByUri, with one extra check first. If the link is the
	 * product page, its p query parameter equals vbmiap ignoring case, and the account has no full
	 * license, the same license screen as an extend_protection link opens. Any other link goes to
	 * the landing page once, then to the main UI.
	 */
	private void handleDynamicLink(Uri link) {
		String linkStr = link.toString();
		Logger.info(logTag, "getDynamicLink: " + link.toString());
		if (PreferenceHelper.getInstance(this).getEulaAccepted()) {
			if (linkStr
					.startsWith("https://www.vendor.example/ja_jp/forHome/products/vbm.html")) {
				NetworkJobManager jobManager = NetworkJobManager
						.getInstance(getApplicationContext());
				String promoParam = link.getQueryParameter("p");
				if (link != null
						&& jobManager != null
						&& !jobManager.isFullLicense()
						&& promoParam != null
						&& promoParam.toLowerCase(Locale.ENGLISH).equals("vbmiap")) {
					Class<?> classTag = ProviderConfig.isCESSP2() ? InputAKActivity.class
							: RemoteConfigManager.isInFreeTrial(this) ? PremiumFeaturesPurchaseActivity.class
									: ExtendProtection.class;
					Intent intent = new Intent(this, classTag);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(link);
					startActivity(intent);
					this.finish();
					return;
				}
				if (landingPending) {
					landingPending = false;
					openLandingPage(false, false);
					return;
				}
			} else if (landingPending) {
				landingPending = false;
				openLandingPage(false, false);
				return;
			}
			goToMainUI(false, true);
		} else {
			openLandingPage(true, false);
		}
	}

	/**
	 * isFirstTime becomes need_show_eula; the callers here pass true only when the EULA has not
	 * been accepted. The activity finishes so Login does not stay in the back stack.
	 */
	private void openLandingPage(boolean isFirstTime, boolean needCustomized) {
		Intent intent = new Intent();
		intent.setClass(this, LandingPage.class);
		intent.putExtra("need_show_eula", isFirstTime);
		intent.putExtra("need_customized", needCustomized);
		startActivity(intent);
		this.finish();
	}

	public static boolean isValidEmail(String email) {
		Pattern pattern = Pattern
				.compile("^([\\w\\-]+)([\\w\\.\\-]*)@([\\w\\-]+)\\.([\\w\\-]*)\\w+([-.]\\w+)*$");
		return pattern.matcher(email).matches();
	}

	/**
	 * Accepts 4 to 50 characters of any kind except line terminators, because . does not match
	 * them. For example, abc fails, abcd passes, and a 51-character string fails.
	 */
	public static boolean isValidPassword(String password) {
		Pattern pattern = Pattern.compile("^.{4,50}$");
		return pattern.matcher(password).matches();

	}

	/**
	 * Opens TransferLicense with no extras and closes Login. It is called from the transfer
	 * dialogs and for caller 109.
	 */
	private void goToTransferPage() {
		Intent intent = new Intent();
		intent.setClass(this, TransferLicense.class);
		Login.this.finish();
		startActivity(intent);
	}

	// check device info first before entering the login page
	private boolean checkDeviceInfo() {
		// Fails only when the GUID is null, in which case a toast is shown. The locale and model
		// values are computed only for the log line and do not affect the result.
		String guid = DeviceIdUtil.getGuid(this);
		if (guid == null) {
			Logger.error(logTag, "can not get guid");
			showStringToast(R.string.can_not_get_guid, Toast.LENGTH_LONG);
			return false;
		}
		String local = getResources().getConfiguration().locale.toString();
		String localeStr = LocaleUtil.resolveLocale(local);

		String model;
        if (Build.MODEL == null) {
            model = null;
        } else {
            try {
                // The model name goes through a UTF-8 byte round trip. If that throws, null is
                // logged in its place.
                model = new String(Build.MODEL.getBytes("UTF-8"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                model = null;
            }
        }
		Logger.info(logTag, "guid:" + guid + ", local:" + local + ", maplocal:"
				+ localeStr + ", model:" + model);
		return true;
	}

	/**
	 * The order matters. The device check runs before setContentView, so a failure finishes the
	 * activity without building any UI. bindViews must come before setListeners, because the
	 * listeners attach to the views it looks up. The receiver is registered last, after jobManager
	 * is set, because its handling calls into jobManager.
	 */
	private void setupSignInPage() {
		menuHelper = new MenuCommonOperation(this);
		jobManager = NetworkJobManager.getInstance(this);
		if (jobManager == null || !checkDeviceInfo()) {
			this.finish();
			return;
		}
		setContentView(R.layout.sign_in);
		ActionBar bar = getSupportActionBar();
		bar.setTitle(getString(R.string.sign_in));
		bindViews();
		setListeners();
		registerResultReceiver();
	}

	private void showStringToast(int res, int duration) {
		Toast.makeText(getApplicationContext(), getString(res), duration)
				.show();
	}

	private void bindViews() {
		signInButton = (Button) findViewById(R.id.sign_in);
		accountInput = (EditText) findViewById(R.id.account);
		passwordInput = (EditText) findViewById(R.id.password);
		// set account and password text type
		accountInput.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		passwordInput.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

		// Prefill priority is the job manager's prefill email (for example, one set from an
		// easy-activation link), then the stored member email. Each is used only if it is
		// non-empty and contains @. When the field is prefilled, focus and the soft keyboard go to
		// the password field instead.
		String prefillEmail = this.jobManager.prefillEmail();
		String mbrEmail = PreferenceHelper.getInstance(this).getMbrEmail();
		if (prefillEmail != null && !prefillEmail.equals("")
				&& prefillEmail.contains("@")) {
			accountInput.setText(prefillEmail);
			passwordInput.requestFocus();
			ViewUtil.showSoftInput(passwordInput, 300);
		} else if (mbrEmail != null && !mbrEmail.equals("")
				&& mbrEmail.contains("@")) {
			accountInput.setText(mbrEmail);
			passwordInput.requestFocus();
			ViewUtil.showSoftInput(passwordInput, 300);
		} else {
			accountInput.requestFocus();
			ViewUtil.showSoftInput(accountInput, 300);
		}

		forgetPasswordView = (TextView) findViewById(R.id.forget_password);
		createAccountView = (TextView) findViewById(R.id.create_account_textview);
		// Callers 109, 112 and 113 hide the create-account link and its row, and so does 107 when
		// a prefill email exists. A null prefill also counts as existing here, because only an
		// exact empty string is excluded.
		if ((fromPage == 107 && !"".equals(this.jobManager.prefillEmail()))
				|| fromPage == 109
				|| fromPage == 112
				|| fromPage == 113) {
			createAccountView.setVisibility(View.GONE);
			findViewById(R.id.ll_without_account).setVisibility(View.GONE);
		}
		accountErrorHint = (TextView) findViewById(R.id.tv_account_error_hint);
		passwordErrorHint = (TextView) findViewById(R.id.tv_pwd_error_hint);
		// On every focus change, all whitespace is stripped and written back to the field.
		// Validation runs only when focus leaves: empty input shows account_required, input
		// failing isValidEmail shows invalid_account, and valid input hides the hint while keeping
		// its space (INVISIBLE).
		accountInput.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText accountEt = (EditText) v;
				String account = accountEt.getText().toString();
				account = account.replaceAll("\\s", "");
				accountInput.setText(account);
				if (!hasFocus) {
					if (account.length() < 1) {
						accountErrorHint.setVisibility(View.VISIBLE);
						accountErrorHint.setText(R.string.account_required);
					} else {
						if (Login.isValidEmail(account)) {
							accountErrorHint.setVisibility(View.INVISIBLE);
						} else {
							accountErrorHint.setVisibility(View.VISIBLE);
							accountErrorHint.setText(R.string.invalid_account);
						}
					}
				}
			}
		});

		// Three spaces are appended, and the info icon plus a click target are placed on the
		// middle one. For hint text of length 4, the string becomes 7 long and both spans cover
		// index 5 to 6. LinkMovementMethod lets the ClickableSpan receive taps, and a tap opens
		// dialog 1018.
		if (!ProviderConfig.isCESSP2()) {
			final TextView tv_accountHintDesc = (TextView) findViewById(R.id.account_hint_discription);
			SpannableString spannableString = new SpannableString(
					tv_accountHintDesc.getText() + "   ");
			spannableString.setSpan(
					new ImageSpan(this, R.xml.btn_info),
					spannableString.length() - 2,
					spannableString.length() - 1,
					0);
			spannableString.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					showDialog(1018);
				}
			}, spannableString.length() - 2, spannableString.length() - 1,
					0);

			tv_accountHintDesc.setText(spannableString, BufferType.SPANNABLE);
			tv_accountHintDesc.setMovementMethod(LinkMovementMethod
					.getInstance());
		}

		// In-app purchase callers replace the hint text, which also removes the icon span set
		// above.
		if (fromPage == 112 || fromPage == 113) {
			TextView textView = (TextView) findViewById(R.id.account_hint_discription);
			textView.setText(R.string.new_iap_sign_desc);
		}
	}

	/**
	 * Listens for the credential success and error results and for the two account-creation
	 * actions. The receiver is used only by the sign-in form, so it is registered only on that
	 * path.
	 */
	private void registerResultReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.succ");
		filter.addAction("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro");
		filter.addAction("com.tmmssuite.consumer.createaccount.success");
		filter.addAction("com.tmmssuite.consumer.createaccount.net.error");
		filter.addCategory(getPackageName());
		ViewUtil.registerReceiver(this, resultReceiver, filter);
		ViewUtil.registerNotExportedReceiver(this, resultReceiver, filter);
	}

	private void unregisterResultReceiver() {
		// Exceptions are swallowed so onDestroy cannot fail when the receiver was never
		// registered, as on the launcher path, where unregisterReceiver throws
		// IllegalArgumentException.
		try {
			ViewUtil.unregisterReceiver(this, resultReceiver);
			unregisterReceiver(resultReceiver);
		} catch (Exception e) {
		}
	}

	private void setListeners() {
		signInButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptSignIn();
			}
		});

		forgetPasswordView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the browser on a URL built from the current account text. If no activity
				// can handle it, the exception is logged and nothing else happens.
				try {
					Uri uri = Uri.parse(ServiceUtil.getForgetPwdUrl(Login.this,
							accountInput.getText().toString()));
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.addCategory(Intent.CATEGORY_BROWSABLE);
					it.setData(uri);
					startActivity(it);
				} catch (Exception e) {
					Logger.error(logTag, " no browser could be opened for rating");
				}
			}
		});

		passwordInput.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter or D-pad center on key down submits the form and consumes the event. The
				// matching key up and all other keys pass through.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
					attemptSignIn();
					return true;
				}
				return false;
			}
		});

		createAccountView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Account creation needs a network; when offline, dialog 1017 is shown. The caller
				// identifier, activation key, over-seat flag and purchase extras are passed on,
				// and the receiver's two create-account actions handle the outcome.
				if (!isNetworkConnected(Login.this)) {
					showDialog(1017);
					return;
				}
				Intent i = new Intent();
				i.setClass(Login.this, CreateAccountBaseInfoPageActivity.class);
				i.putExtra("from_page", fromPage);
				i.putExtra("input_ak", inputAk);
				i.putExtra("isOverSeat", isOverSeat);
				i.putExtra("productID", getIntent().getStringExtra("productID"));
				i.putExtra("productType",
						getIntent().getStringExtra("productType"));
				startActivity(i);
			}
		});
	}

	/**
	 * Validates both fields in one pass so both hints update together. It then requires a network,
	 * hides the keyboard and starts the credential request. The result arrives later in
	 * resultReceiver, which reads the static account and password stored here.
	 */
	private void attemptSignIn() {
		account = accountInput.getText().toString();
		password = passwordInput.getText().toString();
		account = account.replaceAll("\\s", "");
		accountInput.setText(account);
		boolean needBounceFocus = false;
		if (account.length() < 1) {
			accountErrorHint.setVisibility(View.VISIBLE);
			accountErrorHint.setText(R.string.account_required);
			needBounceFocus = true;
		} else if (Login.isValidEmail(account)) {
			accountErrorHint.setVisibility(View.INVISIBLE);
		} else {
			accountErrorHint.setVisibility(View.VISIBLE);
			accountErrorHint.setText(R.string.invalid_account);
			needBounceFocus = true;
		}

		// An empty password reuses the account_required message; a non-empty one must be 4 to 50
		// characters long.
		if (password.length() < 1) {
			passwordErrorHint.setVisibility(View.VISIBLE);
			passwordErrorHint.setText(R.string.account_required);
			needBounceFocus = true;
		} else {
			if (!Login.isValidPassword(password)) {
				passwordErrorHint.setVisibility(View.VISIBLE);
				passwordErrorHint.setText(R.string.invalid_password);
				needBounceFocus = true;
			} else {
				passwordErrorHint.setVisibility(View.INVISIBLE);
			}
		}

		// stop here if the account or the password is invalid
		if (needBounceFocus) {
			return;
		}

		if (!isNetworkConnected(Login.this)) {
			showDialog(1017);
			return;
		}

		// getCurrentFocus may return null. The resulting exception is swallowed so a failure to
		// hide the keyboard never blocks sign-in.
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {

		}

		// The token is kept so that cancelling the progress dialog can cancel this request.
		loginToken = jobManager.startCreateCredential(false, account, password);
		showProgressDialog();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater factory = getLayoutInflater();
		Dialog d = null;
		switch (id) {
		case 1018:
			// The hint text depends on the provider: the BBY check comes first, then CESSP2,
			// otherwise the global text is used.
			int title = R.string.sign_in_prompt4blobal;
			if (jobManager.isBBY())
				title = R.string.sign_in_prompt4bby;
			else if (ProviderConfig.isCESSP2())
				title = R.string.sign_in_prompt4cessp;
			d = new AlertDialogBuilder(this)
					.setMessage(title)
					.setCancelable(true)
					.setPositiveButton(R.string.ok,
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			break;
		case 1017:
			d = new AlertDialogBuilder(this)
					.setTitle(R.string.unable_contact_tm)
					.setMessage(R.string.unable_connect_internet)
					.setPositiveButton(R.string.ok,
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			break;
		case 1016:
			d = new AlertDialogBuilder(this)
					.setTitle(R.string.unable_contact_tm)
					.setMessage(R.string.server_unavailable_msg)
					.setPositiveButton(R.string.ok,
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			break;
		case 1015: {
			d = new AlertDialogBuilder(this).setTitle(R.string.server_eol_title)
					.setMessage(R.string.address_or_password_wrong).setCancelable(true)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			break;
		}
		case 101: {
			View view = factory.inflate(R.layout.ikb_dialog_message, null);
			TextView errorHint = (TextView) view
					.findViewById(R.id.tv_dialog_message);
			errorHint.setText(R.string.server_eol_desc);
			SupportDetailLink ikblink = (SupportDetailLink) view
					.findViewById(R.id.ikb_support_link);
			// The help serial depends on errorCode, which the error branch sets before calling
			// showDialog(101). Any other code leaves the serial empty.
			String serial = "";
			if (errorCode == 95000518) {
				serial = "SI1";
			} else if (errorCode == 95000519) {
				serial = "SI2";
			} else if (errorCode == 95000606) {
				serial = "SI3";
			}
			String murl = IkbUrlBuilder.buildIkbUrl(this, "SignIn", serial);
			ikblink.setSupportURL(murl);
			d = new AlertDialogBuilder(this)
					.setTitle(R.string.server_eol_title)
					.setView(view)
					.setCancelable(true)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Login.this.finish();
								}
							}).create();
			break;
		}

		case 1040: {
			View view = factory.inflate(R.layout.ikb_dialog_message, null);
			TextView errorHint = (TextView) view
					.findViewById(R.id.tv_dialog_message);
			errorHint.setText(R.string.could_not_sign_in_account);
			SupportDetailLink ikblink = (SupportDetailLink) view
					.findViewById(R.id.ikb_support_link);
			// A fixed help link built from the Full serial and the server code that leads to this
			// dialog.
			String serial = "Full";
			String source = "95000630";
			String murl = IkbUrlBuilder.buildIkbUrl(this, serial, source);
			ikblink.setLinkText(R.string.need_help, murl);
			d = new AlertDialogBuilder(this)
					.setTitle(R.string.server_eol_title)
					.setView(view)
					.setCancelable(true)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Login.this.finish();
								}
							}).create();
			break;
		}
		// Next opens TransferLicense, and Cancel returns to the calling page. The key listener
		// consumes every key; back only dismisses the dialog, leaving Login on screen without
		// navigating.
		case 1019:
			d = new AlertDialogBuilder(this)
					.setTitle(R.string.transfer_license_popup_title)
					.setMessage(R.string.transfer_license_popup_content).setCancelable(true)
					.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							goToTransferPage();
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.cancel_button,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									goBackToOriginalPage();
									dialog.dismiss();
								}
							})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();
								return true;
							}
							return true;
						}
					}).create();
			break;
		// Same buttons and key handling as 1019, but with the text for an account that still has a
		// spare license.
		case 1020:
			d = new AlertDialogBuilder(this)
					.setTitle(R.string.available_license_popup_title)
					.setMessage(R.string.available_license_popup_content).setCancelable(true)
					.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							goToTransferPage();
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.cancel_button,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									goBackToOriginalPage();
									dialog.dismiss();
								}
							})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();
								return true;
							}

							return true;
						}
					}).create();
			break;
		case 1030:
			d = createOverSeatDialog(this, inputAk);
			break;
		case 1021:
			d = new AlertDialogBuilder(this).setMessage(R.string.sign_in_tip_des)
					.setCancelable(true)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					}).create();
			break;
		}
		return d;
	}

	/**
	 * Used when the account already holds a full license. It announces the updated subscription
	 * and opens the main entry at once, without sending the login-success broadcast that
	 * goToMainUI sends.
	 */
	private void goToMainUIDirectly() {
		Toast.makeText(getApplicationContext(),
				getString(R.string.subscription_updated), Toast.LENGTH_LONG)
				.show();
		Intent intent = new Intent(Login.this, TmmsSuiteComMainEntry.class);
		startActivity(intent);
		this.finish();
	}

	private void goToMainUI(boolean needFurtherSign, boolean usingTrackedLauncher) {
		// The login-success broadcast is sent before the next screen starts. With
		// usingTrackedLauncher, the main UI is reached through TrackedLauncher with Trigger 1;
		// otherwise the main entry opens directly.
		sendBroadcast(new Intent("com.tmmssuite.consumer.login.success"));

		Intent intent;
		if (usingTrackedLauncher) {
			intent = new Intent(Login.this, TrackedLauncher.class);
			intent.putExtra("Trigger", 1);
		} else {
			intent = new Intent(Login.this, TmmsSuiteComMainEntry.class);
		}
		startActivity(intent);
		this.finish();
	}

	/**
	 * The transfer button opens TransferLicense with the key as GK_KEY and closes Login. The
	 * neutral button and back both open the main UI directly. Every key is consumed, so back is
	 * the only key with an effect.
	 */
	public Dialog createOverSeatDialog(final Context context, String key) {
		final String gkKey = key;
		return new AlertDialogBuilder(context)
				.setTitle(R.string.over_seat_title)
				.setMessage(context.getResources().getString(
						R.string.over_seat_content4cessp))
				.setPositiveButton(R.string.over_seat_left,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent();
								intent.putExtra("GK_KEY", gkKey);
								intent.setClass(context, TransferLicense.class);
								Login.this.finish();
								context.startActivity(intent);
							}
						})
				.setNeutralButton(R.string.over_seat_right_cessp,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								goToMainUI(false, false);
							}
						})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							android.view.KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							goToMainUI(false, false);
						}
						return true;
					}
				}).create();
	}

	private void showProgressDialog() {
		// The dialog is cancelable. Back cancels the pending login through its token and closes
		// Login. show() can throw when the window is no longer valid, and that is ignored.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (jobManager != null) {
					jobManager.cancelLogin(loginToken);
				}
				Login.this.finish();
			}
		});
		try {
			progressDialog.show();
		} catch (Exception exception) {

		}
	}

	private void dismissProgressDialog() {
		// The field is cleared only when the dialog was showing. A dialog that was already
		// dismissed stays referenced until the next showProgressDialog replaces it.
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception exception) {

			}
		}
	}

	/**
	 * The weak reference lets the activity be collected while a delayed message waits. Message 1,
	 * posted by goBackToOriginalPage for caller 104, asks the live main entry instance to start a
	 * purchase with this intent's productID and productType. If there is no instance, it only
	 * logs.
	 */
	private static class LoginHandler extends Handler {

		private final WeakReference<Login> loginRef;

		public LoginHandler(Login login) {
			this.loginRef = new WeakReference<Login>(login);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1 && loginRef != null
					&& loginRef.get() != null) {
				if (TmmsSuiteComMainEntry.getInstance() != null) {
					TmmsSuiteComMainEntry.getInstance().startPurchase(
							loginRef.get().getIntent()
									.getStringExtra("productID"),
							loginRef.get().getIntent()
									.getStringExtra("productType"));
				} else {
					Logger.info(Login.logTag, "MainUI instance is null");
				}
			}
		}
	}

	/**
	 * Handles four actions: credential success, credential error, account-creation network error
	 * and account-creation success.
	 */
	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.info(logTag, "Login receive: " + action);
			if ("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.succ"
					.equals(action)) {
				JobResult result = JobResult.getJobResult(intent.getExtras());
				// A missing job result ends handling and leaves the progress dialog on screen.
				if (result == null) {
					return;
				}

				NetworkJobManager.LicenseInformation bundle = (NetworkJobManager.LicenseInformation) result.result;
				Logger.info(logTag, "login sucess:status:" + bundle.licenseStatus
						+ " ," + "expireDate:" + bundle.expireDate + " ,"
						+ "bizType:" + bundle.bizType + " ," + "autoRenew:"
						+ bundle.autoRenew);
				dismissProgressDialog();
				Logger.info(logTag, "from page is " + fromPage);

				// Callers other than 107 and 103 go through license follow-up. A full license goes
				// straight to the main UI. A transferable account, except for purchase callers 112
				// and 113, transfers, registers with an existing license, or is asked through
				// dialog 1019 or 1020. Anything else returns to the caller. Callers 107 and 103
				// instead get the over-seat dialog for CESSP2 over-seat keys, or an extension by
				// the activation key.
				if (fromPage != 107 && fromPage != 103 && fromPage != -1) {
					boolean isTransferable = jobManager.isTranserable();
					String mAvailableTMMSLicense = jobManager
							.availableTMMSLicense();
					String mAvailableTiLicense = jobManager.aviableTiLicense();
					Logger.info(logTag, "isTransferable: " + isTransferable
							+ ", AvailableTMMSLicense: "
							+ mAvailableTMMSLicense + ", AvailableTiLicense: "
							+ mAvailableTiLicense);

					Logger.info(logTag, "Dismiss IAP notification now");
					// The purchase notification is dismissed before any of the branches below
					// navigate away.
					AccountHelper.dismissIapNotification(getApplication());

					if (jobManager.isFullLicense()) {
						Logger.info(logTag,
								"this account has full license, go to main UI direclty");
						goToMainUIDirectly();
					} else if (isTransferable
							&& fromPage != 112
							&& fromPage != 113) {
						// With no spare license of either kind, the account must transfer: 109
						// goes there directly and others see dialog 1019. A spare Ti license is
						// used immediately. A spare TMMS license alone sends 109 to transfer
						// directly and shows dialog 1020 to others.
						if (TextUtils.isEmpty(mAvailableTMMSLicense)
								&& TextUtils.isEmpty(mAvailableTiLicense)) {
							Logger.info(
									logTag,
									"Login: No AvailableTMMSLicense and no AvailableTiLicense");
							if (fromPage == 109) {
								Logger.info(logTag, "Login -> goToTransferPage");
								goToTransferPage();
							} else {
								Logger.info(logTag,
										"Login -> show TRANSFER_LICENSE_POPUP");
								showDialog(1019);
							}
						} else if (!TextUtils.isEmpty(mAvailableTiLicense)) {
							Logger.info(logTag,
									"Login AvailableTiLicense: "
											+ mAvailableTiLicense);
							Logger.info(logTag, "Login -> startRegisterWithExistLicense");
                            jobManager.startRegisterWithExistLicense(true, false, true);
							Toast.makeText(getApplicationContext(),
									getString(R.string.subscription_updated),
									Toast.LENGTH_LONG).show();
							Logger.info(logTag, "Login -> goToMainUI");
							goToMainUI(false, false);
						} else if (fromPage == 109) {
							Logger.info(logTag, "Login -> goToTransferPage");
							goToTransferPage();
						} else {
							Logger.info(logTag,
									"Login -> show AVAILABLE_LICENSE_POPUP");
							showDialog(1020);
						}
					} else {
						Logger.info(logTag,
								"is not transferable , goBackToOriginalPage"
										+ fromPage);
						goBackToOriginalPage();
					}
				} else if (ProviderConfig.isCESSP2() && isOverSeat) {
					Logger.info(logTag,
							"Login -> CESSP and AK is overseat, show DIALOG_OVER_SEAT_FOR_CESSP");
					showDialog(1030);
				} else {
					Logger.info(logTag,
							"Login -> startExtendLicenseByAK : " + inputAk);
					jobManager.startExtendLicenseByAK(true, inputAk);
					Toast.makeText(getApplicationContext(),
							getString(R.string.subscription_updated),
							Toast.LENGTH_LONG).show();
					Logger.info(logTag, "Login -> goToMainUI");
					goToMainUI(bundle.isNeedFurtherSign, true);
				}

				// save the hashed password of the account
				String accountId = jobManager.getAccountID();
				if (accountId == null || accountId.length() == 0) {
					Logger.warn(logTag, "login account is null");
				}

				if (Login.password == null || Login.password.length() == 0) {
					Logger.warn(logTag, "login password is null");
				}
				// The hash input is the plain password followed by the account ID. For example,
				// password pw with ID 42 hashes the text pw42 with SHA-256. This runs after every
				// success branch above, after navigation has already been started.
				String hashPassword = HashUtil
						.hash(Login.password + accountId, "SHA-256");
				jobManager.setHashedPassword(hashPassword);

				// An empty hash is replaced by one built from a fixed prefix and the account ID,
				// and a password sync is started.
				if (hashPassword == null || hashPassword.length() == 0) {
					Logger.warn(logTag, "login hashPassword is null");
					hashPassword = HashUtil.hash("12345678" + accountId,
							"SHA-256");
					jobManager.setHashedPassword(hashPassword);
					jobManager.startSyncPasword(true);
				}

				CampaignTracker.reportCampaign(Login.this);

				AppPrefs.init(getApplicationContext());
				// Marks the session as signed in and stores the whitespace-stripped account and
				// the hash, not the plain password.
				AppPrefs.setSignIn(true);
				AppPrefs.setAccount(Login.account);
				AppPrefs.setEncryptedPassword(hashPassword);
			} else if ("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.erro"
					.equals(action)) {
				Logger.warn(logTag,
						"receive ServiceConfig.JOB_GET_AUTHJOB_GENERNATE_ACCESS_TOKEN_REQUEST_ERRO_INTENTKEY_REQUEST_ERRO_INTENT");
				JobResult result = JobResult.getJobResult(intent.getExtras());
				if (result == null) {
					return;
				}
				// The error result is an Integer code. Each of the listed codes dismisses the
				// progress dialog and opens its own dialog; any other code shows a generic toast.
				int resultCode = (Integer) result.result;
				Logger.warn(logTag, "err:" + resultCode);
				if (resultCode == 1001) {
					dismissProgressDialog();
					showDialog(1016);
				} else if (resultCode == 95000505) {
					dismissProgressDialog();
					showDialog(1015);
				} else if (resultCode == 95000630) {
					dismissProgressDialog();
					showDialog(1040);
				} else if (resultCode == 95000606
						|| resultCode == 95000518
						|| resultCode == 95000519) {
					// Stored before showDialog so dialog 101 can read it while it is being built.
					errorCode = resultCode;
					dismissProgressDialog();
					showDialog(101);
				} else {
					showStringToast(R.string.normal_error, Toast.LENGTH_LONG);
					dismissProgressDialog();
				}
			} else if ("com.tmmssuite.consumer.createaccount.net.error"
					.equals(action)) {
				// Leaves the progress dialog alone, since it is shown only for sign-in requests.
				showDialog(1016);
			} else if ("com.tmmssuite.consumer.createaccount.success".equals(action)) {
				// Repeats arriving within one second of the last accepted broadcast are ignored.
				if (isDoubleClick()) {
					return;
				}
				// Without a valid license, the account creation is recorded. Then a CESSP2
				// over-seat key gets dialog 1030, and everything else simply closes Login.
				if (!LicenseFacade.isLicenseValid(context)) {
					AppPrefs.markAccountCreated();
				}
				CampaignTracker.reportCampaign(Login.this);

				if (ProviderConfig.isCESSP2() && isOverSeat) {
					Logger.info(logTag,
							"Login -> CREATE_ACCOUNT_SUCCESS, CESSP and AK is overseat, show DIALOG_OVER_SEAT_FOR_CESSP");
					showDialog(1030);
				} else {
					Login.this.finish();
				}

			}
		}
	};

	/**
	 * @return True means double click, false means not.
	 */
	private boolean isDoubleClick() {
		// For example, after a broadcast accepted at 10,000 ms, one at 10,600 ms gives a gap of
		// 600, which is below 1000, so the result is true and lastClickTime stays 10,000. One at
		// 11,200 ms gives a gap of 1,200, so the result is false and the stored time moves to
		// 11,200. The first call always passes, since lastClickTime starts at 0.
		Calendar calendar = Calendar.getInstance();
		long currentTime = calendar.getTimeInMillis();
		if (currentTime - lastClickTime < 1000) {
			return true;
		}
		lastClickTime = currentTime;
		return false;
	}

	private void goBackToOriginalPage() {
		// Broadcasts login success tagged with from_page, then reopens the caller's screen. 102
		// opens lost-device protection and 101 parental controls. 105, 112 and 113 open the main
		// entry; 109 does too, with a cannot-update toast. 104 brings the main entry to the front
		// and posts a purchase message after 500 ms. 106 opens license extension. 114 opens
		// uninstall protection with CLEAR_TOP and SINGLE_TOP so an existing instance is reused.
		// Other callers only finish.
		Intent intent = new Intent("com.tmmssuite.consumer.login.success");
		intent.putExtra("from_page", fromPage);
		sendBroadcast(intent);
		if (fromPage == 102) {
			intent = new Intent();
			intent.setClass(this, LostDeviceProtectionActivity.class);
			startActivity(intent);
		} else if (fromPage == 101) {
			intent = new Intent(Login.this, ParentalControlsActivity.class);
			startActivity(intent);
		} else if (fromPage == 105) {
			intent = new Intent(Login.this, TmmsSuiteComMainEntry.class);
			startActivity(intent);
		} else if (fromPage == 109) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.cannot_update_subscription),
					Toast.LENGTH_LONG).show();
			intent = new Intent();
			intent.setClass(this, TmmsSuiteComMainEntry.class);
			startActivity(intent);
		} else if (fromPage == 104) {
			intent = new Intent(Login.this, TmmsSuiteComMainEntry.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			intent.putExtra("from_page", 104);
			startActivity(intent);
			handler.sendEmptyMessageDelayed(1, 500);
		} else if (fromPage == 106) {
			intent = new Intent();
			intent.setClass(this, LicenseExtend.class);
			startActivity(intent);
		} else if (fromPage == 112 || fromPage == 113) {
			intent = new Intent(Login.this, TmmsSuiteComMainEntry.class);
			startActivity(intent);
		} else if (fromPage == 114) {
			intent = new Intent(this, UninstallProtectionActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		this.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The shared menu helper gets the first chance to handle the item.
		if (menuHelper.handleMenuItem(itemId))
			return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver and drops pending handler messages so that nothing runs against
		// a finished activity.
		super.onDestroy();
		try {
			unregisterResultReceiver();
		} catch (Exception e) {
			Logger.error(logTag, e + "");
		}

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// the sign-in views are only set up when a from_page was given
		if (fromPage == -1)
			return;

		// A pending value fills the account field once; a null value leaves the flag set for a
		// later resume.
		if (hasPendingVC) {
			if (pendingVC != null) {
				hasPendingVC = false;
				accountInput.setText(pendingVC);
			}
		}
		// Whenever the account field has text, the password field takes focus.
		if (!"".equals(accountInput.getText().toString())) {
			passwordInput.requestFocus();
		}
	}

	/**
	 * A missing connectivity service or no active network counts as offline. Otherwise the active
	 * network's connected state is logged and returned.
	 */
	public boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			boolean connected = info.isConnected();
			Logger.warn(logTag, "Netowrk status is " + connected);
			return connected;
		} else {
			return false;
		}
	}

}
