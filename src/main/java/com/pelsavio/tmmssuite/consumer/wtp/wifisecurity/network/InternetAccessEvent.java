package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.network;

/**
 * EventBus message: whether the host probed by one reachability check answered.
 */
public class InternetAccessEvent {
    private final String type;
    private final boolean reachable;

    public InternetAccessEvent(String type, boolean reachable) {
        this.type = type;
        this.reachable = reachable;
    }

    public String getType() {
        return type;
    }

    public boolean isReachable() {
        return reachable;
    }
}
