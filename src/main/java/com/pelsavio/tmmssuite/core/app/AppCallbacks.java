package com.pelsavio.tmmssuite.core.app;

/** What the application tells the framework about itself. */
public interface AppCallbacks {
    /** Permissions the given process needs at start. */
    String[] getRequiredPermissions(String procName);
}
