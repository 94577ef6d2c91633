package com.pelsavio.tmmssuite.core.util;

/** Waiting helpers. */
public class PathUtils {
    /** Sleeps for the given milliseconds; an interrupt ends the wait early and is kept. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
