// Stand-in for the Google Play in-app billing helper's purchase type (Purchase); no Play store here.
package com.android.vending.billing.util;

public class d {
    private final String itemType;
    private final String orderId;
    private final String sku;
    private final int purchaseState;
    private final String token;
    private final String developerPayload;

    public d(String itemType, String orderId, String sku, int purchaseState, String token, String developerPayload) {
        this.itemType = itemType;
        this.orderId = orderId;
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.token = token;
        this.developerPayload = developerPayload;
    }

    public String a() {
        return itemType;
    }

    public String b() {
        return orderId;
    }

    public String c() {
        return sku;
    }

    public int d() {
        return purchaseState;
    }

    public String e() {
        return token;
    }

    public String f() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase(" + itemType + "): " + sku + " order " + orderId;
    }
}
