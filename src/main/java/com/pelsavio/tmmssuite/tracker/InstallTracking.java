/*
 * A broadcast receiver that fans each received intent out to other BroadcastReceiver classes named
 * in its own manifest meta-data. getForwardTargets reads that meta-data and keeps the values whose
 * keys start with "forward.", in sorted key order. forwardToTargets drops this class's own name
 * and moves names starting with "getjar." after the rest. forwardTo then instantiates each class
 * by reflection and calls its onReceive directly with the same context and intent. Each target's
 * failure is caught and logged, so one failing class does not stop the remaining ones.
 */
package com.pelsavio.tmmssuite.tracker;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pelsavio.tmmssuite.core.sys.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class InstallTracking extends BroadcastReceiver {

    /**
     * Returns a list that is empty, never null, when the PackageManager is missing, the receiver
     * has no meta-data, or its info cannot be found.
     */
    protected static List<String> getForwardTargets(Context context) {
        List<String> forwardClassNames = new ArrayList<String>();

        PackageManager packageManager = context.getPackageManager();

        if (packageManager == null) {
            Logger.warn("TMMS.InstallTracking", "Couldn't get PackageManager.");
            return forwardClassNames;
        }

        try {
            ActivityInfo activityInfo = packageManager.getReceiverInfo(new ComponentName(context,
                    InstallTracking.class), PackageManager.GET_META_DATA);

            if (activityInfo == null || activityInfo.metaData == null
                    || activityInfo.metaData.keySet() == null) {
                Logger.info("TMMS.InstallTracking", "No forwarding metadata.");
                return forwardClassNames;
            }

            Bundle metaData = activityInfo.metaData;

            // Keys are sorted as strings, so "forward.10" comes before "forward.2"; the key order
            // fixes the call order.
            List<String> metaDataKeys = new ArrayList<String>(metaData.keySet());
            Collections.sort(metaDataKeys);
            for (String key : metaDataKeys) {
                if (key.startsWith("forward.")) {
                    // Blank values and values that are not strings (getString gives null for
                    // those) are skipped with a warning; kept values are trimmed.
                    if (metaData.getString(key) == null
                            || metaData.getString(key).trim().equals("")) {
                        Logger.warn("TMMS.InstallTracking", "Couldn't parse receiver from metadata.");
                        continue;
                    }
                    forwardClassNames.add(metaData.getString(key).trim());
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("TMMS.InstallTracking", "Couldn't get info for receivers.");
        }

        return forwardClassNames;
    }

    protected void forwardToTargets(Context context, Intent intent) {
        List<String> forwardTargetClassNames = getForwardTargets(context);
        List<String> getjarTargetClassNames = new ArrayList<String>();

        // remove self and move getjar receivers to the end
        for (Iterator<String> iterator = forwardTargetClassNames.iterator(); iterator.hasNext();) {
            String forwardTargetClassName = iterator.next();

            if (forwardTargetClassName.equals("com.pelsavio.tmmssuite.tracker.InstallTracking")) {
                iterator.remove();
            }

            if (forwardTargetClassName.startsWith("getjar.")) {
                getjarTargetClassNames.add(0, forwardTargetClassName);
                iterator.remove();
            }
        }

        for (String forwardTargetClassName : forwardTargetClassNames) {
            forwardTo(context, intent, forwardTargetClassName);
        }

        for (String forwardTargetClassName : getjarTargetClassNames) {
            forwardTo(context, intent, forwardTargetClassName);
        }

    }

    /**
     * The class needs a public no-argument constructor and must be a BroadcastReceiver. A missing
     * class is logged as a warning; any other exception, including one thrown by the target's
     * onReceive, is logged as an error.
     */
    protected void forwardTo(Context context, Intent intent, String className) {
        try {
            Class<?> clazz = Class.forName(className);
            BroadcastReceiver targetReceiver = (BroadcastReceiver) clazz.newInstance();
            targetReceiver.onReceive(context, intent);
            Logger.info("TMMS.InstallTracking", "Forwarded to: " + className);
        } catch (ClassNotFoundException e) {
            Logger.warn("TMMS.InstallTracking", "Forward failed, couldn't load class: " + className);
        } catch (Exception e) {
            Logger.error("TMMS.InstallTracking", "Forwarding to " + className + " failed:", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null arguments end the call without forwarding.
        if (context == null || intent == null) {
            return;
        }

        forwardToTargets(context, intent);
    }
}
