/*
 * Maps license state held by NetworkJobManager and PreferenceHelper onto feature on/off decisions
 * and forwards purchase data. resolveLicenseType prefers the business type reported by the server
 * and falls back to EULA acceptance. checkFeature then turns the resulting tier into a
 * FeatureState, and isExpired feeds that tier decision. A purchase goes to the server when the
 * user is logged in; otherwise it is stored in preferences and announced with a local broadcast.
 */
package com.pelsavio.tmmssuite.license;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.feature.FeatureGate.FeatureState;
import com.pelsavio.tmmssuite.feature.FeatureGate.FeatureType;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.service.ServiceConfig;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LicenseAdapter implements LicenseAdapterApi {

    /**
     * NONE means no server license and EULA not accepted; LOCAL_FULL, no server license but EULA
     * accepted; BASIC, expired outside the grace period; FULL, active or in grace.
     */
    enum LicenseType {NONE, LOCAL_FULL, BASIC, FULL}

    private static final String logTag = ServiceConfig.makeLogTag(LicenseAdapter.class);
    private Context context = null;

    public LicenseAdapter(Context context) {
        Logger.debug(logTag, "construct adapter");
        this.context = context.getApplicationContext();
    }

    private LicenseType resolveLicenseType() {

        // 1. net, 2. eula, 3. local.
        LicenseType result = LicenseType.NONE;

        NetworkJobManager nm = NetworkJobManager.getInstance(context);
        String netLicenseType = NetworkJobManager.getInstance(context).getLicenseStatus().bizType;
        // An empty business type is treated as no license reported by the server, so the decision
        // falls back to EULA acceptance.
        if (netLicenseType.equals("")) {
            if (PreferenceHelper.getInstance(context).getEulaAccepted() == true) {
                Logger.debug(logTag, "EULA accepted (status 2)");
                result = LicenseType.LOCAL_FULL;
            } else {
                Logger.debug(logTag, "EULA not yet accept (status 1), license type: NONE");
                result = LicenseType.NONE;
            }
        } else {
            // Once isExpired() is true, the inner !isExpired() is false, so this reduces to
            // "expired and not in grace period". For example, an expired license still in its
            // grace period resolves to FULL.
            if (isExpired() && (!isExpired() || !nm.isInGracePeriod())) {
                result = LicenseType.BASIC;
            } else {
                result = LicenseType.FULL;
            }
        }
        return result;
    }

    /**
     * check if the given feature is enabled under the current license.
     */
    @Override
    public FeatureState checkFeature(FeatureType feature, Context context) {
        // Starts from DISABLE, so a tier not matched below stays disabled. NONE disables
        // everything, FULL enables everything, and LOCAL_FULL enables every feature except
        // LOST_DEVICE_PROTECTION.
        FeatureState result = FeatureState.DISABLE;
        LicenseType license = resolveLicenseType();
        if (license == LicenseType.NONE) {
            result = FeatureState.DISABLE;
            return result;
        }
        if (license == LicenseType.FULL) {
            result = FeatureState.ENABLE;
            return result;
        }
        if (license == LicenseType.LOCAL_FULL) {
            if (feature == FeatureType.LOST_DEVICE_PROTECTION) {
                result = FeatureState.DISABLE;
            } else {
                result = FeatureState.ENABLE;
            }
            return result;
        }
        if (license == LicenseType.BASIC) {
            // In BASIC, these provider configurations disable every feature; otherwise only
            // THREAT_SCAN, OPTIMIZER and FPSA stay on.
            if (ProviderConfig.isFeatureEDisabled() || ProviderConfig.isCESSP2()) {
                result = FeatureState.DISABLE;
            } else {
                if (feature == FeatureType.THREAT_SCAN || feature == FeatureType.OPTIMIZER || feature == FeatureType.FPSA) {
                    result = FeatureState.ENABLE;
                } else {
                    result = FeatureState.DISABLE;
                }
            }
            return result;
        }
        return result;
    }


    /**
     * Expects six positional arguments: subkey, transaction id, Integer category, product id,
     * transaction type and receipt data. Fewer arguments, or other types, throw at the casts.
     */
    @Override
    public Object setLicenseFromArgs(Object... args) {
        String purchaseSubkey = (String) args[0];
        String transactionID = (String) args[1];
        int transactionCategory = (Integer) args[2];
        String productID = (String) args[3];
        String transactionType = (String) args[4];
        String receiptData = (String) args[5];

        String ret = saveOrSetLicense(purchaseSubkey, transactionID, transactionCategory, productID, transactionType, receiptData);
        return ret;
    }

    @Override
    public void requestLicense() {
        NetworkJobManager.getInstance(context).startGetLicense(true);
    }

    /**
     * When the user is not logged in, saves all six values in preferences and returns "";
     * otherwise returns whatever startSetLicense reports.
     */
    private String saveOrSetLicense(String purchaseSubkey, String transactionID, int transactionCategory, String productID, String transactionType, String receiptData) {

        String result = "";
        PreferenceHelper preference = PreferenceHelper.getInstance(context);

        //if tmms user didn't login, store the license information locally.
        if (!NetworkJobManager.getInstance(context).isLogin()) {
            Logger.debug("setLicense", "User haven't login,Need store license information local");
            preference.setPurchaseSubkey(purchaseSubkey);
            preference.setPurchaseTransactionID(transactionID);
            preference.settransactionCategory(transactionCategory);
            preference.setproductID(productID);
            preference.settransactionType(transactionType);
            preference.setreceiptData(receiptData);

            Logger.debug("setLicense", "Send broadcast");
            Intent intent = new Intent("com.pelsavio.tmmssuite.IAPUnCompleted");
            intent.addCategory(context.getPackageName());

            // The IAP-query flag is used up here: it is added to this one broadcast and then
            // cleared, so later broadcasts lack the extra.
            if (AppPrefs.getIapQueryResult()) {
                intent.putExtra("is_from_iap_query", true);
                AppPrefs.setIapQueryResult(false);
            }

            // Sent through LocalBroadcastManager, so only receivers registered in this process see
            // it.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            result = NetworkJobManager.getInstance(context).startSetLicense(true,
                    purchaseSubkey,
                    transactionID,
                    transactionCategory,
                    productID,
                    transactionType,
                    receiptData);
        }

        return result;
    }

    @Override
    public boolean isExpired() {
        NetworkJobManager njm = NetworkJobManager.getInstance(context);
        // A logged-in, auto-renewing account never counts as expired, whatever expire date is
        // stored.
        if (njm.isLogin() == true && njm.isAutoRenew()) {
            return false;
        } else {
            String expiredDate = NetworkJobManager.getInstance(context).getLicenseStatus().expireDate;
            return ViewUtil.isDateExpired(context, expiredDate);
        }
    }

    @Override
    public Object getLicenseStatusFromArgs(Object... args) {
        return (NetworkJobManager.getInstance(context)).getLicenseStatus();
    }

    /**
     * expireDate holds seconds since the epoch and is scaled to milliseconds in GMT; for example,
     * "86400" becomes 86,400,000 ms, one day after the epoch. A null or non-numeric value makes
     * Long.valueOf throw NumberFormatException, which yields the epoch itself.
     */
    public Date parseExpireDate(NetworkJobManager njm) {
        NetworkJobManager.LicenseInformation licenseStatus = njm.getLicenseStatus();
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
        try {
            c.setTimeInMillis(Long.valueOf(licenseStatus.expireDate) * 1000);
        } catch (NumberFormatException e) {
            c.setTimeInMillis(0);
        }
        Date expireDate = c.getTime();
        Logger.debug(logTag, "TmmsSuiteComMainEntry: licenseStatus.bizType = " + licenseStatus.bizType + " licenseStatus.expireDate = " + licenseStatus.expireDate);
        Logger.debug(logTag, "TmmsSuiteComMainEntry: expireDate = " + DateFormat.getDateInstance().format(expireDate));
        return expireDate;
    }

    @Override
    public Date getExpireDate(Object... args) {
        // args[0] must be a NetworkJobManager, or the cast throws.
        return parseExpireDate((NetworkJobManager) args[0]);
    }
}
