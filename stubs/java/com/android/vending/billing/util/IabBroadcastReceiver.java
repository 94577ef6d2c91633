// Stand-in for the Google Play in-app billing helper's IabBroadcastReceiver (purchases-updated broadcast).
package com.android.vending.billing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface a_2 {
        void a();
    }

    private final a_2 listener;

    public IabBroadcastReceiver(a_2 listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.a();
        }
    }
}
