// Stand-in for the Google Play in-app billing helper's SkuDetails under its short name: the same type.
package com.android.vending.billing.util;

public class f extends SkuDetails {
    public f(String price, String currency, long priceMicros, String period) {
        super(price, currency, priceMicros, period);
    }
}
