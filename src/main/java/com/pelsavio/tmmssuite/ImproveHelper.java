package com.pelsavio.tmmssuite;

import com.pelsavio.tmmssuite.consumer.MpaHelper;

/** The runtime switch of the "help improve" usage feedback (MPA). */
public class ImproveHelper {
    public static void setEnabled(boolean enabled) {
        MpaHelper.enabled = enabled;
    }
}
