/*
 * Connects SIM-change and device-state monitoring to the app's anti-theft reactions.
 * registerSimListeners binds six Action callbacks to the keys of a new SimCheckTask and then
 * starts it. registerStateListeners does the same for a StateActionRegistry with a single
 * admin-state action. Each Action is built by a getter on its first call and cached in a static
 * field, so later registrations reuse the same instances. The actions look up the application
 * Context only when they run, then read or update AppPrefs, send broadcasts limited to this app's
 * package, or upload location data.
 */
package com.pelsavio.tmmssuite.consumer.antitheft.simlock;

import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.monitor.state.StateActionRegistry;
import com.pelsavio.tmmssuite.consumer.antitheft.location.AntitheftHelper;
import com.pelsavio.tmmssuite.consumer.antitheft.receiver.UploadRebootLocationReceiver;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.LocationUploader;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.base.Action;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminUtil;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.simcheck.SimCheckTask;
import com.pelsavio.tmmssuite.supporttool.deviceinfo.DeviceInfoReporter;
import com.pelsavio.tmmssuite.supporttool.transport.LogCollector;
import com.pelsavio.tmmssuite.util.SubscriberInfo;

public class SimLockEvents {
    public static void registerSimListeners() {
        SimCheckTask checkTask = new SimCheckTask();
        // All actions are bound before start() so each key already has its handler when the task
        // first runs.
        checkTask.setAction(SimCheckTask.  insertSimLogAction, getSendLogAction());
        checkTask.setAction(SimCheckTask.lockDeviceAction, getLockAction());
        checkTask.setAction(SimCheckTask.  unlockDeviceAction, getUnlockAction());
        checkTask.setAction(SimCheckTask.   removeSimCardAction, getSimRemovedAction());
        checkTask.setAction(SimCheckTask.   addNewSimCardAction, getNewSimAction());
        checkTask.setAction(SimCheckTask.    keyPostSimCardCheckAction, getRebootUploadAction());

        // Starts the task only after every setAction call above, since handlers added later would
        // miss events the task handles on start.
        checkTask.start();
        
     }
    
    public static void registerStateListeners() {
        StateActionRegistry stateRegistry = new StateActionRegistry();
        // The only binding here stores the device-admin state for the registry under
        // keyAdminActive.
        stateRegistry.setAction(StateActionRegistry.     checkAdminAction, getSimStateAction());
        
        stateRegistry.start();
    }
    
    /**
     * Cached instance returned by getLockAction; it is built on the first call and reused by every
     * later registration.
     */
    private static Action lockAction;
    private static Action getLockAction() {
        if (lockAction != null) {
            return lockAction;
        }
        lockAction = new Action() {
            @Override
            public boolean execute() {
                Context context = AppContextProvider.get(AppContextHolder.appContext);
                // AppPrefs is initialised with the current context before the sim-watch flag is
                // read.
                AppPrefs.init(context);
                // The lock broadcast goes out only when sim watch is on, but the action reports
                // true in both cases.
                if(AppPrefs.isSimWatchOn()){
                    Intent intent = new Intent("com.pelsavio.tmmssuite.LOCK");
                    // Setting both a category and the package to this app's name means only
                    // receivers in this app whose filter includes that category match the
                    // broadcast.
                    intent.addCategory(context.getPackageName());
                    intent.setPackage(context.getPackageName());
                    // Marks the lock request with sim_lock=true for the receiving side.
                    intent.putExtra("sim_lock", true);
                    context.sendBroadcast(intent);
                }
                return true;
            }
        };
        return lockAction;
    }
    
    private static Action unlockAction;
    private static Action getUnlockAction() {
        if (unlockAction != null) {
            return unlockAction;
        }
        unlockAction = new Action() {
            @Override
            public boolean execute() {
                Context context = AppContextProvider.get(AppContextHolder.appContext);
                // The lock-SIM preference is cleared before the unlock broadcast, and this happens
                // whether or not sim watch is on.
                AppPrefs.setLockSim(false);
                Intent intent = new Intent("com.pelsavio.tmmssuite.UNLOCK");
                intent.addCategory(context.getPackageName());
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
                return true;
            }
        };
        return unlockAction;
    }
    
