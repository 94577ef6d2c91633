/*
 * A short-lived activity that reads the integer "Trigger" extra from the intent that started it,
 * typically from the launcher or a notification, and turns it into an intent for another screen.
 * Each switch case picks the target class, flags and extras. Some cases also reset the threat
 * notification or set a tag that is logged as a feature click to FirebaseEventTracker. Trigger 20
 * is handled by buildActionIntent, which decrypts URLs carried by a pmac message. Unless the
 * chosen case clears needsAccountCheck, checkAccountSetup decides whether the destination may
 * launch. The activity finishes on every path.
 */
package com.pelsavio.tmmssuite.tracker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelsavio.billingsecurity.ui.PayGuardResultActivity;
import com.pelsavio.optimizer.ui.OptimizerMainEntry;
import com.pelsavio.tmmssuite.antimalware.scan.ScanAgent;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.Login4AntiThief;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.LostDeviceProtectionActivity;
import com.pelsavio.tmmssuite.consumer.license.ui.InputAKActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.ExtendProtection;
import com.pelsavio.tmmssuite.consumer.main.ui.PremiumFeaturesPurchaseActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry;
import com.pelsavio.tmmssuite.consumer.scanner.healthcheck.DeviceScanActivity;
import com.pelsavio.tmmssuite.consumer.scanner.scandevice.ScanningResultActivity;
import com.pelsavio.tmmssuite.consumer.scanner.threat.ThreatScannerMain;
import com.pelsavio.tmmssuite.consumer.scanner.threat.UpdateLog;
import com.pelsavio.tmmssuite.consumer.wtp.contentshield.ContentShieldActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.encrypt.CipherUtil;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.service.pmac.PmacMessage;
import com.pelsavio.tmmssuite.service.pmac.PmacSurvey;
import com.pelsavio.tmmssuite.sso.SsoMigrationHelper;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.PromotionConfig;
import com.pelsavio.tmmssuite.util.ThreatNotification;

import javax.crypto.BadPaddingException;

public class TrackedLauncher extends Activity {
    private static final String TAG = LogTagUtil.getTag(TrackedLauncher.class);

