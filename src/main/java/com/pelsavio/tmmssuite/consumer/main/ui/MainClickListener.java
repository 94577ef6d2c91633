/*
 * Handles taps on dashboard entries by mapping a numeric action id, fixed at construction, to the
 * screen it opens. Most actions build an Intent and reach the single startActivity call at the
 * end. App manager and optimizer launch through their own helpers and return, and device scan may
 * show a dialog or alert instead. The context, and the main entry when the context is a
 * TmmsSuiteComMainEntry, are held through weak references. A tap after the context is gone
 * therefore only logs an error. Steps that need the main entry (its dialog, its result-based
 * launch and its app manager tab) are skipped when there is none.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.appmanager.ui.AppManagerActivity;
import com.pelsavio.billingsecurity.ui.PayGuardActivity;
import com.pelsavio.optimizer.ui.OptimizerMainEntry;
import com.pelsavio.socialprivacyscanner.PrivacyScannerMainEntry;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.scan.NetworkAlert4Cloud;
import com.pelsavio.tmmssuite.antimalware.scan.ScanAgent;
import com.pelsavio.tmmssuite.antimalware.scan.ScanUtils;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternAgent;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.LostDeviceProtectionActivity;
import com.pelsavio.tmmssuite.consumer.license.ui.InputAKActivity;
import com.pelsavio.tmmssuite.consumer.parentalControls.ParentalControlsActivity;
import com.pelsavio.tmmssuite.consumer.scanner.healthcheck.DeviceScanActivity;
import com.pelsavio.tmmssuite.consumer.scanner.threat.FirstScanAlert;
import com.pelsavio.tmmssuite.consumer.scanner.threat.ThreatScannerMain;
import com.pelsavio.tmmssuite.consumer.wtp.contentshield.ContentShieldActivity;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.ui.WtpWifiCheckerActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.feature.FeatureGate.FeatureType;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.LicenseStatus;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;

import java.lang.ref.WeakReference;

public class MainClickListener implements View.OnClickListener {

    /**
     * Values not handled by the switch in onClick leave newIntent null, so the tap opens nothing.
     */
    private int actionId = 0;
    private WeakReference<Context> contextRef = null;
    private WeakReference<TmmsSuiteComMainEntry> entryRef = null;

    /**
     * entryRef stays null unless the context passed in is the main entry itself.
     */
    public MainClickListener(Context context, int actionId) {
        this.actionId = actionId;
        this.contextRef = new WeakReference<Context>(context);
        if (context instanceof TmmsSuiteComMainEntry) {
            this.entryRef = new WeakReference<TmmsSuiteComMainEntry>((TmmsSuiteComMainEntry) context);
        }
    }

    /**
     * Returns null when the reference was never set or its target has been collected; getEntry
     * behaves the same way.
     */
    private Context getContext() {
        if (contextRef != null) {
            return contextRef.get();
        }

        return null;
    }

    private TmmsSuiteComMainEntry getEntry() {
        if (entryRef != null) {
            return entryRef.get();
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        Logger.debug("MainClickListener", "onClick " + actionId);

        // Checked before the switch so that no branch builds an Intent or looks up a service
        // without a context.
        if (getContext() == null) {
            Logger.error("MainClickListener", "onClick " + actionId + ", context is null");
            return;
        }
        Intent newIntent = null;
        switch (actionId) {
            // threat scanner
            case 1: {
                newIntent = new Intent();
                // The threat scanner opens directly when a scan is running or the first-scan alert
                // pref is set; otherwise the first-scan alert screen comes first.
                if (ScanAgent.isScanning() || AppPrefs.getFirstScanAlert()) {
                    newIntent.setClass(getContext(), ThreatScannerMain.class);

                } else {
                    newIntent.setClass(getContext(), FirstScanAlert.class);
                }

                break;
            }

            // wifi checker
            case 3: {
                newIntent = new Intent(getContext(), WtpWifiCheckerActivity.class);
                break;
            }

            // app manager
            case 17: {
                // Tab 0 is used when there is no main entry. Otherwise the tab comes from
                // getAppManagerTab().
                int activeTab = 0;
                if (getEntry() != null) {
                    activeTab = getEntry().getAppManagerTab();
                }
                AppManagerActivity.startOnTab(getContext(), activeTab);
                return;
            }

            // lost device protection
            case 5: {
                newIntent = new Intent(getContext(), LostDeviceProtectionActivity.class);
                // Parental controls below passes the same need_self_protection extra to its
                // screen.
                newIntent.putExtra("need_self_protection", true);
                break;
            }

            // content shield
            case 22:
                newIntent = new Intent(getContext(), ContentShieldActivity.class);
                break;

            // parental controls
            case 23:
                newIntent = new Intent(getContext(), ParentalControlsActivity.class);
                newIntent.putExtra("need_self_protection", true);
                break;

            // optimizer
            case 14: {
                // Returns so the shared startActivity at the end is skipped; the helper receives
                // the context and 0.
                OptimizerMainEntry.launch(getContext(), 0);
                return;
            }

            // social privacy scanner
            case 7: {
                newIntent = new Intent(getContext(), PrivacyScannerMainEntry.class);
                break;
            }

            // pay guard
            case 24: {
                newIntent = new Intent(getContext(), PayGuardActivity.class);
                break;
            }
            // device scan
            case 8: {
                // Checked against the application context rather than the activity.
                boolean hasFeature = FeatureGate.isFeatureEnabled(getContext().getApplicationContext(), FeatureType.THREAT_SCAN);
                // Without the threat-scan feature, dialog 1008 is shown when there is a main entry,
                // and no screen opens.
                if (!hasFeature) {
                    if (getEntry() != null) {
                        getEntry().showDialog(1008);
                    }
                    return;
                }

                // A running pattern update blocks a manual device scan; the conflict dialog opens
                // with type 2 instead of the scan screen.
                if (UpdatePatternAgent.getInstance().isUpdating()) {
                    Logger.debug("MainClickListener", "Yes,ManualScanConflictWithAU.");
                    ScanUtils.startConflictDialog(getContext(), 2);
                    return;
                }
                ConnectivityManager connectivityManager = (ConnectivityManager) (getContext().getApplicationContext()).getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                // With no active network, or one that is neither connected nor connecting,
                // NetworkAlert4Cloud opens for a result with alert_type 2. It opens only through
                // the main entry; from any other context the tap does nothing.
                if (activeNetInfo == null || !activeNetInfo.isConnectedOrConnecting()) {
                    Intent intent = new Intent(getContext().getApplicationContext(), NetworkAlert4Cloud.class);
                    intent.putExtra("alert_type", 2);
                    if (getEntry() != null) {
                        getEntry().startActivityForResult(intent, 0);
                    }
                    return;
                } else {
                    newIntent = new Intent(getContext(), DeviceScanActivity.class);
                    break;
                }
            }
            // license action
            case 11:
                // The clicked card's title text decides the purchase source. It is compared with
                // the same string resources the adapter uses for titles, so matching follows the
                // current locale; other titles record no source.
                TextView nameView = (TextView) view.findViewById(R.id.tv_feature_name);
                if (nameView != null) {
                    String source = null;
                    String name = nameView.getText().toString();
                    if (name.equals(getContext().getResources().getString(R.string.premium_security_scanner))) {
                        source = "fromVirusScanner";
                    } else if (name.equals(getContext().getResources().getString(R.string.wifi_checker))) {
                        source = "fromSafeSurfing";
                    } else if (name.equals(getContext().getResources().getString(R.string.antitheft_title))) {
                        source = "fromLDP";
                    } else if (name.equals(getContext().getResources().getString(R.string.feature_fpsa))) {
                        source = "fromFacebookScanner";
                    } else if (name.equals(getContext().getResources().getString(R.string.optimizer_title))) {
                        source = "fromSystemTuner";
                    } else {
                        Logger.debug("MainClickListener", " nothing");
                    }
                    if (source != null) {
                        LicenseStatus.recordPurchase(getContext(), source);
                    }
                    //jump to feature page
                    if (RemoteConfigManager.isInFreeTrial(getContext())) {
                        newIntent = new Intent(getContext(), PremiumFeaturesPurchaseActivity.class);
                    } else {
                        newIntent = new Intent(getContext(), PremiumFeaturesActivity.class);
                        newIntent.putExtra("intent_extra_from", name);
                    }
                } else {
                    //to purchase, activation key input or extend protection
                    Logger.debug("MainClickListener", "LICENSE_ACTION triggered by Action required");
                    // These checks run in order, so free trial takes precedence even when the
                    // provider is CESSP2.
                    if (RemoteConfigManager.isInFreeTrial(getContext())) {
                        newIntent = new Intent(getContext(), PremiumFeaturesPurchaseActivity.class);
                    } else if (ProviderConfig.isCESSP2()) {
                        newIntent = new Intent(getContext(), InputAKActivity.class);
                    } else {
                        newIntent = new Intent(getContext(), ExtendProtection.class);
                    }
                }
        }
        // Null when the action id is not handled; every branch that launches through a helper or
        // shows a dialog has already returned.
        if (newIntent != null) {
            getContext().startActivity(newIntent);
        }
    }
}
