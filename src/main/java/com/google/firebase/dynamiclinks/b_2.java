/*
 * Wraps a possibly null DynamicLinkData and exposes its link string as a Uri.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.util.DefaultClock;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

public class b_2 {
    private final DynamicLinkData a;

    @KeepForSdk
    @VisibleForTesting
    public b_2(DynamicLinkData dynamicLinkData){
        if(dynamicLinkData == null){
            a = null;
        }else{
            // When b() returns 0, the data is given the current clock time through a(long) before
            // it is kept. A null argument leaves the wrapper empty.
            if(dynamicLinkData.b() == 0L){
                dynamicLinkData.a(DefaultClock.getInstance().currentTimeMillis());
            }

            a = dynamicLinkData;
        }
    }

    /**
     * Returns null when there is no data or its link string is null; otherwise returns Uri.parse
     * of that string.
     */
    public Uri a(){
        if(a == null){
            return null;
        }else{
            String link = a.a();
            return link != null ? Uri.parse(link) : null;
        }
    }
}
