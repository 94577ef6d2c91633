package com.pelsavio.socialprivacyscanner.twitter.business;

/**
 * The controller's static field starts as null, not UNKNOWN, and the shown code only ever sets it
 * to NEW.
 */
public enum TwitterLayoutState {
    /** unknown twitter layout state */
    UNKNOWN,

    /** the old twitter layout */
    OLD,

    /** the new twitter layout */
    NEW
}
