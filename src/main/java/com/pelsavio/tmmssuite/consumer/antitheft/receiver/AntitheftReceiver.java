/*
 * Dispatches anti-theft broadcasts. LOCK starts a local lock, UNLOCK ends one, and the WIPE action
 * wipes the device. A confirmed remote command runs the matching lock, wipe, locate, scream,
 * app-freeze or Wi-Fi action. The static locking flag stops a second lock until an UNLOCK clears
 * it. The static fromUninstall flag carries uninstall-protection state from LOCK to UNLOCK.
 * fromSimLock is read again from each broadcast and handed to LockPhoneThread.
 */
package com.pelsavio.tmmssuite.consumer.antitheft.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.optimizer.ui.RunningAppsActivity;
import com.pelsavio.tmmssuite.consumer.MainService;
import com.pelsavio.tmmssuite.consumer.antitheft.location.AntitheftHelper;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.LocationUploader;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.LockPhoneThread;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.LockPreparer;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.LockScreenUIService;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.ScreamActivity;
import com.pelsavio.tmmssuite.consumer.antitheft.wipe.WipeExecutor;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminUtil;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.featurelocker.FeatureUnsupportException;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.ConfirmCommandRequest;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.SubscriberInfo;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class AntitheftReceiver extends BroadcastReceiver {
	private static final String TAG = LogTagUtil.getTag(AntitheftReceiver.class);

	/**
	 * Set on each LOCK broadcast; the next UNLOCK reads it to remove device admin, then clears it.
	 */
	public static boolean fromUninstall = false;
	/**
	 * Reset at the start of every onReceive and then taken from the "sim_lock" extra.
	 */
	public static boolean fromSimLock = false;

	/**
	 * True from a started lock until an UNLOCK clears it; while true, startLock and the LOCK
	 * action do nothing.
	 */
	private static boolean locking = false;

	/**
	 * Returns early if a lock is running. A lock that is not from uninstall protection also needs
	 * device admin or a locked screen, and every lock needs the app's permissions. Then it records
	 * the snoop-camera source, writes lock preferences and starts LockPhoneThread.
	 */
	private synchronized void startLock(Context context, boolean fromPortal, boolean fromUninstall, boolean fromSim) {
		Logger.info(TAG, "startLock, from protal:"+fromPortal+",fromUninstall: "+fromUninstall+", fromSim: "+fromSim);
		String source;

		if (locking) {
			Logger.info(TAG, "locking");
			return;
		}

		Context app = AppContextProvider.getContext(AppContextHolder.appContext);
		// Lock only with device admin granted or a locked screen, unless triggered by uninstall protection
        if (!fromUninstall && !(PermissionUtil.isDeviceAdminGranted(app) || ViewUtil.isScreenLocked())) {
            return;
        }

        if (!PermissionUtil.isPermissionGranted(app)) {
            return;
        }

		// Set before any work so a LOCK arriving during setup is rejected.
		locking = true;

		// Source priority is portal, then uninstall, then SIM; if none applies, the stored source
		// is left unchanged.
		if (fromPortal) {
			source = "from_portal";
			AppPrefs.setSnoopCameraSource(source);
		} else if (fromUninstall) {
			source = "from_uninstall_protection";
			AppPrefs.setSnoopCameraSource(source);
		} else if (fromSim) {
			source = "from_sim_lock";
			AppPrefs.setSnoopCameraSource(source);
		}
        LockPreparer.prepare();
		LockPhoneThread lockPhoneThread = new LockPhoneThread(context);
		Thread phoneThread = new Thread(lockPhoneThread);
		if (phoneThread != null) {
			Logger.info(TAG, "startLock_2");
			// Preferences are bound to the context before the lock flags below are written.
			AppPrefs.init(context);
			if (fromPortal) {
				AppPrefs.setLock(true);
				AppPrefs.setLockSim(false);
			}
			

			try {
                // An uninstall-triggered lock sets the lock flags only when device admin is
                // inactive; on API 7 the exception is printed and the flags are left alone.
                if (fromUninstall && !AntitheftHelper.isDeviceAdminActive()) {
                    AppPrefs.setLock(true);
                    AppPrefs.setLockSim(false);
                }
            } catch (FeatureUnsupportException e) {
                e.printStackTrace();
            }
			
			
			// Runs last, so a SIM lock leaves both lock and SIM-lock flags true.
			if (fromSim) {
				AppPrefs.setLock(true);
				AppPrefs.setLockSim(true);
			}
			LockPhoneThread.userInBackground = false;
			// Copies the class field set in onReceive, not the fromSim parameter; on the LOCK path
			// they hold the same value.
			LockPhoneThread.fromSimLock = fromSimLock;
			
			phoneThread.start();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (null == context || null == intent || null == intent.getAction()) {
			return;
		}

		String action = intent.getAction();

		Logger.info(TAG, "onReceive, action " + intent.getAction());
		// Cleared so a broadcast without extras is not treated as a SIM lock left over from an
		// earlier one.
		fromSimLock = false;
		boolean fromUninstall = false;
		if (null != intent.getExtras()) {
			fromUninstall = intent.getExtras().getBoolean(
					"uninstall", false);
			fromSimLock = intent.getExtras().getBoolean(
					"sim_lock", false);
		}

        // When the feature is disabled, only uninstall-protection locks and UNLOCK get through.
        if (!FeatureGate.isEnabled(context, FeatureGate.FeatureType.LOST_DEVICE_PROTECTION) && (!fromUninstall) &&
            (!"com.pelsavio.tmmssuite.UNLOCK".equals(action))) {
            Logger.info(TAG, "feature is disabled!");
            return;
        }
        // Every action, UNLOCK included, is dropped while this Android user is in the background.
        if (!LockPhoneThread.userInForeground) {
            Logger.info(TAG, "AntitheftReceiver does nothing because the user go background");
            return;
        }
		AppPrefs.init(context);
		NetworkJobManager networkJobManager = NetworkJobManager.getInstance(context);
		String transitionID;
		String cmd;

		if ("com.pelsavio.tmmssuite.LOCK".equals(action)) {
			if (!networkJobManager.isLogin()) {
				return;
			}
			if (locking) {
				Logger.error(TAG, "already locking, don't start a new lock");
				return;
			}
			Logger.info(TAG, "is Lock from SIMCard " + fromSimLock);
			boolean isLockFromUninstall = fromUninstall;
			// Kept statically because the matching UNLOCK arrives in a later broadcast.
			AntitheftReceiver.fromUninstall = isLockFromUninstall;
			Logger.info(TAG, "is Locck from uninstall protection " + isLockFromUninstall);
			startLock(context, false, isLockFromUninstall, fromSimLock);
			return;
		} else if ("com.pelsavio.tmmssuite.UNLOCK".equals(action)) {
			AppPrefs.setLock(false);
			AppPrefs.setLockSim(false);
			LockPhoneThread.userInBackground = true;
			Logger.info(TAG, "isLocking: " + locking);
			LockScreenUIService.dismiss();

			// Device admin is removed only when the last lock came from uninstall protection.
			if (AntitheftReceiver.fromUninstall) {
			    DeviceAdminUtil.removeAdmin(context);
				AntitheftReceiver.fromUninstall = false;
			}

			// Follow-up steps run only if a lock was running. If a portal LOCK stored a
			// transaction id, it is sent back with startDeviceUnlock and then cleared.
			if (locking) {
				locking = false;
				LockPhoneThread.stopLock(context);
				SubscriberInfo.saveSubscriberId(context, true, null);
				networkJobManager.startChangeSuperKey(true);
				transitionID = AppPrefs.getTransitionId();
				if (transitionID != null) {
					Logger.info(TAG, "unlock, send back transion id:" + transitionID);
					networkJobManager.startDeviceUnlock(true, transitionID);
					AppPrefs.setTransitionId(null);
					return;
				}
			}
			return;
		} else if ("com.pelsavio.tmmssuite.ConfirmCommandRequest.succ".equals(action)) {

			// The confirmed command is read from the job result in the extras; a missing result,
			// command or command string ends handling.
			JobResult jobResult = JobResult.getJobResult(intent.getExtras());
			if (jobResult == null) {
				return;
			}

			ConfirmCommandRequest.RemoteCommand rcmd = (ConfirmCommandRequest.RemoteCommand) jobResult.result;
			if (rcmd == null) {
				return;
			}

			cmd = rcmd.commandString;
			if (cmd == null) {
				return;
			}

			String mid = rcmd.transactionID;
			Logger.info(TAG, "command:" + cmd);
			if (cmd.equals("LOCK")) {
				if (!AppPrefs.getCanLock()) {
					return;
				}

				// Stored so the later UNLOCK can report this transaction id back.
				AppPrefs.setTransitionId(mid);
				startLock(context, true, false, false);
				return;
			} else if (cmd.equals("WIPE")) {
				if (!AppPrefs.getCanWipeFlag()) {
					return;
				}

				// Only flags the wipe. Control then leaves the if-chain and reaches
				// WipeExecutor.startWipe at the end, the same call the WIPE action makes.
				AppPrefs.setNeedWipe(true);
			} else if (cmd.equals("LOCATE")) {
				// With locating allowed, a real upload is sent with the command's transaction id
				// and trigger "ED000"; otherwise an empty location is sent for the same id.
				if (AppPrefs.getLocate()) {
					Intent i = new Intent(context,
                            LocationUploader.class);
                    i.putExtra("KEY_MID", mid);
					i.putExtra("TriggerEvent", "ED000");
					LocationUploader.handleUploadIntent(i, context);
					return;
				}
                LocationUploader.uploadEmptyLocation(networkJobManager, mid, "1",
                    "ED000", true);
                return;
			} else if (cmd.equals("SCREAM")) {
				if (AppPrefs.getScream()) {
					Intent screamActivity = new Intent(context,
                            ScreamActivity.class);
                    screamActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(screamActivity);
				}
				return;
			} else if (cmd.equals("RESET_PASSWORD")) {
				//No thing todo.
				return;
			} else if(cmd.equals("FREEZE_APP")) {
                String packageName = MainService.getBillingAgent().getReportedPackage();
                Logger.error(TAG, "Suspicious package: " + packageName);
                RunningAppsActivity.launchOptimize(context, true, true);
                return;
            } else if (cmd.equals("TURNONWIFI")) {
                // The Wi-Fi command acts only when canUseLdpPremium is true; either way handling
                // ends here.
                if (AntitheftHelper.canUseLdpPremium()) {
                    AntitheftHelper.enableWifi();
                    return;
                } else {
                	return;
                }
            }else {
				return;
			}
		} else if (!"com.pelsavio.tmmssuite.WIPE".equals(action)) {
			return;
		}
		WipeExecutor.startWipe();
	}
}
