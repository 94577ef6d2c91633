// Stand-in for the Google Play in-app billing helper's inventory type (Inventory); no Play store here.
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class c {
    final Map<String, f> details = new LinkedHashMap<String, f>();
    final Map<String, d> purchases = new LinkedHashMap<String, d>();

    public List<String> a() {
        return new ArrayList<String>(details.keySet());
    }

    public f a(String sku) {
        return details.get(sku);
    }

    public List<String> b() {
        return new ArrayList<String>(purchases.keySet());
    }

    public d b(String sku) {
        return purchases.get(sku);
    }
}
