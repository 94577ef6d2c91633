/*
 * A base class with a protected constructor and the fetch result callback interface.
 */
package com.pelsavio.tmmssuite.tracker;

public class TrackerBase {
    protected TrackerBase() {
    }

    public interface FetchCallback {
        void onFetchSucceeded();
        void onFetchFailed();
    }
}
