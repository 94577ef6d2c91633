package com.pelsavio.tmmssuite.core.app;

/** States of a background task. */
public interface AppTask {
    /** In status-code order: 0 idle, 1 running, 2 finished, 3 cancelled. */
    enum ScanState {
        Idle, Running, Finished, Cancelled
    }
}
