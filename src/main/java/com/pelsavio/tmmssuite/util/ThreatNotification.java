/*
 * Tracks the threat notification's type in a class-wide state and decides whether it may be shown.
 * clearNotification cancels notification id 32222 and resets the state to NONE. trySetNotification
 * stores the requested type before checking its gates, so the state changes even when it returns
 * false. isThreat then reports whether that stored type is SCANNOTHREAT.
 */
package com.pelsavio.tmmssuite.util;

import android.app.NotificationManager;
import android.content.Context;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.PreferenceHelper;

public class ThreatNotification {
    public static final String logTag = LogTagUtil.makeTag(ThreatNotification.class);
    private static NotificationType state = NotificationType.NONE;

    /**
     * Codes 0 to 7 map in enum declaration order. Any other code, negative or above 7, falls back
     * to NONE.
     */
    public static NotificationType typeFromCode(int type){
        switch (type) {
            case 0:	return NotificationType.NONE;
            case 1:	return NotificationType.PROTECTED;
            case 2:	return NotificationType.EXPIRES;
            case 3:	return NotificationType.EXPIRED;
            case 4:	return NotificationType.SCANNOTHREAT;
            case 5:	return NotificationType.ONDEMAINSCAN;
            case 6:	return NotificationType.UPDATE;
            case 7:	return NotificationType.OTHERS;
        }
        return NotificationType.NONE;
    }

    public static synchronized void clearNotification(Context context) {
        Logger.debug(logTag, "clearNotification");
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(32222);
        state = NotificationType.NONE;
    }

    public static synchronized void setState(NotificationType newstate) {
        state = newstate;
    }

    public static synchronized boolean isThreat() {
        return state == NotificationType.SCANNOTHREAT;
    }

    public static enum NotificationType {
        NONE, PROTECTED, EXPIRES, EXPIRED, SCANNOTHREAT, ONDEMAINSCAN, UPDATE, OTHERS
    }

    /**
     * Posts nothing itself. It returns true only when the EULA is accepted, the ShowTball setting
     * is on and the license is not valid.
     */
    public static boolean trySetNotification(Context context, int type) {
        Logger.debug(logTag, "trySetNotification: type is "+ type);
        setState(typeFromCode(type));

        PreferenceHelper prefs = PreferenceHelper.getInstance(context);
        if (prefs.getEulaAccepted() != true) {
            Logger.info(logTag, "Still not accept eula!");
            return false;
        }

        if (AppPrefs.getShowTball() != true) {
            Logger.info(logTag, "Settings not allow!");
            return false;
        }

        return !LicenseFacade.isLicenseValid(context);
    }

    // return whether the two type are same
    public static synchronized boolean updateState(NotificationType type,
                                                   boolean checkOnly) {

        // A mismatched type is stored unless checkOnly is true, and the return value reports only
        // whether the type already matched.
        if (type != state) {
            if (checkOnly == false) {
                setState(type);
            }

            return false;
        }

        return true;
    }
}
