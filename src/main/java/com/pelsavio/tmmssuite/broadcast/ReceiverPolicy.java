package com.pelsavio.tmmssuite.broadcast;

import android.content.pm.ActivityInfo;
import android.os.Build;

/**
 * Which manifest receivers may be registered at runtime. Before Android O the system still
 * delivers implicit broadcasts to enabled manifest receivers, so registering those again would
 * deliver each broadcast twice; from O on, or for a receiver disabled in the manifest, runtime
 * registration is the only way to receive them.
 */
public class ReceiverPolicy {

    public static class Checker {
        private static final Checker instance = new Checker();

        public static Checker getInstance() {
            return instance;
        }

        public boolean isAllowed(ActivityInfo aInfo) {
            return aInfo != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || !aInfo.enabled);
        }
    }
}
