/*
 * Immutable usage session: whether it ran in the foreground, whether it was interactive, and how
 * long it lasted.
 */
package com.pelsavio.appreport.model;

public class UsageSession {
    private boolean foreground;
    private boolean interactive;
    private long duration;

    public UsageSession(boolean foreground, boolean interactive, long duration) {
        this.foreground = foreground;
        this.interactive = interactive;
        this.duration = duration;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public long getDuration() {
        return duration;
    }
}
