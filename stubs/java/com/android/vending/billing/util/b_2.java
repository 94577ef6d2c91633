// Stand-in for the Google Play in-app billing helper's result type (IabResult); no Play store here.
package com.android.vending.billing.util;

public class b_2 {
    private final int response;
    private final String message;

    public b_2(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int a() {
        return response;
    }

    public boolean c() {
        return response == 0;
    }

    public boolean d() {
        return !c();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
