/*
 * Runs a receiver registration through a policy check and a check that the filter has actions. If
 * both pass, it hands the registration to the next registrar in the chain, or registers it with
 * the context when this is the last link.
 */
package com.pelsavio.tmmssuite.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

public class ReceiverRegistrarChain implements ReceiverRegistrar {

    private ReceiverRegistrar next;

    public ReceiverRegistrarChain(ReceiverRegistrar next) {
        this.next = next;
    }

    /**
     * process the receiver
     * @return true if the receiver registered, false otherwise.
     */
    @Override
    public boolean registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter,
            ActivityInfo aInfo) {

        boolean allow = true;

        // The policy check runs first, so a disallowed ActivityInfo is rejected even when its
        // filter has actions.
        if (!ReceiverPolicy.Checker.getInstance().isAllowed(aInfo)) {
            allow = false;
        }

        //filter action should > 0
        if (allow && filter.countActions() == 0) {
            allow = false;
        }

        if (allow) {
            if (next != null) {
                // Later links decide the result, and only the link whose next is null calls
                // Context.registerReceiver.
                return next.registerReceiver(context, receiver, filter, aInfo);
            } else {
                context.registerReceiver(receiver, filter);
                return true;
            }
        } else {
            return false;
        }
    }

}
