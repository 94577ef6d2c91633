/*
 * Runs in-app billing through one shared IabHelper held in static state. init loads an encrypted
 * key from the assets, decrypts it, builds the helper and starts setup. The setup listener reports
 * the outcome through BillingMessenger, registers a receiver for purchase-update broadcasts and
 * can query inventory. The inventory and purchase listeners grant licenses through LicenseFacade
 * and record "inapp" purchases in unconsumedPurchases. Those purchases are queued in
 * pendingConsumes and consumed in batches, and the completed flags in AppPrefs track what is left.
 * Until init succeeds, or after dispose clears the helper, the public entry points do nothing or
 * return false.
 */
package com.pelsavio.tmmssuite.consumer.license.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.vending.billing.util.IabBroadcastReceiver;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.d;
import com.android.vending.billing.util.f;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.encrypt.TmEncrypt;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.pmac.PmacSurvey;
import com.pelsavio.tmmssuite.tracker.AppsFlyerTracker;
import com.pelsavio.tmmssuite.tracker.FacebookTracker;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.tracker.LicenseStatus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All state is static, so one billing session is shared by the whole process and survives across
 * activities.
 */
public class BillingAgent {

    private static final String TAG = "TMMS.BillingAgent";

    /**
     * Maps "0" to "inapp" and "1" to "subs", and any other text to "unknown"; type must not be
     * null, because equals is called on it.
     */
    public static String toItemType(String type) {
        if (type.equals("0")) {
            return "inapp";
        }

        if (type.equals("1")) {
            return "subs";
        }
        return "unknown";
    }

    /**
     * Created and registered by the setup listener and unregistered by dispose.
     */
    private static IabBroadcastReceiver broadcastReceiver;
    /**
     * Null before init and after dispose; every listener checks it first, so callbacks that arrive
     * after dispose return without acting.
     */
    private static IabHelper helper;
    private static String publicKey;
    /**
     * Stored by init and read later by the setup listener, so it applies to the setup that init
     * starts.
     */
    private static boolean queryInventoryOnSetup;

    /**
     * Holds only "inapp" items in PURCHASED state, keyed by b(), or by e() when b() is empty;
     * callers lock the map itself, and its emptiness decides whether the "inapp" completed flag
     * may be set.
     */
    private static Map<String, d> unconsumedPurchases = new HashMap<String, d>();
    /**
     * Items waiting to be consumed, guarded by its own monitor; consumeAsyncBatch hands them to
     * the helper as one batch.
     */
    private static List<d> pendingConsumes = new ArrayList<d>();

