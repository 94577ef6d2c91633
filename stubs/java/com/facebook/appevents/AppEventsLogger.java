// Stand-in for the Facebook SDK's app events logger: no Facebook server here, so events are kept in memory.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    private static final List<String> events = new ArrayList<String>();
    private static boolean activated;

    public static synchronized void activateApp(Application application) {
        activated = true;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        synchronized (AppEventsLogger.class) {
            events.add(eventName + " " + valueToSum + " " + parameters);
        }
    }
}
