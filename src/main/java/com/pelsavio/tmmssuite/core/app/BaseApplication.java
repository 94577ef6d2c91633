package com.pelsavio.tmmssuite.core.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.pelsavio.tmmssuite.consumer.TmmsSuiteConsumerApplication;
import com.pelsavio.tmmssuite.core.base.DataKey;
import com.pelsavio.tmmssuite.core.base.DataMap;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores the application context before any other code of the app runs, lets the application set
 * up its services, and marks start-up done once onCreate has returned.
 */
public abstract class BaseApplication extends Application {

    protected abstract AppCallbacks getCallbacks();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AppContextProvider.set(AppContextHolder.context, this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextProvider.set(AppContextHolder.context, this);
        Map<DataKey<Object>, Object> values = new HashMap<DataKey<Object>, Object>();
        initServices(new DataMap(values));
        for (Map.Entry<DataKey<Object>, Object> e : values.entrySet()) {
            AppContextProvider.set(e.getKey(), e.getValue());
        }
        String procName = getPackageName();
        for (String permission : getCallbacks().getRequiredPermissions(procName)) {
            if (checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                Logger.warn("BaseApplication", "permission not granted: " + permission);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TmmsSuiteConsumerApplication.startupDone = true;
            }
        });
    }

    /** Puts the application's start-up values into the map; they become process-wide values. */
    protected void initServices(DataMap map) {
    }
}
