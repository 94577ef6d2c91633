/*
 * Holds purchase-tracking state in static fields between two calls. recordPurchase stores the
 * purchase result, derives a license label and a days-left string, and logs the trigger. A later
 * flushPending logs the success event with those stored values and clears them. flushPending does
 * nothing unless recordPurchase has run since the last flush.
 */
package com.pelsavio.tmmssuite.tracker;

import android.content.Context;

import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.PromotionConfig;

public class LicenseStatus {
    public static enum PurchaseSource {
        NON_IAP,
        FROM_GP,
        FROM_OS;
    }

    public static PurchaseSource purchaseSource = PurchaseSource.NON_IAP;
    public static String currentLicenseMessage;
    public static String trialBeforeExpired = "Trial_BeforeExpired";
    public static String trialExpired = "Trial_Expired";
    public static String fullBeforeExpired = "Full_BeforeExpired";
    public static String fullExpired = "Full_Expired";
    public static String expiryDays;
    private static String pendingPurchase = null;

    public static void recordPurchase(final Context ctx, final String purchaseResult) {
        updateLicenseState(ctx, purchaseResult);
        FirebaseEventTracker.getInstance(ctx).logPurchaseTrigger(purchaseResult);
    }

    private static void updateLicenseState(Context ctx, String purchaseResult) {
        pendingPurchase = purchaseResult;
        // Defaults to 0 so that every early return below still leaves a value for flushPending.
        expiryDays = "0";
        NetworkJobManager jmgr = NetworkJobManager.getInstance(ctx);
        NetworkJobManager.LicenseInformation licInfo = PromotionConfig.getLicenseInformation(ctx);

        // The free-license check picks the Full_ or Trial_ label. When isLicenseValid is true, the
        // matching Expired label is used and expiryDays stays 0. Otherwise the BeforeExpired label
        // is used, and days left are read from licInfo when it is not null.
        if (LicenseFacade.isFreeLicense(jmgr)) {
            if (LicenseFacade.isLicenseValid(ctx)) {
                currentLicenseMessage = fullExpired;
                return;
            }
            currentLicenseMessage = fullBeforeExpired;
            if (licInfo == null) {
                return;
            }
        } else {
            if (LicenseFacade.isLicenseValid(ctx)) {
                currentLicenseMessage = trialExpired;
                return;
            } else {
                currentLicenseMessage = trialBeforeExpired;
                if (licInfo == null) {
                    return;
                }
            }
        }
        expiryDays = String.valueOf(PromotionConfig.getDaysLeft(licInfo));
    }

    public static void flushPending(Context ctx) {
        if (null == pendingPurchase) {
            return;
        }
        FirebaseEventTracker firebaseEventTracker = FirebaseEventTracker.getInstance(ctx);
        firebaseEventTracker.logPurchaseSuccess(pendingPurchase, currentLicenseMessage, expiryDays);
        // Clearing pendingPurchase makes a second flush a no-op, and purchaseSource also returns
        // to NON_IAP here.
        purchaseSource = PurchaseSource.NON_IAP;
        pendingPurchase = null;
    }
}
