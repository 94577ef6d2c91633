/*
 * Runs a SIM identity check as a scan task. It compares the IMSI stored in SimLockSettings with
 * the one read now and fires registered actions through their DataKeys. execute starts a worker
 * thread that acts only while the state is Running. The thread reads both IMSIs, clears the
 * airplane-mode flag, picks a branch and finishes with setStatus(2). Inside each branch the
 * actions fire in order: log, then lock, then the add or remove record.
 */
package com.pelsavio.tmmssuite.simcheck;

import android.text.TextUtils;

import com.pelsavio.tmmssuite.core.app.AppTask.ScanState;
import com.pelsavio.tmmssuite.core.app.base.BaseScanTask;
import com.pelsavio.tmmssuite.core.base.Action;
import com.pelsavio.tmmssuite.core.base.DataKey;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.sys.preference.BasePreference;
import com.pelsavio.tmmssuite.encrypt.TmEncrypt;
import com.pelsavio.tmmssuite.simlock.SimLockSettings;

public class SimCheckTask extends BaseScanTask {
    public static final DataKey<Action> insertSimLogAction = new DataKey<>("InsertSimLockLogAction");
    public static final DataKey<Action> lockDeviceAction = new DataKey<>("LockDeviceAction");
    public static final DataKey<Action> unlockDeviceAction = new DataKey<>("UnlockDeviceAction");

    public static final DataKey<Action> removeSimCardAction = new DataKey<>("RemoveSimCardAction");
    public static final DataKey<Action> addNewSimCardAction = new DataKey<>("AddNewSimCardAction");

    public static final DataKey<Action> keyPostSimCardCheckAction = new DataKey<>("KeyPostSimCardCheckAction");

    @Override
    protected void execute() {
        // The work goes to its own thread because SimUtils can block for roughly 190 seconds: 90
        // polls plus 5 tries, each 2 seconds apart.
        super.execute();
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Logger.verbose("SIM check task begin to run.");

                        if (getState() == ScanState.Running) {
                            BasePreference preferences = SimLockSettings.getInstance();
                            String oldImsi = preferences.get(SimLockSettings.imsiKey);
                            String newImsi = SimUtils.getSubscriberIdWithRetry();
                            // Reset to false on every run, before any branching.
                            preferences.set(SimLockSettings.airPlaneModeSetting, false);

                            if (!TextUtils.isEmpty(newImsi)) {
                                Logger.info(newImsi != null && !newImsi.equals("") ? "get newIMSI = " + TmEncrypt.encryptStr(newImsi, newImsi.length()) : "get newIMSI is null");

                                // No stored IMSI means a first insertion: the new IMSI is saved
                                // and only addNewSimCardAction fires, with no lock.
                                if (TextUtils.isEmpty(oldImsi)) {
                                    Logger.verbose("SIM card is inserted");

                                    preferences.set(SimLockSettings.imsiKey, newImsi);
                                    performAction(addNewSimCardAction);

                                } else if (!SimUtils.isSameImsi(oldImsi, newImsi)) {
                                    Logger.verbose("SIM card is replaced");
                                    performAction(insertSimLogAction);
                                    performAction(lockDeviceAction);
                                    performAction(addNewSimCardAction);

                                } else {
                                    // Same card: the device is unlocked only when the lock setting
                                    // is on.
                                    if (preferences.get(SimLockSettings.lockSimSetting)) {
                                        performAction(unlockDeviceAction);
                                    }
                                    performAction(keyPostSimCardCheckAction);
                                }
                            } else if (!TextUtils.isEmpty(oldImsi)) {
                                Logger.info("sim card removed");
                                performAction(insertSimLogAction);
                                performAction(lockDeviceAction);
                                performAction(removeSimCardAction);

                            } else {
                                performAction(keyPostSimCardCheckAction);
                            }

                            // Reached after every branch except the wrong-state one, which never
                            // sets a status.
                            setStatus(2);
                        } else {
                            Logger.debug("task launch failed due to wrong State:" + getState().toString());
                        }
                    }
                }
        ).start();
    }

    @Override
    protected void cancel() {
        // Only logs, so a check thread that has started keeps running.
        Logger.error("user want to cancel this task, but we not implement cancel yet.");
        return;
    }
}
