// Stand-in for Firebase Dynamic Links' service: reads the deep link from the "link" parameter of the
// intent's dynamic link; an intent without one carries no dynamic link (result null).
package com.google.firebase.dynamiclinks.internal;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.a_2;
import com.google.firebase.dynamiclinks.b_2;

public class DynamicLinksImpl extends a_2 {
    @Override
    public Task<b_2> a(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        String link = data == null || data.isOpaque() ? null : data.getQueryParameter("link");
        return Task.forResult(link == null ? null : new b_2(new DynamicLinkData(link, 0L)));
    }
}
