// Stand-in for the AppsFlyer attribution SDK's main object (short name j): no attribution server here,
// so the key, the sessions and the events are kept in memory.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class j {
    private static final j INSTANCE = new j();

    private final List<String> events = new ArrayList<String>();
    private String devKey;
    private boolean debug;
    private boolean collectDeviceIds;
    private int sessions;

    public static j c() {
        return INSTANCE;
    }

    public synchronized void b(boolean collectDeviceIds) {
        this.collectDeviceIds = collectDeviceIds;
    }

    public synchronized void a(boolean debug) {
        this.debug = debug;
    }

    public synchronized void b(Context context, String devKey) {
        this.devKey = devKey;
    }

    public synchronized void a(Application application, String devKey) {
        this.devKey = devKey;
        sessions++;
    }

    public synchronized void a(Activity activity) {
        sessions++;
    }

    public synchronized void a(Context context, String eventName, Map<String, Object> values) {
        events.add(eventName + " " + values);
    }
}
