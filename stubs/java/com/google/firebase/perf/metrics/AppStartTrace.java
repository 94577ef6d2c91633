// Stand-in for Firebase Performance's AppStartTrace hooks: the times are kept in memory.
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

public class AppStartTrace {
    private static final Map<String, Long> times = new HashMap<String, Long>();

    public static synchronized void setLauncherActivityOnCreateTime(String activity) {
        times.put(activity + ".onCreate", System.currentTimeMillis());
    }

    public static synchronized void setLauncherActivityOnStartTime(String activity) {
        times.put(activity + ".onStart", System.currentTimeMillis());
    }

    public static synchronized void setLauncherActivityOnResumeTime(String activity) {
        times.put(activity + ".onResume", System.currentTimeMillis());
    }
}