    private static Action sendLogAction;
    private static Action getSendLogAction() {
        if (sendLogAction != null) {
            return sendLogAction;
        }
        sendLogAction = new Action() {
            @Override
            public boolean execute() {
                Context context = AppContextProvider.get(AppContextHolder.appContext);
                // Collect mode is switched on before the broadcast that starts the log collection
                // task.
                LogCollector.setCollectMode(true);
                Intent intent = new Intent(
                        "com.pelsavio.tmmssuite.supporttool.TMMS_LOG_COLLECT_TASK");
                // Tags the collection with the code "SimLock" under DeviceInfoReporter.tCodeKey.
                intent.putExtra(DeviceInfoReporter.tCodeKey, "SimLock");
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
                return true;
            }
        };
        return sendLogAction;
    }
    
    private static Action simRemovedAction;
    private static Action getSimRemovedAction() {
        if (simRemovedAction != null) {
            return simRemovedAction;
        }
        simRemovedAction = new Action() {
            @Override
            public boolean execute() {
                Context c = AppContextProvider.get(AppContextHolder.appContext);
                AppPrefs.init(c);
                // With sim watch off, the stored IMSI is reset to empty; with it on, the stored
                // value is left unchanged.
                if (!AppPrefs.isSimWatchOn()) {
                    AppPrefs.setSimImsi("");
                }
                // Clears the pending SIM-check flag whatever the sim-watch setting is.
                AppContextProvider.set(AppContextHolder.simCheckPending, false);
                // A location upload with event code "ED003" happens only while the LDP service is
                // active.
                if (AntitheftHelper.isLdpServiceActive()) {
                    Logger.info("upload location data, trigger event Sim Removal");
                    LocationUploader.uploadLocation(AppContextProvider
                            .get(AppContextHolder.appContext),
                            "ED003");
                }
                return true;
            }
        };
        return simRemovedAction;
    }
    
    private static Action newSimAction;
    private static Action getNewSimAction() {
        if (newSimAction != null) {
            return newSimAction;
        }
        newSimAction = new Action() {
            @Override
            public boolean execute() {
                Context context = AppContextProvider.get(AppContextHolder.appContext);
                AppPrefs.init(context);
                if (!AppPrefs.isSimWatchOn()) {
                    // With sim watch off, the stored IMSI is replaced by the current subscriber
                    // ID; with it on, the old value stays.
                    AppPrefs.setSimImsi(SubscriberInfo.getSubscriberId(context));
                }
                AppContextProvider.set(AppContextHolder.simCheckPending, false);
                if (AntitheftHelper.isLdpServiceActive()) {
                    Logger.info("upload location data, trigger event New Sim Added");
                    // Same upload path as SIM removal, but with event code "ED004".
                    LocationUploader.uploadLocation(AppContextProvider.get(AppContextHolder.appContext), "ED004");
                }
                return true;
            }
        };
        return newSimAction;
    }
    
    private static Action rebootUploadAction;
    private static Action getRebootUploadAction() {
        if (rebootUploadAction != null) {
            return rebootUploadAction;
        }
        rebootUploadAction = new Action() {
            @Override
            public boolean execute() {
                // Hands the upload to UploadRebootLocationReceiver using the application context.
                UploadRebootLocationReceiver.upload(AppContextProvider.get(AppContextHolder.appContext));
                return true;
            }
        };
        return rebootUploadAction;
    }
    
    private static Action simStateAction;
    private static Action getSimStateAction() {
        if (simStateAction != null) {
            return simStateAction;
        }
        simStateAction = new Action() {
            @Override
            public boolean execute() {
                boolean adminActive = DeviceAdminUtil.isAdminActive(AppContextProvider.get(AppContextHolder.appContext));
                // Writes the current admin-active boolean into the action's inherited data map
                // under the registry's keyAdminActive key.
                data.set(StateActionRegistry.keyAdminActive, adminActive);
                return true;
            }
        };;
        return simStateAction;
    }
}