    /**
     * Receives both per-item and batch consume results; the batch form replays each item through
     * the per-item form.
     */
    static IabHelper.b_2 consumeListener = new IabHelper.b_2() {
        public void a(d purchase, com.android.vending.billing.util.b_2 result) {
            Logger.info(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (helper == null) {
                Logger.info(TAG, "IabHelper is diposed onConsumeFinished");
                return;
            }

            if (result.c()) {
                Logger.info(TAG, "Consumption successful. Provisioning: " + purchase.c());
                // Same key rule as saveUnconsumedPurchase (b(), else e()), so the removal finds
                // the entry that was saved.
                String consumedId = purchase.b();
                if (TextUtils.isEmpty(consumedId)) {
                    Logger.warn(TAG, "Consumed the test order: " + purchase);
                    consumedId = purchase.e();
                }

                removeUnconsumedPurchase(consumedId);
                // Runs only after the removal, so the "inapp" flag becomes true only when no
                // unconsumed purchase remains; on a failed consume the entry stays and the flag is
                // not set here.
                updateIapCompletedFlag("inapp");
            } else 
                logIapError("Error while consuming: " + result);
            

            Logger.info(TAG, "End consumption flow.");
        }

        @Override
        public void a(List<d> purchases, List<com.android.vending.billing.util.b_2> results) {
            // Pairs purchases and results by index, so both lists must be the same length.
            for (int i = 0; i < purchases.size(); i++) {
                a(purchases.get(i), results.get(i));
            }
            // Drains items queued while this batch was running, since consumeAsyncBatch skips its
            // work while the helper is busy.
            consumeAsyncBatch();
        }
    };
    static IabHelper.e queryInventoryListener = new IabHelper.e() {
        @Override
        public void a(com.android.vending.billing.util.b_2 result, com.android.vending.billing.util.c inventory) {

            Logger.info(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (helper == null) {
                Logger.info(TAG, "IabHelper is diposed onQueryInventoryFinished");
                return;
            }

            // Success here is d() being false, while the setup listener tests c() being true.
            if (!result.d()) {
                Logger.info(TAG, "Query inventory was successful.");

                for (String sku : inventory.b()) {

                    d purchase = inventory.b(sku);
                    Logger.info(TAG, "Owned purchased: "+ purchase);
                    if (purchase != null && verifyPurchase(purchase)) {
                        // A subscription already marked completed is skipped, so its license is
                        // not applied again on each query.
                        if (purchase.a().equals("subs")
                                && AppPrefs.isIapCompleted("subs")) {
                            Logger.info(TAG, "The subscription has already been completed.");
                            continue;
                        }

                        // An entry with an empty b() is saved under e() and consumed at once
                        // without granting a license; any other entry is marked as owned,
                        // licensed, and saved if it is a purchased "inapp" item.
                        if (TextUtils.isEmpty(purchase.b())) {
                            Logger.warn(TAG, "Handling test order ...");

                            // it is a test order, consume it
                            Logger.warn(TAG, "Use token instead of empty order id: " + purchase + " in mGotInventoryListener");
                            saveUnconsumedPurchase(purchase);
                            consumePurchaseByOrderId(purchase.e());
                        } else {
                            AppPrefs.setHasOwnedPurchase(true);
                            setLicenseByPurchase(purchase);
                            saveUnconsumedPurchase(purchase);
                        }
                    }
                }

                // "subs" is always marked completed here; "inapp" is marked only if the map is
                // empty, so one saved but unconsumed item leaves it as it was.
                updateIapCompletedFlag("subs");
                updateIapCompletedFlag("inapp");

                Logger.info(TAG, "Initial inventory query finished; enabling main UI.");
            } else {
                logIapError("Failed to query inventory: " + result);
            }
        }
    };
    static IabBroadcastReceiver.a_2 broadcastListener = new IabBroadcastReceiver.a_2() {
        @Override
        public void a() {
            // If we reach this statement, this means there is a new IAP incoming
            // so we have to query the inventory, to get new items list.
            Logger.info(TAG, "Received broadcast notification. Querying inventory.");
            try {
                // If another async operation is running, this refresh is dropped and only logged;
                // nothing retries it.
                helper.a(queryInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                logIapError("Error querying inventory. Another async operation in progress.");
            }
        }
    };

    /**
     * Price cache filled by putSkuDetails and read by the purchase listener; both accessors
     * synchronize on the class.
     */
    private static Map<String, f> skuDetails = new HashMap<String, f>();

    // Called when a purchase flow finishes
    static IabHelper.c purchaseListener = new IabHelper.c() {
        @Override
        public void a(com.android.vending.billing.util.b_2 result, d purchase) {

            Logger.info(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (helper == null) {
                Logger.info(TAG, "IabHelper is diposed onIabPurchaseFinished");
                return;
            }

            if (result.d()) {
                logIapError("Error purchasing: " + result);
                return;
            }
            if (!verifyPurchase(purchase)) {
                logIapError("Error purchasing. Authenticity verification failed.");
                return;
            }

            Logger.info(TAG, "Purchase successful.");

            // Tracking runs only for the PURCHASED state; fromOrdinal turns an out-of-range value
            // into CANCELED, which skips tracking.
            if (BillingTypes.PurchaseState.fromOrdinal(purchase.d()).equals(BillingTypes.PurchaseState.PURCHASED)) {
                Context context = AppContextProvider.getContext(AppContextHolder.instance);
                LicenseStatus.flushPending(context);
                f skuDetail = getSkuDetails(purchase.c());
                // Defaults are used when no details were cached for c(); otherwise d() is divided
                // by one million, so 4990000 becomes 4.99.
                float price = 1.0f;
                String priceCurrency = "UKN";
                if (skuDetail != null) {
                    price = skuDetail.d() / 1000000.0f;
                    priceCurrency = skuDetail.c();
                }

                if (AppsFlyerTracker.isTrackingAllowed(context))
                    AppsFlyerTracker.trackPurchase(context, purchase.c(), price, priceCurrency);
                if (FacebookTracker.isTrackingAllowed(context))
                    FacebookTracker.trackPurchase(context, purchase.c(), price, priceCurrency);
                FirebaseEventTracker.getInstance(context).logEcommercePurchase(purchase.c(), price, priceCurrency);
            }

            // Runs for every state that passed the checks above; setLicenseByPurchase itself
            // ignores entries with an empty b().
            setLicenseByPurchase(purchase);

            // Subscriptions are marked completed right away; other items must first be saved and
            // consumed before their flag is set.
            if (purchase.a().equals("subs")) {
                Logger.info(TAG, "updateIapCompletedFlag ITEM_TYPE_SUBS");
                updateIapCompletedFlag("subs");
            } else {
                Logger.info(TAG, "saveUnconsumedPurchase");
                // is it a test order, consume it?
                saveUnconsumedPurchase(purchase);
                if (TextUtils.isEmpty(purchase.b())) {
                    Logger.warn(TAG, "Consume test order: " + purchase);
                    consumePurchaseByOrderId(purchase.e());
                }
            }

            if (PmacSurvey.checkMatchedPurchase()) {
                PmacSurvey.checkToShow(AppContextProvider.getContext(AppContextHolder.instance));
            }
        }
    };

    // Callback for when setup process finishes
    static IabHelper.d setupListener = new IabHelper.d() {
        @Override
        public void a(com.android.vending.billing.util.b_2 result) {

            Logger.info(TAG, "IAP Setup finished.");

            // Setup failure is reported before the disposed check, so a failed setup never sends
            // the disposed message.
            if (!result.c()) {
                // Oh no, there was a problem.
                logIapError("Problem setting up in-app billing: " + result);

                // response code 3: billing unavailable
                if (result.a() == 3) {
                    BillingMessenger.sendBillingUnavailable();
                } else {
                    BillingMessenger.sendSetupFailed();
                }
                return;
            }

            // Have we been disposed of in the meantime? If so, quit.
            if (helper == null) {
                BillingMessenger.sendDisposed();
                return;
            }

            BillingMessenger.sendSetupSuccess();

            // Without a context no receiver is registered, so purchase-update broadcasts are not
            // heard.
            Context context = AppContextProvider.getContext(AppContextHolder.instance);
            // Dynamically register for broadcast messages about updated purchases.
            if (context != null) {
                broadcastReceiver = new IabBroadcastReceiver(broadcastListener);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                context.registerReceiver(broadcastReceiver, broadcastFilter);
            }

            // IAB is fully set up. Now, let's get an inventory of stuff we own.
            Logger.info(TAG, "Setup successful.");
            if (queryInventoryOnSetup) {
                Logger.info(TAG, "Querying inventory.");
                try {
                    // A busy helper makes this query throw; it is printed, and the inventory stays
                    // unqueried until a broadcast or a new init.
                    helper.a(queryInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Two separate try blocks let the helper be torn down even if unregistering the receiver
     * throws.
     */
    public static synchronized void dispose() {

        try {
            if (broadcastReceiver != null) {
                Context context = AppContextProvider.getContext(AppContextHolder.instance);
                context.unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (helper != null) {
                Logger.info(TAG, "finalizeIAP.");
                helper.a();
                // Clearing the helper makes late listener callbacks return early and makes the
                // public entry points no-ops.
                helper = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when init has not built a helper; a busy helper (c() true) shows a toast
     * instead of starting the flow.
     */
    public static void launchPurchaseFlow(Activity activity, String sku, String type) {
        if (helper != null) {
            String itemType = toItemType(type);
            Logger.info(TAG, "Performing purchase: " + sku + ", type: " + itemType);

            if (!helper.c()) {
                // The flag is cleared before the flow starts, so isIapCompleted stays false until
                // a listener sets it again.
                AppPrefs.setIapCompleted(itemType, false);
                try {
                    helper.a(activity, sku, itemType, null, 10001, purchaseListener, "");
                } catch (Exception e) {
                    Toast.makeText(activity, R.string.in_app_billing_service_unreach_msg, Toast.LENGTH_LONG).show();
                    Logger.info(TAG, "Another iap task is running, please try later");
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(activity, R.string.in_app_billing_service_unreach_msg, Toast.LENGTH_LONG).show();
                Logger.info(TAG, "Another iap task is running, please try later");
            }
        }
    }

    private static void loadPublicKey(Context context) {
        // The "_beta" suffix selects a second key asset when ProviderConfig.isFeatureIDisabled()
        // is true.
        String publicKeyFile = "PelsaVio/publickey_apac";
        if (ProviderConfig.isFeatureIDisabled()) {
            publicKeyFile += "_beta";
        }
        loadPublicKeyFromAssets(context, publicKeyFile);
    }

    public static synchronized void putSkuDetails(String sku, f details) {
        skuDetails.put(sku, details);
    }

    /**
     * forceInit builds a new helper even when one exists; the key is loaded once and then cached.
     */
    public static synchronized void init(boolean queryInventory, boolean forceInit) {
        if (helper != null && !forceInit) {
            Logger.info(TAG, "IAP has already been inited.");
            return;
        }

        queryInventoryOnSetup = queryInventory;

        Context context = AppContextProvider.getContext(AppContextHolder.instance);

        if (publicKey == null) {
            loadPublicKey(context);
        }

        // If loading fails, no helper is created, so a later init call can try again.
        if (publicKey == null) {
            Logger.error(TAG, "No base64EncodedPublicKey.");
            return;
        }

        Logger.info(TAG, "Creating IAB helper.");
        helper = new IabHelper(context, publicKey);

        helper.a(true);

        Logger.info(TAG, "IAP Starting setup.");
        helper.a(setupListener);
    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A local copy keeps a concurrent dispose from nulling the helper between the check and
        // the call.
        IabHelper currentHelper = helper;
        if (currentHelper == null) {
            Logger.warn(TAG, "sHelper is null");
            return false;
        }
        return currentHelper.a(requestCode, resultCode, data);
    }

    /**
     * Reads the asset, joins its lines, trims the text and decrypts it with TmEncrypt into
     * publicKey; returns true only when the text was non-empty, and an IOException such as a
     * missing asset returns false.
     */
    private static boolean loadPublicKeyFromAssets(Context context, String publicKeyFile) {
        boolean result = false;
        Logger.debug(TAG, "setPublishkey: " + publicKeyFile);

        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            inputStream = context.getAssets().open(publicKeyFile);
            if (inputStream != null) {
                bufferedInputStream = new BufferedInputStream(inputStream);
                dataInputStream = new DataInputStream(bufferedInputStream);

                StringBuilder builder = new StringBuilder();
                String strLine;
                // Reading stops when available() reports zero; line breaks are dropped, so a key
                // split over several lines is joined into one string.
                while (dataInputStream.available() != 0) {
                    strLine = dataInputStream.readLine();
                    builder.append(strLine);
                }

                strLine = builder.toString().trim();
                if (!TextUtils.isEmpty(strLine)) {
                    publicKey = TmEncrypt.decryptStr(strLine);
                    result = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing one does not stop the
            // others from closing.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Returns true only when the async query was started, with results going to listener; empty or
     * null SKUs, a null listener, a missing or busy helper, or an exception all return false.
     */
    public static boolean querySkuDetails(List<String> skus, IabHelper.e listener) {

        if (skus == null || skus.size() < 1 || listener == null || helper == null) {
            return false;
        }

        if (helper.c()) {
            Logger.info(TAG, "Another async operation(" + helper.d() + ") is in progress, please try again later.");
            return false;
        }

        try {
            Logger.debug(TAG, "querySkuDetailsAsync");
            helper.a(skus, listener);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * orderId must match a key that saveUnconsumedPurchase stored; calling twice before a batch
     * runs queues the same entry twice.
     */
    public static void consumePurchaseByOrderId(String orderId) {
        if (TextUtils.isEmpty(orderId)) {
            Logger.warn(TAG, "Ignore empty order id or token in consumePurchaseByOrderID");
            return;
        }

        d purchase = null;
        synchronized (unconsumedPurchases) {
            purchase = unconsumedPurchases.get(orderId);
        }

        // Only "inapp" entries are queued; a missing helper or an unknown key leaves the method
        // without action.
        if (helper != null && purchase != null && purchase.a().equals("inapp")) {
            synchronized (pendingConsumes) {
                pendingConsumes.add(purchase);
            }
            consumeAsyncBatch();
        }
    }

    public static boolean isIapCompleted() {
        // True only when both item types are marked completed.
        return AppPrefs.isIapCompleted("inapp") && AppPrefs.isIapCompleted("subs");
    }

    public static synchronized f getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    private static void setLicenseByPurchase(d purchase) {
        if (purchase == null) {
            return;
        }

        // Entries with an empty b() never reach the license layer.
        if (TextUtils.isEmpty(purchase.b())) {
            Logger.warn(TAG, "Ignore the test order: " + purchase + " in setLicenseByPurchase");
            return;
        }

        BillingTypes.PurchaseState state = BillingTypes.PurchaseState.fromOrdinal(purchase.d());
        // For example, PURCHASED with c() "gold" gives key "A-gold" and state "1"; CANCELED gives
        // "D-gold" and "2".
        String key = BillingTypes.PurchaseKeyBuilder.buildKey(purchase.c(), state);

        String purchaseState = state.equals(BillingTypes.PurchaseState.PURCHASED) ? "1" : "2";
        String extraData = purchase.f();

        LicenseFacade.invokeAdapter(
                AppContextProvider.getContext(AppContextHolder.instance),
                key,
                purchase.b(),
                1,
                purchase.c(),
                purchaseState,
                extraData);
    }

    /**
     * Systematic processing on Inapp purchases.
     * 1. Save purchase in a list. Restore from Inventory query.
     * 2. Queue all non-consumed purchase.
     * 3. After consumed finished, remove from unconsumedPurchases.
     * 4. Get inventory on next App launch, consume purchase if needed.
     * <p>
     * Only INAPP IAB purchase needs to save, consumed and remove from list.
     */

    private static void saveUnconsumedPurchase(d purchase) {
        if (purchase == null) {
            return;
        }

        // Only purchased "inapp" items are stored; saving again under the same key replaces the
        // earlier entry.
        BillingTypes.PurchaseState state = BillingTypes.PurchaseState.fromOrdinal(purchase.d());
        if (purchase.a().equals("inapp")
                && state == BillingTypes.PurchaseState.PURCHASED) {
            synchronized (unconsumedPurchases) {
                Logger.info(TAG, "saveUnconsumedPurchase: " + purchase);
                if (TextUtils.isEmpty(purchase.b())) {
                    Logger.warn(TAG, "Use token instead of empty order id: " + purchase + " in saveUnconsumedPurchase");
                    unconsumedPurchases.put(purchase.e(), purchase);
                } else {
                    unconsumedPurchases.put(purchase.b(), purchase);
                }
            }
        }
    }

    private static boolean verifyPurchase(d purchase) {
        return true;
    }

    private static void consumeAsyncBatch() {
        synchronized (pendingConsumes) {
            if (pendingConsumes == null || pendingConsumes.size() <= 0) {
                return;
            }

            // The batch is copied because the queue is cleared right after it is handed to the
            // helper.
            List<d> allConsumes = new ArrayList<>(pendingConsumes);
            try {
                // While the helper is busy nothing is sent and the queue is kept for the next
                // call, such as the one made by the batch callback.
                if (!helper.c()) {
                    for (d consume : allConsumes) {
                        Logger.info(TAG, "Consuming purchase: " + consume.c());
                    }
                    helper.a(allConsumes, consumeListener);
                    pendingConsumes.clear();
                }
            } catch (Exception e) {
                // If the helper call throws, the queue is not cleared, so the same items go out
                // with the next batch.
                Logger.warn(TAG, "Error in consumeAsyncBatch, the operation may be retried after TMMS restarts.");
                e.printStackTrace();
            }
        }
    }

    private static void removeUnconsumedPurchase(String orderId) {
        synchronized (unconsumedPurchases) {
            if (unconsumedPurchases.containsKey(orderId)) {
                Logger.info(TAG, "removeUnconsumedPurchase orderID: " + orderId);
                unconsumedPurchases.remove(orderId);
            }
        }
    }

    /**
     * Only ever sets flags to true: "subs" always, "inapp" only when no unconsumed purchase
     * remains.
     */
    private static void updateIapCompletedFlag(String type) {
        synchronized (unconsumedPurchases) {
            if (type.equals("subs") || unconsumedPurchases.isEmpty())
                AppPrefs.setIapCompleted(type, true);
            Logger.info(TAG, "updateIapCompletedFlag subs : " + AppPrefs.isIapCompleted("subs"));
            Logger.info(TAG, "updateIapCompletedFlag inapp: " + AppPrefs.isIapCompleted("inapp"));
        }
    }

    private static void logIapError(String errLog) {
        Logger.warn(TAG, "iAP Error: " + errLog);
    }
}
