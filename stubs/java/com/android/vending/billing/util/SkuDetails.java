// Stand-in for the Google Play in-app billing helper's SkuDetails; no Play store here.
package com.android.vending.billing.util;

public class SkuDetails {
    private final String price;
    private final String currency;
    private final long priceMicros;
    private final String period;

    public SkuDetails(String price, String currency, long priceMicros, String period) {
        this.price = price;
        this.currency = currency;
        this.priceMicros = priceMicros;
        this.period = period;
    }

    public String b() {
        return price;
    }

    public String c() {
        return currency;
    }

    public long d() {
        return priceMicros;
    }

    public String e() {
        return period;
    }
}
