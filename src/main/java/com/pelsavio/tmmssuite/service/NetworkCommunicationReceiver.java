package com.pelsavio.tmmssuite.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the job intents the service sends to itself (retry, network recovery) and the info sync of the app's signed siblings to NetworkCommunicationService. */
public class NetworkCommunicationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkCommunicationService.runIntentInService(context, new Intent(intent));
    }
}
