package com.pelsavio.tmmssuite.feature;

import android.app.Activity;
import android.content.Context;

import com.pelsavio.tmmssuite.license.LicenseFacade;

/**
 * Per-feature gate. A feature is enabled (also called available or unlocked) when the current
 * license gives it the ENABLE state. Every feature type ships in this edition, so each is
 * supported (shown); the license alone decides whether it can be used.
 */
public class FeatureGate {

    public enum FeatureType {
        THREAT_SCAN, CONTENT_SHIELD, PAY_GUARD, FPSA, LOST_DEVICE_PROTECTION, OPTIMIZER,
        OPTIMIZER_JUST_A_PHONE, OPTIMIZER_SMART_POWER_SAVER, APP_MANAGER, WIFI_CHECKER
    }

    public enum FeatureState {ENABLE, DISABLE}

    public static boolean isEnabled(Context context, FeatureType type) {
        return LicenseFacade.checkFeature(type, context) == FeatureState.ENABLE;
    }

    public static boolean isFeatureEnabled(Context context, FeatureType type) {
        return isEnabled(context, type);
    }

    public static boolean checkFeature(Context context, FeatureType type) {
        return isEnabled(context, type);
    }

    public static boolean isAvailable(Context context, FeatureType type) {
        return isEnabled(context, type);
    }

    public static boolean isFeatureAvailable(Context context, FeatureType type) {
        return isEnabled(context, type);
    }

    public static boolean isUnlocked(Context context, FeatureType type) {
        return isEnabled(context, type);
    }

    public static boolean isSupported(Context context, FeatureType type) {
        return type != null;
    }

    public static boolean isVisible(Context context, FeatureType type) {
        return isSupported(context, type);
    }

    /**
     * A feature was set up after an account was made: ask for the license that now decides the
     * feature states.
     */
    public static void onFeatureSetup(Activity activity) {
        LicenseFacade.refreshLicense(activity);
    }
}
