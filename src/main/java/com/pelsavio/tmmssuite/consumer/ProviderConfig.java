/*
 * Holds process-wide static settings: the application Context, the scan and update provider
 * authorities, and feature and edition switches. Most switches return constants. The CESSP checks
 * ask NetworkJobManager, so setAppContext must be called first; the application's onCreate does
 * that. The authority defaults here are replaced by the application constructor.
 */
package com.pelsavio.tmmssuite.consumer;

import android.content.Context;

import com.pelsavio.tmmssuite.service.NetworkJobManager;

public class ProviderConfig {

    /**
     * Null until setAppContext is called.
     */
    protected static Context appContext;
    protected static String scanAuthority = "com.pelsavio.tmmssuite.provider.scan";
    protected static String updateAuthority = "com.pelsavio.tmmssuite.provider.update";

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static void setScanAuthority(String auth) {
        // assert only checks when assertions are enabled at runtime; otherwise a null is stored.
        assert(auth != null);
        scanAuthority = auth;
    }

    public static void setUpdateAuthority(String auth) {
        assert(auth != null);
        updateAuthority = auth;
    }

    public static boolean isFeatureBDisabled()
    {
        return false;
    }

    public static boolean isNotCessp() {
        return !isCESSP();
    }
    public static boolean isFeatureDDisabled()
    {
        return false;
    }

    public static boolean isFeatureEDisabled() {
        return false;
    }

    public static boolean isNeitherEnabled() {
        // isFeatureEDisabled always returns false, so this reduces to !isCESSP().
        return !isFeatureEDisabled() && !isCESSP();
    }

    public static boolean isCESSP() {
        return NetworkJobManager.getInstance(appContext).isCESSP();
    }

    public static boolean isEnabledAndCessp() {
        // isFeatureEDisabled returns false, so the && short-circuits: NetworkJobManager is never
        // queried and the result is always false.
        return isFeatureEDisabled() && NetworkJobManager.getInstance(appContext).isCESSP();
    }

    public static boolean isFeatureIDisabled() {
        return false;
    }

    public static boolean isCESSP2() {
        // Gives the same result as isCESSP.
        return isCESSP();
    }

    // Edition switches of this build (consumer, Google Play, not Japan, no activation code).
    public static boolean isShareRestricted() { return false; }
    public static boolean isShareHidden() { return false; }
    public static boolean isActivationRequired() { return false; }
    public static boolean isPreActivated() { return false; }
    public static boolean isActivationKeyInputHidden() { return false; }
    public static boolean requiresActivationCode() { return false; }
    public static boolean requiresActivationKey() { return false; }
    public static boolean isJapanEdition() { return false; }
    public static boolean isJapanMarket() { return false; }
    public static boolean isRateEnabled() { return true; }
    public static boolean isRateSupported() { return true; }
    public static boolean isRatingSupported() { return true; }
    public static boolean isGooglePlayBuild() { return true; }
    public static boolean isDefaultProvider() { return true; }
    public static boolean isLowMemoryAlertSupported() { return true; }
    public static boolean useConsumerAccount() { return true; }
    public static boolean useFullFeatureList() { return true; }
}
