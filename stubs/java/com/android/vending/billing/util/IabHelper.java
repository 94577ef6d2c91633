// Stand-in for the Google Play in-app billing helper (IabHelper): no Play store here, so nothing is owned,
// no SKU details are served and every purchase flow ends unpaid (user canceled). Only a test's own call to
// setPurchaseForTest makes it report a purchase.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface b_2 {
        void a(List<com.android.vending.billing.util.d> purchases, List<com.android.vending.billing.util.b_2> results);
    }

    public interface c {
        void a(com.android.vending.billing.util.b_2 result, com.android.vending.billing.util.d purchase);
    }

    public interface d {
        void a(com.android.vending.billing.util.b_2 result);
    }

    public interface e {
        void a(com.android.vending.billing.util.b_2 result, com.android.vending.billing.util.c inventory);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private static com.android.vending.billing.util.d testPurchase;

    /** For tests only: the store then owns this purchase and a flow for its SKU ends paid. */
    public static synchronized void setPurchaseForTest(com.android.vending.billing.util.d purchase) {
        testPurchase = purchase;
    }

    private static synchronized com.android.vending.billing.util.d ownedPurchase() {
        return testPurchase;
    }

    private String asyncOperation = "";

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void a(boolean debug) {
    }

    public void a(d listener) {
        listener.a(new com.android.vending.billing.util.b_2(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void a() {
    }

    /** Every operation here ends before it returns, so none is ever in progress. */
    public boolean c() {
        return false;
    }

    public String d() {
        return asyncOperation;
    }

    public static int b(Intent data) {
        Object code = data.getExtras() == null ? null : data.getExtras().get(RESPONSE_CODE);
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return code instanceof Long ? (int) (long) (Long) code : (Integer) code;
    }

    public void a(e listener) throws IabAsyncInProgressException {
        asyncOperation = "refresh inventory";
        com.android.vending.billing.util.c inventory = new com.android.vending.billing.util.c();
        com.android.vending.billing.util.d owned = ownedPurchase();
        if (owned != null) {
            inventory.purchases.put(owned.c(), owned);
        }
        listener.a(new com.android.vending.billing.util.b_2(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void a(List<String> skus, e listener) throws IabAsyncInProgressException {
        asyncOperation = "query sku details";
        listener.a(new com.android.vending.billing.util.b_2(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "No SKU details: no store."),
                new com.android.vending.billing.util.c());
    }

    public void a(Activity activity, String sku, String itemType, List<String> oldSkus, int requestCode,
                  c listener, String extraData) throws IabAsyncInProgressException {
        asyncOperation = "launchPurchaseFlow";
        com.android.vending.billing.util.d owned = ownedPurchase();
        if (owned != null && owned.c().equals(sku)) {
            listener.a(new com.android.vending.billing.util.b_2(BILLING_RESPONSE_RESULT_OK, "Success"), owned);
        } else {
            listener.a(new com.android.vending.billing.util.b_2(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        }
    }

    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void a(List<com.android.vending.billing.util.d> purchases, b_2 listener) throws IabAsyncInProgressException {
        asyncOperation = "consume";
        List<com.android.vending.billing.util.b_2> results = new ArrayList<com.android.vending.billing.util.b_2>();
        for (int i = 0; i < purchases.size(); i++) {
            results.add(new com.android.vending.billing.util.b_2(BILLING_RESPONSE_RESULT_OK, "Successful consume"));
        }
        listener.a(purchases, results);
    }
}
