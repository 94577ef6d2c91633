// Stand-in for Firebase Dynamic Links' DynamicLinkData: the deep link and the click time.
package com.google.firebase.dynamiclinks.internal;

public class DynamicLinkData {
    private final String deepLink;
    private long clickTimestamp;

    public DynamicLinkData(String deepLink, long clickTimestamp) {
        this.deepLink = deepLink;
        this.clickTimestamp = clickTimestamp;
    }

    public String a() {
        return deepLink;
    }

    public long b() {
        return clickTimestamp;
    }

    public void a(long clickTimestamp) {
        this.clickTimestamp = clickTimestamp;
    }
}
