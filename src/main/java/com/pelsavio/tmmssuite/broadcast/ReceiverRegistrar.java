package com.pelsavio.tmmssuite.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

/** One step of registering a receiver at runtime; aInfo is the receiver's manifest entry. */
public interface ReceiverRegistrar {
    boolean registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, ActivityInfo aInfo);
}