    /**
     * Returns null when the action extra is empty, or when the chosen case produces no intent:
     * empty or undecryptable URL, threat scan disabled, or an action with no case. The pmac click
     * is still logged for every non-empty action.
     */
    private Intent buildActionIntent(Intent srcIntent) {
        // get action, if empty, return null
        String action = srcIntent.getStringExtra("NOTIFICATION_ACTION");
        if (TextUtils.isEmpty(action)) {
            return null;
        }

        // if feedback url exists, send feedback, ignore exception
        String feedbackUrlClick = srcIntent.getStringExtra("FEEDBACK_URL_CLICK");
        if (!TextUtils.isEmpty(feedbackUrlClick)) {
            try {
                String decriptedFdUrl = CipherUtil.decrypt(PmacMessage.PACKAGE_NAME,
                        feedbackUrlClick, true);
                if (!TextUtils.isEmpty(decriptedFdUrl)) {
                    NetworkJobManager.getInstance(getApplicationContext())
                            .startPmacFeedback(decriptedFdUrl);
                }
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
        }

        // launch pmac action
        PmacMessage.Action pmacAction = PmacMessage.getAction(action);
        Intent activityIntent = null;
        switch (pmacAction) {
            // Free-trial users go to the premium purchase screen; everyone else goes to
            // ExtendProtection.
            case INAPPBUY:
                if (RemoteConfigManager.isInFreeTrial(this)) {
                    activityIntent = new Intent(this, PremiumFeaturesPurchaseActivity.class);
                } else {
                    activityIntent = new Intent(this, ExtendProtection.class);
                }
                break;
            // These three actions share one path. A decrypted survey URL opens the main entry with
            // from_page 116; any other URL opens as a browsable VIEW intent in a new task. Any
            // exception leaves activityIntent null.
            case GOTOURL:
            case SURVEY:
            case RENEW:
                String url = srcIntent.getStringExtra("URL");
                if (TextUtils.isEmpty(url)) {
                    break;
                }

                try {
                    String decriptedUrl = CipherUtil.decrypt(PmacMessage.PACKAGE_NAME, url, true);
                    if (TextUtils.isEmpty(decriptedUrl)) {
                        break;
                    }

                    if (PmacSurvey.isSurvey(decriptedUrl)) {
                        activityIntent = new Intent(this, TmmsSuiteComMainEntry.class);
                        activityIntent.putExtra("from_page", 116);
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        activityIntent = new Intent(Intent.ACTION_VIEW)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setData(Uri.parse(decriptedUrl))
                                .addCategory(Intent.CATEGORY_BROWSABLE);
                    }
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Opens the threat scanner, excluded from recents and told to update on start, but
            // only when the THREAT_SCAN feature is enabled.
            case APPUPD:
                if (!FeatureGate.isEnabled(this, FeatureGate.FeatureType.THREAT_SCAN)) {
                    Logger.info(TAG, "not show since threat scan is disabled");
                    break;
                }

                activityIntent = new Intent(this, ThreatScannerMain.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        .putExtra("updateOnStart", true);
                break;
            default:
                break;
        }
        String actionFirebase = PmacMessage.getActionString(pmacAction);
        FirebaseEventTracker.getInstance(this).logPmacClick(actionFirebase);
        return activityIntent;
    }

    /**
     * Returns whether account setup is completed. When it is not, this method itself starts
     * TmmsSuiteComMainEntry with CLEAR_TOP, and onCreate then drops its own destination.
     */
    private boolean checkAccountSetup() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(this);
        boolean isSetupAccountCompleted = preferenceHelper.isSetupAccountCompleted();
        Logger.info(TAG, "Check need show Setup account:" + isSetupAccountCompleted);
        if (!isSetupAccountCompleted) {
            Intent intent = new Intent(this, TmmsSuiteComMainEntry.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        return isSetupAccountCompleted;
    }

    /**
     * Starts true for every trigger. Triggers 1, 13 and 21 clear it so they reach the main entry
     * even before setup is completed.
     */
    private boolean needsAccountCheck = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "TrackedLauncher begin dispatch");

        Intent srcIntent = getIntent();
        Bundle extras = srcIntent.getExtras();
        // Without extras there is no trigger to read, so the activity just finishes.
        if (extras == null) {
            finish();
            return;
        }

        // A missing key reads as 0, which no case handles. dstIntent then stays null, and only the
        // account check can start anything.
        int trigger = extras.getInt("Trigger");
        String firebaseFeatureTag = null;
        Intent dstIntent = null;

        // The launcher path copies every source extra onto the main entry intent.
        if (trigger == 1) {
            Logger.info(TAG, "Trigger from launcher");

            needsAccountCheck = false;
            dstIntent = new Intent();
            dstIntent.putExtras(srcIntent);
            /* to forward dstIntent to TMMS Main page */
            dstIntent.setClass(this, TmmsSuiteComMainEntry.class);
        } else {
            switch (trigger) {
                // A showtype of 1 opens the device scan. Otherwise a license screen is chosen:
                // activation code input if required, else purchase in free trial, else
                // ExtendProtection, and the purchase source is recorded.
                case 5: {
                    Logger.info(TAG, "Trigger from expired alert");

                    dstIntent = new Intent();
                    int type = extras.getInt("showtype");
                    Logger.info(TAG, "type is " + type
                            + ", then set the type to ServiceNotification4PatternScanLicense");

                    if (type == 1) {
                        dstIntent.setClass(this, DeviceScanActivity.class);
                    } else {
                        if (ProviderConfig.requiresActivationCode()) {
                            dstIntent.setClass(this, InputAKActivity.class);
                        } else if (RemoteConfigManager.isInFreeTrial(this)) {
                            dstIntent.setClass(this, PremiumFeaturesPurchaseActivity.class);
                        } else {
                            dstIntent.setClass(this, ExtendProtection.class);
                        }
                        LicenseStatus.recordPurchase(this, "fromExpiredNtn");
                    }
                    // setFlags replaces any flags set earlier. The threat notification is then
                    // cleared and set again for the same type.
                    dstIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ThreatNotification.clearNotification(getApplicationContext());
                    ThreatNotification.trySetNotification(getApplicationContext(), type);

                    firebaseFeatureTag = "ExpiredAlert";
                    break;
                }

                // Opens the update log as a MAIN/LAUNCHER intent and resets the threat
                // notification with type 0.
                case 6:
                    Logger.info(TAG, "Trigger from update");

                    dstIntent = new Intent();
                    dstIntent.setClass(this, UpdateLog.class);
                    dstIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    dstIntent.setAction(Intent.ACTION_MAIN);

                    ThreatNotification.clearNotification(getApplicationContext());
                    ThreatNotification.trySetNotification(getApplicationContext(), 0);
                    break;

                case 20:
                    // May be null; nothing is started then, but the account check still runs.
                    dstIntent = buildActionIntent(srcIntent);
                    break;

                case 7: {
                    Logger.info(TAG, "Trigger from ongoing notification");

                    dstIntent = new Intent();
                    int type = extras.getInt("showtype");
                    if (type == 1) {
                        // the display type is only passed on while no scan is running
                        if (ScanAgent.getInstance() != null && ScanAgent.getInstance().isRunning()) {
                            dstIntent.setClass(this, DeviceScanActivity.class);
                        } else {
                            dstIntent.setClass(this, DeviceScanActivity.class);
                            dstIntent.putExtra("display_type",
                                    extras.getInt("display_type"));
                        }
                    } else {
                        // Any showtype other than 1 goes to the main entry.
                        dstIntent.setClass(this, TmmsSuiteComMainEntry.class);
                    }
                    dstIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    break;
                }
                case 8:
                    Logger.info(TAG, "Trigger from manual scan notification");

                    dstIntent = new Intent();
                    // A running scan reopens the scan screen; otherwise its result is shown.
                    // CLEAR_TOP with SINGLE_TOP reuses an existing instance of either screen
                    // instead of stacking a new one.
                    if (ScanAgent.getInstance() != null && ScanAgent.getInstance().isRunning()) {
                        dstIntent.setClass(this, DeviceScanActivity.class);
                        dstIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    } else {
                        dstIntent.setClass(this, ScanningResultActivity.class);
                        dstIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        boolean resultType = srcIntent.getBooleanExtra("result_type", false);
                        // The notification is reset to type 0 only when the result_type extra is
                        // true.
                        if (resultType) {
                            ThreatNotification.clearNotification(getApplicationContext());
                            ThreatNotification.trySetNotification(getApplicationContext(), 0);
                        }
                    }

                    break;

                case 9:
                    Logger.info(TAG, "Trigger from LDP notification");

                    dstIntent = new Intent();
                    NetworkJobManager networkJobManager =
                            NetworkJobManager.getInstance(TrackedLauncher.this);

                    // Users who are not logged in are sent to login first, marked with
                    // fromWhichNtn 1.
                    if (!networkJobManager.isLogin()) {
                        dstIntent.setClass(this, Login4AntiThief.class);
                        dstIntent.putExtra("fromWhichNtn", 1);
                    } else {
                        dstIntent.setClass(this, LostDeviceProtectionActivity.class);
                    }
                    break;
                case 10:
                    // Triggers 10, 11 and 14 all open the optimizer under the same feature tag,
                    // passing OptimizerTriggerFrom 1, 2 and 4.
                    Logger.info(TAG, "Trigger from Low Battery notification");

                    dstIntent = new Intent();
                    dstIntent.setClass(this, OptimizerMainEntry.class);
                    dstIntent.putExtra("OptimizerTriggerFrom", 1);
                    firebaseFeatureTag = "LowMemoryBattery";
                    break;
                case 11:
                    Logger.info(TAG, "Trigger from Low Memory notification");

                    dstIntent = new Intent();
                    dstIntent.setClass(this, OptimizerMainEntry.class);
                    dstIntent.putExtra("OptimizerTriggerFrom", 2);
                    firebaseFeatureTag = "LowMemoryBattery";
                    break;
                case 14:
                    Logger.info(TAG, "Trigger from Low Battery & Memory notification");

                    dstIntent = new Intent();
                    dstIntent.setClass(this, OptimizerMainEntry.class);
                    dstIntent.putExtra("OptimizerTriggerFrom", 4);
                    firebaseFeatureTag = "LowMemoryBattery";
                    break;
                // Same screen choice, flags and notification reset as trigger 5, but with a
                // different purchase source and an extra promotion click event.
                case 15: {
                    Logger.info(TAG, "Trigger from promotion notification");

                    dstIntent = new Intent();
                    int type = extras.getInt("showtype");
                    Logger.info(TAG, "type is " + type
                            + ", then set the type to ServiceNotification4PatternScanLicense");

                    if (type == 1) {
                        dstIntent.setClass(this, DeviceScanActivity.class);
                    } else {
                        if (ProviderConfig.requiresActivationCode()) {
                            dstIntent.setClass(this, InputAKActivity.class);
                        } else if (RemoteConfigManager.isInFreeTrial(this)) {
                            dstIntent.setClass(this, PremiumFeaturesPurchaseActivity.class);
                        } else {
                            dstIntent.setClass(this, ExtendProtection.class);
                        }
                        LicenseStatus.recordPurchase(this, "FromPromotNtn");
                    }
                    dstIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ThreatNotification.clearNotification(getApplicationContext());
                    ThreatNotification.trySetNotification(getApplicationContext(), type);

                    // The index, 0 when absent, selects the event name from
                    // PromotionConfig.notificationEvents and has to lie within that array.
                    int promotionIndex = extras.getInt("PromotionNotiIndex", 0);
                    FirebaseEventTracker.getInstance(this)
                            .logExpiredPromotionClick(PromotionConfig.notificationEvents[promotionIndex]);
                    break;
                }
                // Triggers 12 and 24 both open the main entry but pass different extras and
                // feature tags.
                case 12:
                    Logger.info(TAG, "Trigger from Permission check notification");

                    dstIntent = new Intent();
                    dstIntent.setClass(this, TmmsSuiteComMainEntry.class);
                    dstIntent.putExtra("get_source", "notification");
                    firebaseFeatureTag = "PermissionRequire";
                    break;
                case 24:
                    Logger.info(TAG, "Trigger from Permission check notification");

                    dstIntent = new Intent();
                    dstIntent.setClass(this, TmmsSuiteComMainEntry.class);
                    dstIntent.putExtra("is_source", "from_feature_demo");
                    firebaseFeatureTag = "SafeSurfingDemo";
                    break;
                case 13:
                    Logger.info(TAG, "Trigger from IAP check notification");

                    dstIntent = new Intent();
                    // Skips the account check, so the main entry opens even when setup is not
                    // completed.
                    needsAccountCheck = false;
                    dstIntent.setClass(this, TmmsSuiteComMainEntry.class);
                    dstIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    break;
                case 21:
                    Logger.info(TAG, "Trigger from retention");

                    // Behaves like trigger 1: no account check and all source extras forwarded to
                    // the main entry.
                    needsAccountCheck = false;
                    dstIntent = new Intent();
                    dstIntent.putExtras(srcIntent);
                    /* to forward dstIntent to TMMS Main page */
                    dstIntent.setClass(this, TmmsSuiteComMainEntry.class);
                    break;
                case 22:
                    dstIntent = new Intent();
                    dstIntent.setClass(this, ContentShieldActivity.class);
                    dstIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    break;
                case 25:
                    dstIntent = new Intent();
                    dstIntent.setClass(this, PayGuardResultActivity.class);
                    dstIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    break;
                case 28:
                    // Asks the system to uninstall the package tied to whichever SSO token exists,
                    // checking the cessp token first. With neither token present, the main entry
                    // opens instead.
                    if (!TextUtils
                            .isEmpty(SsoMigrationHelper.getCesspToken(this))) {
                        Uri packageURI = Uri.parse("package:com.pelsavio.tmmspersonal.isp.full");
                        dstIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                    } else if (!TextUtils.isEmpty(
                            SsoMigrationHelper.getJpToken(this))) {
                        Uri packageURI = Uri.parse("package:com.pelsavio.tmmspersonal.jp");
                        dstIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                    } else {
                        dstIntent = new Intent();
                        dstIntent.setClass(this, TmmsSuiteComMainEntry.class);
                        dstIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    break;
                default:
                    break;
            }
        }

        // The feature click is logged before the account check, so it is recorded even when the
        // destination is then dropped.
        if (firebaseFeatureTag != null) {
            FirebaseEventTracker.getInstance(getApplicationContext()).logFeatureClick(firebaseFeatureTag);
        }

        boolean isIapOk = true;
        if (needsAccountCheck) {
            isIapOk = checkAccountSetup();
        }

        Logger.info(TAG, "Is iap completed:" + isIapOk);
        if (isIapOk) {
            if (dstIntent != null) {
                // The original trigger is copied onto the destination, so the target screen can
                // tell how it was reached.
                dstIntent.putExtra("Trigger", trigger);
                startActivity(dstIntent);
            }
        }

        TrackedLauncher.this.finish();
    }
}
