/*
 * Bridges Firebase Cloud Messaging callbacks into the app's own services. Incoming data messages
 * are repackaged as a RECEIVE intent and handed to NetworkCommunicationService, and a new token
 * restarts registration through RegistrationAgent; the other callbacks only log.
 */
package com.pelsavio.tmmssuite.service.fcm;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.service.NetworkCommunicationService;

import java.util.Map;

public class FcmService extends FirebaseMessagingService {

    @Override
    public void onDeletedMessages() {
        Logger.debug("GCM onDeletedMessages");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();
        Logger.debug("GCM onMessageReceived, from: " + from + ", data: " + data.toString());
        // Each data entry becomes a string extra under the same key, so a payload {"a":"1"} yields
        // extra "a" = "1"; an empty map gives an intent with no extras.
        final Bundle bundle = new Bundle();
        for(Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtras(bundle);
        NetworkCommunicationService.runIntentInService(this, intent);
    }

    @Override
    public void onMessageSent(String msgId) {
        Logger.debug("GCM onMessageSent: " + msgId);
    }

    @Override
    public void onNewToken(String token) {
        Logger.debug("GCM onNewToken: " + token);
        // The token passed in is only logged; RegistrationAgent fetches it again itself.
        RegistrationAgent.start(this);
    }

    @Override
    public void onSendError(String msgId, Exception sendError) {
        Logger.debug("GCM onSendError: " + msgId + ", error: " + sendError);
    }
}
