package com.pelsavio.tmmssuite.broadcast;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers at runtime the app's manifest receivers that carry the meta-data
 * {@value #META_ACTIONS} (comma-separated actions), through the ReceiverRegistrar chain.
 */
public class BroadcastRegistry {
    public static final String META_ACTIONS = "broadcast.actions";

    public interface Callback {
        void onSuccess(List<BroadcastReceiver> receivers);

        void onError(Throwable e);
    }

    /** The callback runs on the given handler, or on the calling thread when it is null. */
    public static void register(Application app, final Callback callback, Handler handler) {
        final List<BroadcastReceiver> registered = new ArrayList<BroadcastReceiver>();
        Throwable error = null;
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA | PackageManager.GET_DISABLED_COMPONENTS);
            ReceiverRegistrar registrar = new ReceiverRegistrarChain(null);
            if (pi.receivers != null) {
                for (ActivityInfo info : pi.receivers) {
                    String actions = info.metaData == null ? null : info.metaData.getString(META_ACTIONS);
                    if (actions == null) continue;
                    IntentFilter filter = new IntentFilter();
                    for (String action : actions.split(",")) {
                        if (action.trim().length() > 0) filter.addAction(action.trim());
                    }
                    BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.name).newInstance();
                    if (registrar.registerReceiver(app, receiver, filter, info)) {
                        registered.add(receiver);
                    }
                }
            }
        } catch (Exception e) {
            error = e;
        }
        final Throwable failure = error;
        Runnable report = new Runnable() {
            @Override
            public void run() {
                if (failure == null) callback.onSuccess(registered);
                else callback.onError(failure);
            }
        };
        if (handler == null) report.run();
        else handler.post(report);
    }

    public static void unregister(Context context, List<BroadcastReceiver> receivers) {
        for (BroadcastReceiver receiver : receivers) {
            context.unregisterReceiver(receiver);
        }
    }
}
