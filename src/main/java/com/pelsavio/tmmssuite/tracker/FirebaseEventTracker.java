/*
 * Wraps a single FirebaseAnalytics instance in a lazily created singleton and exposes one method
 * per named analytics event or user property. Each log method builds a Bundle of string, int,
 * long, double or boolean parameters and sends one event; methods that take no data pass a null
 * bundle. The static screenPaths map turns screen keys into slash-separated screen paths for
 * setCurrentScreenByKey. The static trackEvent reaches the analytics field through getInstance, so
 * it can create the singleton itself. Several methods skip sending entirely when their key input
 * is empty or a count is not positive.
 */
package com.pelsavio.tmmssuite.tracker;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class FirebaseEventTracker {

	/**
	 * When one of these is passed as the category to trackEvent, it yields event names such as
	 * "EV_CallText" or "EV_Tab".
	 */
	public static final String CATEGORY_CALL_TEXT = "CallText";
	public static final String CATEGORY_TAB = "Tab";
	public static final String CATEGORY_TOGGLE = "Toggle";

	private FirebaseAnalytics analytics;
	/**
	 * Volatile lets the double-checked locking in getInstance publish a fully constructed
	 * instance, so a thread that sees a non-null value never reads a half-built object.
	 */
	private static volatile FirebaseEventTracker instance = null;

	/**
	 * The Context is used only on the first call, the one that constructs the instance; contexts
	 * passed on later calls are ignored.
	 */
	public static FirebaseEventTracker getInstance(Context ctx) {
		if (instance == null) {
			synchronized (FirebaseEventTracker.class) {
				// The second check inside the lock stops two threads that both passed the first
				// null check from each creating an instance.
				if (instance == null) {
					// The singleton keeps only an application context, so an Activity passed here
					// is not retained for the life of the process.
					instance = new FirebaseEventTracker(ctx.getApplicationContext());
				}
			}
		}
		return instance;
	}

	/**
	 * The keys are screen identifiers and the values are display paths. The map is filled once in
	 * the static initializer, and the code shown only reads it afterwards.
	 */
	private static Map<String, String> screenPaths;

	static {
		screenPaths = new HashMap<String, String>();

		screenPaths.put("TmmsSuiteComMainEntry", "/MainUi");
		screenPaths.put("FirstTimeTipsActivity", "/MainUi/FirstTimeTips");
		screenPaths.put("HelpActivity", "/MainUi/Help");
		screenPaths.put("PremiumFeaturesActivity", "/MainUi/PremiumFeatures");
		screenPaths.put("PurchasePremSupportIntro", "/MainUi/PurchaseSupport");
		screenPaths.put("UninstallAskActivity", "/MainUi/UninstallAsk");
		screenPaths.put("UninstallCheckWrapper", "/MainUi/UninstallCheck");
		screenPaths.put("PkgInstallerReceiver", "/MainUi/PkgInstaller");
		screenPaths.put("PkgAlertActivity", "/MainUi/PkgInstallerAlert");
		screenPaths.put("PkgInstallerExpireToast", "/MainUi/PkgInstallerExpire");
		screenPaths.put("AllowPermissionsActivity", "/MainUi/AllowPermissions");
		screenPaths.put("PasswordCheckActivity", "/MainUi/PasswordCheck");
		screenPaths.put("RateDialogActivity", "/MainUi/Rate");
		screenPaths.put("RateConfirmDialogActivity", "/MainUi/RateConfirm");
		screenPaths.put("PmacSurveyActivity", "/MainUi/PmacSurvey");

		screenPaths.put("LicenseAlertDialog", "/MainUi/LicenseExpireAlert");
		screenPaths.put("SsoLoginActivity", "/MainUi/SsoLogin");
		screenPaths.put("Login", "/MainUi/Login");
		screenPaths.put("CreateAccount", "/MainUi/Login/CreateAccount");
		screenPaths.put("CreateAccountBaseInfoPageActivity", "/MainUi/Login/CreateAccount/BasicInfo");
		screenPaths.put("CreateAccountPwdPageActivity", "/MainUi/Login/CreateAccount/SetupPwd");
		screenPaths.put("SetUpAccountDialog", "/MainUi/SetUpAccount");

		screenPaths.put("FeedbackActivity", "/MainUi/Feedback");
		screenPaths.put("UninstallProtectionActivity", "/MainUi/UninstallProtection");

		screenPaths.put("WelcomeActivity", "/MainUi/Welcome");
		// This entry lives under "/Welcome" rather than "/MainUi", unlike its neighbour
		// WelcomeActivity.
		screenPaths.put("DataEulaCheckActivity", "/Welcome/DataCollectionNotice");

		screenPaths.put("LandingPage", "/MainUi/LandingPage");
		screenPaths.put("PremiumFeaturesPurchaseActivity", "/MainUi/OOTPurchaseActivity");

		screenPaths.put("SettingsActivity", "/MainUi/Settings");
		screenPaths.put("InputAKActivity", "/MainUi/Settings/InputAK");
		screenPaths.put("SwitchAccountActivity", "/MainUi/Settings/SwitchAccount");
		screenPaths.put("HowToGetAKActivity", "/MainUi/Settings/HowToGetAK");
		screenPaths.put("TransferLicense", "/MainUi/Settings/TransferLicense");

		screenPaths.put("LicenseExtend", "/MainUi/Settings/LicenseExtend");
		screenPaths.put("ExtendProtection", "/MainUi/Settings/BuyActivate");
		screenPaths.put("ConfirmUploadLog", "/MainUi/Settings/ConfirmUploadLog");
		screenPaths.put("AboutPageActivity", "/MainUi/Settings/AboutPage");
		screenPaths.put("ThirdPartyLicenseActivity", "/MainUi/Settings/AboutPage/ThirdPartyLicense");
		screenPaths.put("Uninstall", "/MainUi/Settings/Uninstall");
		screenPaths.put("SignInPopupActivity", "/MainUi/Settings/SignInPopup");
		screenPaths.put("SignInTiPopupActivity", "/MainUi/Settings/SignInTiPopup");
		screenPaths.put("RenewTiSubscription", "/MainUi/Settings/BuyActivate/RenewTi");
		screenPaths.put("SecondEmailSetupActivity", "/MainUi/Settings/SecondEmailSetup");
		screenPaths.put("ManualAddEmailAddress", "/MainUi/Settings/ManualAddEmail");
		screenPaths.put("LogHistoryActivity", "/MainUi/Settings/HistoryLog");

		screenPaths.put("DeviceScanActivity", "/MainUi/Scan/DeviceScan");
		screenPaths.put("DeviceScanResultActivity", "/MainUi/Scan/DeviceScanResult");
		screenPaths.put("AllowPermissionActivity", "/MainUi/Scan/AllowPermission");
		screenPaths.put("AllowPermissionDetailActivity", "/MainUi/Scan/AllowPermissionDetail");

		screenPaths.put("ScanningResultActivity", "/MainUi/SecurityScan/ScanResult");
		screenPaths.put("ScanDetailActivity", "/MainUi/SecurityScan/ScanDetail");
		screenPaths.put("ScanDetailWebView", "/MainUi/SecurityScan/ScanDetailWebView");
		screenPaths.put("AdviceUninstallResult", "/MainUi/SecurityScan/RemovalRecommend");
		screenPaths.put("UpdateAppResult", "/MainUi/SecurityScan/UpdateNeeded");
		screenPaths.put("TrustAppListActivity", "/MainUi/SecurityScan/Settings/TrustApp");

		screenPaths.put("ThreatScannerMain", "/MainUi/SecurityScan");
		screenPaths.put("StartPreInstallActivity", "/MainUi/SecurityScan/Settings/PreInstall");
		screenPaths.put("LanguageNotSupportDialog", "/MainUi/SecurityScan/Settings/LanguageNotSupport");
		screenPaths.put("FirstScanAlert", "/MainUi/SecurityScan/FirstScanAlert");
		screenPaths.put("ScanHistoryActivity", "/MainUi/SecurityScan/SecurityScan");
		screenPaths.put("UpdateLog", "/MainUi/SecurityScan/History/Update");
		screenPaths.put("LogDetail", "/MainUi/SecurityScan/History/LogDetail");
		screenPaths.put("RealtimeAlert", "/MainUi/SecurityScan/RealtimeAlert");
		screenPaths.put("RealtimeAlert4Fake", "/MainUi/SecurityScan/RealtimeAlert4Fake");
		screenPaths.put("ConflictDialog", "/MainUi/SecurityScan/Conflict");
		screenPaths.put("NetworkAlert4Cloud", "/MainUi/SecurityScan/NetworkAlert");

		screenPaths.put("BillingAlertActivity", "/MainUi/Billing/BillingAlert");
		screenPaths.put("BillingExpiredAlertActivity", "/MainUi/Billing/BillingExpireAlert");
		screenPaths.put("ScanActivity", "/MainUi/Billing/Scan");

		screenPaths.put("ContentShieldActivity", "/MainUi/ContentShieldActivity");

		screenPaths.put("OptimizerMainEntry", "/MainUi/SystemTuner");
		screenPaths.put("RunningAppsActivity", "/MainUi/SystemTuner/AppFreeze");
		screenPaths.put("BoastActivity", "/MainUi/SystemTuner/Optimize");
		screenPaths.put("MemoryShortCutActivity", "/MainUi/SystemTuner/ShortCut");
		screenPaths.put("ShortcutTipActivity", "/MainUi/SystemTuner/ShortcutTip");
		screenPaths.put("AdvancedJAFActivity", "/MainUi/SystemTuner/AutoJustAPhone");
		screenPaths.put("AutoSaverActivity", "/MainUi/SystemTuner/SmartPowerSaver");
		screenPaths.put("JAFScheduleWifiReminderActivity", "/MainUi/SystemTuner/JustAPhoneWifiReminder");

		screenPaths.put("AppManagerActivity", "/MainUi/AppManager");
		screenPaths.put("AppManagerTipsActivity", "/MainUi/AppManagerTips");
		screenPaths.put("PreInstalledAppsActivity", "/MainUi/AppManager/PreInstalledApps");

		screenPaths.put("RealtimeAlert4Url", "/MainUi/NetworkProtection/RealtimeAlert4Url");
		screenPaths.put("RealtimeAlert4Line", "/MainUi/NetworkProtection/RealtimeAlert4Line");
		screenPaths.put("RealtimeAlert4WhatsApp", "/MainUi/NetworkProtection/RealtimeAlert4WhatsApp");
		screenPaths.put("RealtimeAlert4Messenger", "/MainUi/NetworkProtection/RealtimeAlert4Messenger");
		screenPaths.put("RealtimeAlert4SMS", "/MainUi/NetworkProtection/RealtimeAlert4SMS");
		screenPaths.put("WtpHistoryActivity", "/MainUi/NetworkProtection/History");
		screenPaths.put("WtpWifiAlertActivity", "/MainUi/NetworkProtection/WifiAlert");
		screenPaths.put("WtpTrustedWifiActivity", "/MainUi/NetworkProtection/WifiCheckerTrust");
		screenPaths.put("WtpLogDetailActivity", "/MainUi/NetworkProtection/History/Details");
		screenPaths.put("WtpBWListActivity", "/MainUi/NetworkProtection/SafeSurfing/BWList");

		screenPaths.put("ParentalControlsActivity", "/MainUi/PC");
		screenPaths.put("APPLockPatternActivity", "/MainUi/PC/AppLock/Settings/Pattern");
		screenPaths.put("APPLockPincodeActivity", "/MainUi/PC/AppLock/Settings/Pin");
		screenPaths.put("AppLockSettingActivity", "/MainUi/PC/AppLock/Settings");
		screenPaths.put("HintLockSettingActivity", "/MainUi/PC/AppLock/LockSettingHint");
		screenPaths.put("APPLockScreenActivity", "/MainUi/PC/AppLock/LockScreen");

		screenPaths.put("LostDeviceProtectionActivity", "/MainUi/LDP");
		screenPaths.put("LockScreenActivity", "/MainUi/LDP/LockScreen");
		screenPaths.put("Login4AntiThief", "/MainUi/LDP/Login");
		screenPaths.put("EditDeviceNameActivity", "/MainUi/LDP/FindMyAndroid/EditDeviceName");
		screenPaths.put("LocationServiceAlert", "/MainUi/LDP/FindMyAndroid/LocationServiceAlert");
		screenPaths.put("PhotoActivity", "/MainUi/LDP/SecretSnap/Photos");
		screenPaths.put("PhotoDetailActivity", "/MainUi/LDP/SecretSnap/PhotoDetail");
		screenPaths.put("EditEmailAddressActivity", "/MainUi/LDP/SecretSnap/EditEmailAddress");
		screenPaths.put("IncorrectAttemptDialog", "/MainUi/LDP/SecretSnap/IncorrectAttempt");
		screenPaths.put("DeletePhotoDialog", "/MainUi/LDP/SecretSnap/DeletePhoto");
		screenPaths.put("SetupGoogleAccountActivity", "/MainUi/LDP/SetupGoogleAccount");
		screenPaths.put("RemoteWipeActivity", "/MainUi/LDP/FindMyAndroid/RemoteWipe");
		screenPaths.put("CameraActivity", "/MainUi/LDP/SecretSnap/Camera");
		screenPaths.put("EditLockMessage", "/MainUi/LDP/FindMyAndroid/EditLockMessage");
		screenPaths.put("ScreamActivity", "/MainUi/LDP/FindMyAndroid/Scream");

		screenPaths.put("PrivacyScannerMainEntry", "/MainUi/FaceBook/Main");
		screenPaths.put("NoNetworkActivity", "/MainUi/FaceBook/NoNetwork");

		screenPaths.put("PayGuardActivity", "/MainUi/PayGuardMobile");
		screenPaths.put("PayGuardPromptActivity", "/MainUi/PayGuardMobile/PayGuardFirstPrompt");
		screenPaths.put("PayGuardAppAddActivity", "/MainUi/PayGuardMobile/PayGuardAdd");
		screenPaths.put("PayGuardLaunchingActivity", "/MainUi/PayGuardMobile/PayGuardLaunchCheck");
		screenPaths.put("PayGuardResultActivity", "/MainUi/PayGuardMobile/ScanResult");
		// This is the only path rooted at "/Launcher" instead of "/MainUi".
		screenPaths.put("PayGuardShortCutActivity", "/Launcher/PayGuardShortCut");

		screenPaths.put("FingerprintTutorialActivity", "/MainUi/Fingerprint");
		screenPaths.put("FeatureDemoActivity", "/MainUi/FeatureDemo");
	}

	public static String RESULT_SAFE                  = "Safe";
	public static String RESULT_NOT_BASIC_INTEGRITY   = "NotBasicIntegrity";
	public static String RESULT_NOT_CTS_PROFILE_MATCH = "NotctsProfileMatch";
	public static String RESULT_ERROR                 = "Error";
	public static String RESULT_TIMEOUT               = "Timeout";

	/**
	 * Returns null for any key that is not in the map, including a null key, because containsKey
	 * then fails; setCurrentScreenByKey relies on that null to fall back to the raw name.
	 */
	private String resolveScreenPath(String path) {
		if (screenPaths.containsKey(path)) {
			return screenPaths.get(path);
		}
		return null;
	}

	private FirebaseEventTracker(Context ctx) {
		this.analytics = FirebaseAnalytics.getInstance(ctx.getApplicationContext());
	}

	/**
	 * Reports a mapped path when one exists and the key itself otherwise. For example,
	 * "SettingsActivity" becomes "/MainUi/Settings" and "MyDialog" stays "MyDialog". A null or
	 * empty key still yields an empty name, which setCurrentScreen then drops.
	 */
	public void setCurrentScreenByKey(Activity activity, String screenName) {
		String displayName = resolveScreenPath(screenName);
		if (TextUtils.isEmpty(displayName)) {
			displayName = screenName;
		}
		setCurrentScreen(activity, displayName);
	}

	/**
	 * An empty or null name is ignored, so no screen change is recorded.
	 */
	public void setCurrentScreen(Activity activity, String displayName) {
		if (TextUtils.isEmpty(displayName)) {
			return;
		}
		// The same string is passed as both the screen name and the screen class.
		analytics.setCurrentScreen(activity, displayName, displayName);
	}

	/**
	 * This sets a user property named eventId with the given value, rather than logging an event;
	 * an empty or null id is skipped.
	 */
	public void logEvent(String eventId, String params) {
		if (TextUtils.isEmpty(eventId)) {
			return;
		}
		analytics.setUserProperty(eventId, params);
	}

	/**
	 * The trigger and success methods use the same "from" key, so the two events can be matched by
	 * their source.
	 */
	public void logAccountLoginTrigger(String from) {
		Bundle params = new Bundle();
		params.putString("from", from);
		analytics.logEvent("EV_Account_Login_Trigger", params);
	}

	public void logAccountLoginSuccess(String from) {
		Bundle params = new Bundle();
		params.putString("from", from);
		analytics.logEvent("EV_Account_Login_Success", params);
	}


	public void logRatingPopUp(String screenName) {
		Bundle params = new Bundle();
		params.putString("from", screenName);
		analytics.logEvent("EV_Rating_PopUp", params);
	}

	public void logPurchaseTrigger(String screenName) {
		Bundle params = new Bundle();
		params.putString("from", screenName);
		analytics.logEvent("EV_Purchase_Trigger", params);
	}

	/**
	 * remainTime is sent as a string under "days_before_expire", so callers must format it before
	 * passing it in.
	 */
	public void logPurchaseSuccess(String screenName, String licenseStatus, String remainTime) {
		Bundle params = new Bundle();
		params.putString("from", screenName);
		params.putString("license_status", licenseStatus);
		params.putString("days_before_expire", remainTime);
		analytics.logEvent("EV_Purchase_Success", params);
	}

	/**
	 * "type" is always present, while "sku" is added only when it is non-empty.
	 */
	public void logSubscriptionCancelled(String licenseStatus, String sku) {
		Bundle params = new Bundle();
		params.putString("type", licenseStatus);
		if (!TextUtils.isEmpty(sku)) {
			params.putString("sku", sku);
		}
		analytics.logEvent("EV_Subscription_Cancelled", params);
	}

	/**
	 * A parsed count of zero or less sends nothing, even if effective is non-zero.
	 */
	public void logVpnClientHello(int parsed, int effective) {
		if (parsed <= 0) {
			return;
		}
		Bundle params = new Bundle();
		params.putInt("vpn_clienthello_parsed", parsed);
		params.putInt("vpn_clienthello_hostname", effective);
		analytics.logEvent("EV_SS_VPN_ClientHello", params);
	}

	/**
	 * When checked is zero or less, no event is sent, even if the blocked counts are positive.
	 */
	public void logVpnStats(int checked, int ssBlocked, int pcBlocked) {
		if (checked <= 0) {
			return;
		}
		Bundle params = new Bundle();
		params.putInt("url_checked", checked);
		params.putInt("url_ss_blocked", ssBlocked);
		params.putInt("url_pc_blocked", pcBlocked);
		analytics.logEvent("EV_SS_VPN_Stats", params);
	}

	public void logBrowserStats(int checked, int untested, int ssBlocked, int pcBlocked) {
		if (checked <= 0) {
			return;
		}
		Bundle params = new Bundle();
		params.putInt("url_checked", checked);
		params.putInt("url_untested", untested);
		params.putInt("url_ss_blocked", ssBlocked);
		params.putInt("url_pc_blocked", pcBlocked);
		analytics.logEvent("EV_SS_Browser_Stats", params);
	}

	/**
	 * Builds one pair of keys per app in checked. For example, checked {line=5} and blocked
	 * {line=1, sms=2} give url_checked_line=5 and url_blocked_line=1; "sms" is dropped because
	 * only apps in checked are visited. Null counts are skipped, and a null blocked map adds no
	 * blocked keys.
	 */
	public void logImStats(Map<String, Integer> checked, Map<String, Integer> blocked) {
		if (checked == null || checked.size() == 0) {
			return;
		}
		Bundle params = new Bundle();
		for (String app : checked.keySet()) {
			if (checked.get(app) != null) {
				params.putInt("url_checked_" + app, checked.get(app));
			}
			if (blocked != null && blocked.get(app) != null) {
				params.putInt("url_blocked_" + app, blocked.get(app));
			}
		}
		analytics.logEvent("EV_SS_IM_Stats", params);
	}

	/**
	 * An empty or null URL sends nothing.
	 */
	public void logUntestedUrl(String url, boolean scamMatched, String patternVer, int patternId, String patternName, double matchRate) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		Bundle params = new Bundle();
		params.putString("url", url);
		params.putBoolean("url_scam_matched", scamMatched);
		// The pattern version, id, name and match rate are sent only for a scam match; otherwise
		// the event carries just the URL and the false flag.
		if (scamMatched) {
			params.putString("url_scam_pattern_ver", patternVer);
			params.putInt("url_scam_pattern_id", patternId);
			params.putString("url_scam_pattern_name", patternName);
			params.putDouble("url_scam_matched_rate", matchRate);
		}
		analytics.logEvent("EV_SS_UntestedUrl", params);
	}

	/**
	 * spoofingIp is stored under the "wifichecker_dns_to_domain" key, and serverIp under
	 * "wifichecker_dns_ip".
	 */
	public void logWifiDnsSpoofing(String url, String serverIp, String spoofingIp) {
		Bundle params = new Bundle();
		params.putString("wifichecker_dns_domain", url);
		params.putString("wifichecker_dns_ip", serverIp);
		params.putString("wifichecker_dns_to_domain", spoofingIp);
		analytics.logEvent("EV_WifiChecker_Dns_Spoofing", params);
	}

	/**
	 * Several arguments go under keys with different names: spoofingApName becomes wifi_mitm_type,
	 * spoofingMac becomes wifi_issuer, isConncted becomes wifi_captive_portal and deviation
	 * becomes wifi_location.
	 */
	public void logWifiCheckerResult(String essid, String bssid, String mac,
																	 String gateway, int level, int count,
																	 boolean result, boolean isConncted, String encryption,
																	 String deviation, String spoofingApName, String spoofingMac) {
		Bundle params = new Bundle();
		params.putString("wifi_ssid", essid);
		params.putString("wifi_bssid", bssid);
		params.putString("wifi_mac_addr", mac);
		params.putString("wifi_gate_way", gateway);
		params.putInt("wifi_signal", level);
		params.putInt("wifi_connect_num", count);
		params.putBoolean("wifi_safe", result);
		params.putString("wifi_mitm_type", spoofingApName);
		params.putString("wifi_issuer", spoofingMac);
		params.putBoolean("wifi_captive_portal", isConncted);
		params.putString("wifi_encrypt_type", encryption);
		params.putString("wifi_location", deviation);
		analytics.logEvent("EV_WifiChecker_Result", params);
	}

	public void logAppAdd(boolean isVpn, String appName, String appPkg, boolean isAuto) {
		Bundle params = new Bundle();
		params.putString("app_name", appName);
		params.putString("app_pkg", appPkg);
		params.putString("type", isAuto ? "auto" : "manual");
		// isVpn picks between two event names that take the same parameters, so VPN and non-VPN
		// additions are counted apart.
		analytics.logEvent(isVpn ? "EV_SS_VPN_App_Add" : "EV_SS_App_Add", params);
	}

	/**
	 * A null bundle sends the event with no custom parameters.
	 */
	public void onOptimizeClick() {
		analytics.logEvent("EV_SystemTuner_Optimize_Click", null);
	}

	public void onAppFreezeClick() {
		analytics.logEvent("EV_SystemTuner_AppFreeze_Click", null);
	}

	public void onShortCutOptClick() {
		analytics.logEvent("EV_SystemTuner_ShortCutOpt_Click", null);
	}

	/**
	 * Nothing is sent when result is null. A null package or version code becomes an empty string,
	 * so those keys are always present, while scanType is passed through as is.
	 */
	public void logSecurityScanResult(String scanType, String result,
	                                  String appPkg, String appVersionCode) {
		if (result == null || result == null) {
			return;
		}

		if (appPkg == null) {
			appPkg = "";
		}
		if (appVersionCode == null) {
			appVersionCode = "";
		}

		Bundle params = new Bundle();
		params.putString("scan_type", scanType);
		params.putString("scan_result", result);
		params.putString("app_pkg", appPkg);
		params.putString("app_versioncode", appVersionCode);
		analytics.logEvent("EV_SecurityScan_Result", params);
	}

	public void logSecurityScanTrust(String appName, String appPkg) {
		Bundle params = new Bundle();
		params.putString("app_name", appName);
		params.putString("app_pkg", appPkg);
		analytics.logEvent("EV_SecurityScan_Trust", params);
	}

	/**
	 * Device details are read from android.os.Build at call time; only the Play version comes from
	 * the caller.
	 */
	public void logPreinstallNotWork(String version) {
		Bundle params = new Bundle();
		params.putString("MANUFACTURER", Build.MANUFACTURER);
		params.putString("Device_Model", Build.MODEL);
		params.putString("OS_Version", Build.VERSION.RELEASE);
		params.putString("Google_Play_Version", version);
		analytics.logEvent("preinstall_not_work", params);
	}

	public void onLdpLockScreenUnlock() {
		analytics.logEvent("EV_LDP_LockScreen_Unlock", null);
	}

	public void onLdpForgetPassword() {
		analytics.logEvent("EV_LDP_LockScreen_ForgetPassword", null);
	}

	public void onLdpSendSecKey() {
		analytics.logEvent("EV_LDP_LockScreen_SendSecKey", null);
	}

	public void logPayGuardDeviceCheck(String result) {
		Bundle params = new Bundle();
		params.putString("scan_result", result);
		analytics.logEvent("EV_PayGuard_Device_Check", params);
	}

	/**
	 * Uses the same payguard_app_name and payguard_app_pkg keys as logPayGuardOverlayTrust.
	 */
	public void logPayGuardLauncherAdd(String appName, String appPkg, String appVersionCode) {
		Bundle params = new Bundle();
		params.putString("payguard_app_name", appName);
		params.putString("payguard_app_pkg", appPkg);
		analytics.logEvent("EV_PayGuard_Launcher_Add", params);
	}

	/**
	 * This method sends the version code as well, under overlay_ keys, unlike the launcher-add and
	 * overlay-trust events.
	 */
	public void logPayGuardOverlayDetect(String appName, String appPkg, String appVersionCode) {
		Bundle params = new Bundle();
		params.putString("overlay_app_name", appName);
		params.putString("overlay_app_pkg", appPkg);
		params.putString("overlay_app_versioncode", appVersionCode);
		analytics.logEvent("EV_PayGuard_Overlay_Detect", params);
	}

	public void logPayGuardOverlayTrust(String appName, String appPkg) {
		Bundle params = new Bundle();
		params.putString("payguard_app_name", appName);
		params.putString("payguard_app_pkg", appPkg);
		analytics.logEvent("EV_PayGuard_Overlay_Trust", params);
	}

	/**
	 * The receive and click methods share the "action" key, so the two counts can be compared per
	 * type.
	 */
	public void logPmacReceive(String type) {
		Bundle params = new Bundle();
		params.putString("action", type);
		analytics.logEvent("NT_PMAC_Receive", params);
	}

	public void logPmacClick(String type) {
		Bundle params = new Bundle();
		params.putString("action", type);
		analytics.logEvent("NT_PMAC_Click", params);
	}

	/**
	 * The receive and click methods share the "prompt_feature" key for the same reason.
	 */
	public void logExpiredPromotionReceive(String type) {
		Bundle params = new Bundle();
		params.putString("prompt_feature", type);
		analytics.logEvent("NT_ExpiredPromotion_Receive", params);
	}

	public void logExpiredPromotionClick(String type) {
		Bundle params = new Bundle();
		params.putString("prompt_feature", type);
		analytics.logEvent("NT_ExpiredPromotion_Click", params);
	}

	/**
	 * The receive and click methods share the "type" key.
	 */
	public void logFeatureReceive(String key) {
		Bundle params = new Bundle();
		params.putString("type", key);
		analytics.logEvent("NT_Feature_Receive", params);
	}

	public void logFeatureClick(String key) {
		Bundle params = new Bundle();
		params.putString("type", key);
		analytics.logEvent("NT_Feature_Click", params);
	}

	public void onEulaAcceptClick() {
		analytics.logEvent("EV_EULA_ACCEPT_CLICK", null);
	}

	public void onGdprAcceptClick() {
		analytics.logEvent("EV_GDPR_ACCEPT_CLICK", null);
	}

	public void logPredictionTest() {
		analytics.logEvent("prediction_test", null);
	}

	public void onOptOutTrialOpen() {
		analytics.logEvent("EV_OptOutTrial_Open", null);
	}

	public void logOptOutTrialClick(String sku) {
		Bundle params = new Bundle();
		params.putString("opt_out_trial_sku", sku);
		analytics.logEvent("EV_Opt_Out_Trial_Click", params);
	}

	/**
	 * The float price is widened to a double for the VALUE parameter, so 1.99f is sent as
	 * 1.9900000095367432.
	 */
	public void logEcommercePurchase(String sku, float unitPrice, String currency) {
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.ITEM_ID, sku);
		params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
		params.putDouble(FirebaseAnalytics.Param.VALUE, unitPrice);
		params.putString(FirebaseAnalytics.Param.TRAVEL_CLASS, sku);
		analytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, params);
	}

	/** Logs event "EV_" + category with the screen (action), the item (label) and a count. */
	public static void trackEvent(Context ctx, String category, String action, String label, long value) {
		Bundle params = new Bundle();
		params.putString("screen", action);
		params.putString("item", label);
		params.putLong("value", value);
		getInstance(ctx).analytics.logEvent("EV_" + category, params);
	}

	/**
	 * Unlike reportCampaign, this stores the campaign as a user property that stays attached to
	 * later events rather than sending one event.
	 */
	public void setCampaign(String campaignId) {
		analytics.setUserProperty("campaign", campaignId);
	}

	public void reportCampaign(String campaignId) {
		Bundle params = new Bundle();
		params.putString("campaign", campaignId);
		analytics.logEvent("EV_Campaign", params);
	}

	/**
	 * The counts are sent as given, with no check for zero or negative values.
	 */
	public void reportClicks(int clicks, int pageViews) {
		Bundle params = new Bundle();
		params.putInt("clicks", clicks);
		params.putInt("page_views", pageViews);
		analytics.logEvent("EV_Clicks", params);
	}

	/**
	 * Success and failure each get a separate flagged count, giving four keys per event.
	 */
	public void reportResults(int success, int successFlagged, int failure, int failureFlagged) {
		Bundle params = new Bundle();
		params.putInt("success", success);
		params.putInt("success_flagged", successFlagged);
		params.putInt("failure", failure);
		params.putInt("failure_flagged", failureFlagged);
		analytics.logEvent("EV_Results", params);
	}

	/**
	 * Unlike reportResults, there is one flagged count shared by success and failure.
	 */
	public void reportPremiumResults(int success, int failure, int flagged) {
		Bundle params = new Bundle();
		params.putInt("success", success);
		params.putInt("failure", failure);
		params.putInt("flagged", flagged);
		analytics.logEvent("EV_Premium_Results", params);
	}

	/** One parameter per feature and per category, e.g. feature_scan=3, category_tab=1. */
	public void reportFeatureMaps(Map<String, Integer> features, Map<String, Integer> categories) {
		Bundle params = new Bundle();
		for (Map.Entry<String, Integer> e : features.entrySet()) {
			params.putInt("feature_" + e.getKey(), e.getValue());
		}
		for (Map.Entry<String, Integer> e : categories.entrySet()) {
			params.putInt("category_" + e.getKey(), e.getValue());
		}
		analytics.logEvent("EV_Feature_Counts", params);
	}
}
