/*
 * Stores one static mode, keeping values 0 to 4 and replacing anything else with 0.
 */
package com.pelsavio.tmmssuite.tracker;

public class ScreenMode {
    private static int mode;

    public static void setMode(int newMode) {
        if (0 > newMode || newMode >= 5) {
            mode = 0;
        } else {
            mode = newMode;
        }
    }
}
