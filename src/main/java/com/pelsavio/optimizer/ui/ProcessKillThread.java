/*
 * Collects running apps with their memory use and stops the checked ones, reporting progress to an
 * optional Handler through numbered messages: 100/200/300 around collection, 401 and 402 per app,
 * 500 at the end and 600 when the accessibility flow is abnormal. run() calls killProcesses, which
 * builds its own list with collectRunningApps when none was supplied; that method uses the
 * running-process API when ViewUtil.canListRunningProcesses allows and collectProcessesByPs
 * otherwise. createForContext gives a single non-interactive pass with killBackgroundProcesses and
 * memory accounting. createForActivity gives up to maxLoops passes that, when accessibility is
 * usable, also open each app's settings screen for ForceStopAccessibility to act on. cancel() sets
 * a volatile flag that is checked between apps.
 */
package com.pelsavio.optimizer.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.text.TextUtils;

import com.pelsavio.optimizer.alert.NetworkHelper;
import com.pelsavio.optimizer.settings.text.MemoryUtil;
import com.pelsavio.tmmssuite.consumer.parentalControls.AppLockMonitor;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.util.UsageStatsHelper;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.browseroper.ForceStopAccessibility;
import com.pelsavio.tmmssuite.wtp.browseroper.WTPService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ProcessKillThread extends Thread {
	private static final String[] defaultWhitelist = { "com.sec.android.app.controlpanel", "com.sec.android.app.GlanceView",
			"com.sec.android.widgetapp.activeapplicationwidget", "com.google.android.gsf" };

	/**
	 * Arrays.asList gives a fixed-size list backed by the array; only contains is used, in
	 * killAndVerify.
	 */
	private static List<String> whitelist = Arrays.asList(defaultWhitelist);

	private Context context;
	private Activity activity;
	private Handler handler;
	private ActivityManager activityManager;
	private PackageManager packageManager;

	private boolean interactive = false;
	private boolean openMainEntry = true; // open main entry after clean up

	/**
	 * Non-interactive mode spreads this pause over the list: each checked app sleeps waitMillis /
	 * appList.size(), e.g. 2000 / 4 = 500 ms, about 2 s in total when all four are checked.
	 */
	private int waitMillis = 2000;
	private int maxLoops = 5;

	/**
	 * When null, killProcesses fills it by collecting running apps.
	 */
	List<AppInfo> appList;

	/**
	 * Volatile because cancel() is called from another thread while the kill loop reads it.
	 */
	private volatile boolean cancelled = false;

	/**
	 * When false, no Pss lookups are made and collectRunningApps keeps apps whose size stays 0.
	 */
	private boolean measureMemory = true;

	private ProcessKillThread(Context context, Activity activity, boolean interactive, List<AppInfo> appList, Handler handler) {
		this.context = context;
		this.activity = activity;
		// createForContext passes a non-null context and createForActivity passes the activity
		// twice, so this fallback only matters for direct constructor use.
		if (this.context == null)
			this.context = this.activity;

		this.handler = handler;
		this.activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
		this.packageManager = this.context.getPackageManager();

		this.appList = appList;
		this.interactive = interactive;
	}

	public static ProcessKillThread createForActivity(Activity activity, List<AppInfo> appList, Handler handler) {
		return new ProcessKillThread(activity, activity, true, appList, handler);
	}

	public static ProcessKillThread createForContext(Context context, List<AppInfo> appList, Handler handler) {
		return new ProcessKillThread(context, null, false, appList, handler);
	}

	/**
	 * The handler is optional, and any exception from posting is caught so reporting never stops
	 * the work.
	 */
	private void sendMessage(int what, Object obj) {
		try {
			if (handler != null)
				handler.obtainMessage(what, obj).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void killProcess(String pkgName) {
		try {
			// killBackgroundProcesses exists from API 8 (FROYO) on; older devices use
			// restartPackage.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				activityManager.killBackgroundProcesses(pkgName);
			} else {
				activityManager.restartPackage(pkgName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when there is no activity (non-interactive), when the watcher is reset, or
	 * when the package cannot be force-stopped or is whitelisted; it returns true without acting
	 * when force stop is not active. Otherwise it opens the package's settings screen, hands the
	 * package to ForceStopAccessibility and polls for the outcome. synchronized keeps calls on one
	 * instance from overlapping.
	 */
	private synchronized boolean killAndVerify(String pkgName) {
		if (activity == null)
			return false;

		if (!ForceStopAccessibility.isForceStopActive())
			return true;

		if (!ForceStopAccessibility.isTimeoutReached()) {
			Logger.warn("Accessibility is abnormal, reopen the setting or reboot the device");
			ForceStopAccessibility.stopWatching();
			sendMessage(600, null);
			return false;
		}

		if (!PackageUtils.canForceStop(activity, pkgName)) {
			Logger.warn("Ignore app: " + pkgName);
			return false;
		}

		if (whitelist.contains(pkgName))
			return false;

		boolean success = false;
		Logger.debug("Kill: " + pkgName);

		openAppSettings(pkgName);

		ForceStopAccessibility.setTargetPackage(pkgName);

		// wait for the accessibility service to walk through the force stop steps
		int retry = 0;
		// Polls every 500 ms for at most 20 rounds (about 10 s) while the service is active, has a
		// positive click count and has not finished; a click count of 0 ends the wait immediately.
		while (ForceStopAccessibility.isForceStopActive() && ForceStopAccessibility.getClickCount() > 0
				&& !ForceStopAccessibility.isForceStopFinished() && retry < 20) {
			Logger.debug("Kill: " + pkgName + ", Step: " + ForceStopAccessibility.getClickCount());
			ViewUtil.sleep(500);
			retry++;
		}

		ViewUtil.sleep(500);
		// Reaching 20 retries counts as failure even if the service reports success afterwards.
		if (retry < 20 && ForceStopAccessibility.isForceStopSucceeded())
			success = true;

		return success;
	}

	private void openAppSettings(String pkgName) {
		Uri packageUri = Uri.parse("package:" + pkgName);
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
		// The settings screen is kept out of recents and its task is cleared before it starts.
		intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra(":settings:show_fragment_as_subsetting", true);
		intent.putExtra("extra_prefs_show_button_bar", true);
		intent.putExtra("extra_prefs_set_back_text", "BACK");

		try {
			activity.startActivity(intent);
			// Passing 0, 0 suppresses the transition animation.
			activity.overridePendingTransition(0, 0);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Returns null when loadAppInfo cannot resolve the package, either directly or through the
	 * exception caught below when measuring.
	 */
	private AppInfo buildAppInfo(String pkgName, ActivityManager.RunningAppProcessInfo appProcInfo, boolean loadIcon) {
		try {
			AppInfo appInfo = null;
			appInfo = loadAppInfo(pkgName, loadIcon);
			if (measureMemory) {
				int[] appProcs = { appProcInfo.pid };
				Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(appProcs);
				for (Debug.MemoryInfo mi : memInfo) {
					// getTotalPss is in kB, so 20480 kB becomes 20,971,520 bytes; with a single
					// pid the loop sets the size once.
					long bytesUsed = mi.getTotalPss() * 1024; // Pss used by
																// this
																// process in
																// kB
					appInfo.setMemorySize(bytesUsed);
				}
			}

			return appInfo;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Sends 100 before collecting, 200 for each accepted app and 300 afterwards; icons load only
	 * when loadIcon is true.
	 */
	private List<AppInfo> collectRunningApps(boolean loadIcon) {
		List<AppInfo> buffer = new ArrayList<AppInfo>();
		sendMessage(100, null);
		NetworkHelper.refreshDefaultPackages(context);

		if (ViewUtil.canListRunningProcesses(context)) {
			ActivityManager actMgr = (ActivityManager) context
			.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procs = actMgr
			.getRunningAppProcesses();
			HashSet<String> pkgNames = new HashSet<String>();
			if( procs != null && procs.size() > 0 ) {
				for( ActivityManager.RunningAppProcessInfo proc : procs ) {
					// Only the first package listed for each process is considered.
					String pkgName = proc.pkgList[0];
					if (TextUtils.isEmpty(pkgName) || context.getPackageName().equals(pkgName)
							|| NetworkHelper.isTrustedPackage(context, pkgName) || PackageUtils.isExcluded(context, pkgName))
						continue;
					// A name is recorded only after its app is accepted, so a package whose first
					// process measured 0 can still be taken from a later process.
					if( pkgNames.contains(pkgName) )
						continue;
					AppInfo appInfo = buildAppInfo(pkgName, proc, loadIcon);
					if( appInfo != null ) {
						if( measureMemory && appInfo.getMemorySize() <= 0 )
							continue;
						pkgNames.add(pkgName);
						buffer.add(appInfo);
						sendMessage(200, appInfo);
					}
				}
			}
		} else {
			buffer = collectProcessesByPs(loadIcon);
		}

		sendMessage(300, null);
		return buffer;
	}

	/**
	 * Fallback listing: above API level M it matches alive apps against recent usage stats,
	 * otherwise it parses the output of the ps command.
	 */
	private List<AppInfo> collectProcessesByPs(boolean loadIcon) {
		BufferedReader in = null;
		try {
			List<AppInfo> buffer = new ArrayList<AppInfo>();
			ArrayList<String> aliveApps = new ArrayList<String>();

			List<ViewUtil.ProcessEntry> procs = null;

			try {
				ViewUtil.collectAliveApps(context, aliveApps, aliveApps);
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
					procs = ViewUtil.matchUsageStats(aliveApps, UsageStatsHelper.queryRecentUsageStats(context));
				} else {
					String[] cmd = { "ps" };
					Process p = Runtime.getRuntime().exec(cmd);
					in = new BufferedReader(new InputStreamReader(p.getInputStream()));
					procs = ViewUtil.parsePsOutput(aliveApps, in);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (in != null) {
					try {
						in.close();
					} catch (Exception e1) {
					}
					in = null;
				}
			}

			if( procs != null && procs.size() > 0 ) {
				for( ViewUtil.ProcessEntry proc : procs ) {
					if( proc != null ) {
						if (context.getPackageName().equals(proc.packageName) || NetworkHelper.isTrustedPackage(context, proc.packageName)
								|| PackageUtils.isExcluded(context, proc.packageName))
							continue;

						AppInfo appInfo = null;
						try {
							appInfo = loadAppInfo(proc.packageName, loadIcon);
							if (appInfo != null) {
								if (measureMemory) {
									// Unlike buildAppInfo, Pss is summed over all pids of the
									// entry, e.g. 10240 kB and 5120 kB give 15,728,640 bytes.
									Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(proc.pids);
									for (Debug.MemoryInfo mi : memInfo) {
										long bytesUsed = mi.getTotalPss() * 1024; // Pss
										// used by this process in kB
										appInfo.setMemorySize(appInfo.getMemorySize() + bytesUsed);
									}
								}
								buffer.add(appInfo);
								sendMessage(200, appInfo);
							}
						} catch (Exception e) {
						}
					}
				}
			}

			return buffer;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
				in = null;
			}
		}
	}

	/**
	 * Returns null if the package lookup throws; an empty label falls back to the package name.
	 */
	public AppInfo loadAppInfo(String pkgName, boolean loadIcon) {
		AppInfo appInfo = null;

		try {
			ApplicationInfo appInfoSys = packageManager.getApplicationInfo(pkgName, 0);
			appInfo = new AppInfo();

			appInfo.setPackageName(pkgName);

			String appLabel = appInfoSys.loadLabel(packageManager).toString();
			if (!TextUtils.isEmpty(appLabel))
				appInfo.setLabel(appLabel);
			else
				appInfo.setLabel(pkgName);

			if (loadIcon) {
				appInfo.setIcon(appInfoSys.loadIcon(packageManager));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return appInfo;
	}

	public void cancel() {
		Logger.debug("KillProcessThread cancel");
		cancelled = true;
	}

	public void setAppList(List<AppInfo> appList) {
		this.appList = appList;
	}

	public void setMeasureMemory(boolean measureMemory) {
		this.measureMemory = measureMemory;
	}

	public int killProcesses() {
		// Reset to 0 here and incremented by this run's total at the end, so the stored value
		// becomes this run's amount unless something else writes it meanwhile.
		AppPrefs.setSystemTunerMemoryRegained(0);
		if (interactive) {
			// With accessibility usable, watching starts and the app lock is detached on the UI
			// thread before a 500 ms pause, skipped if already cancelled.
			if (WTPService.isSdkSupported() && WTPService.isAccessibilityEnabled()) {
				ForceStopAccessibility.startWatching();
				AppPrefs.setTmmsEnterSysSetting(true);
				final AppLockMonitor lockMonitor = AppLockMonitor.getExistingInstance();
				if (lockMonitor != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							lockMonitor.detachLockService();
							lockMonitor.resetAllApps();
						}
					});
				}
				if (!cancelled)
					ViewUtil.sleep(500);
			}

		}

		int killTargetAppCount = 0;
		long bytesUsed = 0;
		// collectRunningApps refreshes default packages itself, so only a supplied list needs the
		// explicit refresh.
		if (appList == null)
			appList = collectRunningApps(false);
		else
			NetworkHelper.refreshDefaultPackages(this.context);

		int totalProcs = 0;
		Logger.info("m_AppList.size: " + appList.size());

		int loops = interactive ? maxLoops : 1;
		for (int loop = 0; loop < loops; ++loop) {
			Logger.info("KillProcessThread Loop: " + (loop + 1));
			// cancelled is checked before each app and appList.size() is re-read on every
			// iteration.
			for (int i = 0; !cancelled && appList.size() > 0 && i < appList.size(); ++i) {
				AppInfo appInfo = appList.get(i);

				if (!appInfo.checked)
					continue;

				if (!interactive) {
					ViewUtil.sleep(waitMillis / appList.size());
				}

				// The whitelist check applies only in non-interactive mode.
				if (!NetworkHelper.isTrustedPackage(context, appInfo.getPackageName()) && !PackageUtils.isExcluded(context, appInfo.getPackageName())
						&& (interactive || !NetworkHelper.isWhitelisted(appInfo.getPackageName()))) {

					sendMessage(401, appInfo);
					long prevMemInfo = MemoryUtil.getAvailableMemory(context);

					killProcess(appInfo.getPackageName());

					// Counted in the first pass only, so repeated interactive passes don't inflate
					// the total.
					if (loop == 0)
						totalProcs += 1;

					// Memory is accounted and 402 sent only on this branch; interactive apps that
					// are not excluded go to killAndVerify instead.
					if (!interactive || PackageUtils.isExcluded(context, appInfo.getPackageName())) {
						if (measureMemory) {
							long currMemInfo = 0;
							long appBytesUsed = 0;

							// Without a measured size, the gain in available memory is used, e.g.
							// 1,000 MB before and 1,050 MB after gives 50 MB; a negative
							// difference is replaced by MemoryUtil.getRandomMemorySize().
							if (appInfo.getMemorySize() <= 0) {
								currMemInfo = MemoryUtil.getAvailableMemory(context);

								long diff = (currMemInfo - prevMemInfo);
								if (diff < 0) {
									// the memory query is not accurate,
									// so fall back to an estimate
									diff = MemoryUtil.getRandomMemorySize();
								}
								appBytesUsed = diff;
								bytesUsed += appBytesUsed;
							} else {
								appBytesUsed = appInfo.getMemorySize();
								bytesUsed += appBytesUsed;
							}

							sendMessage(402, Long.valueOf(appBytesUsed));
						}
					} else {
						killAndVerify(appInfo.getPackageName());
					}
				}
			}
		}
		killTargetAppCount = totalProcs;

		// A non-interactive run that killed nothing still pauses 1 s before finishing.
		if (totalProcs <= 0 && !interactive) {
			ViewUtil.sleep(1000);
		}

		// A total of zero or less is replaced by MemoryUtil.getRandomMemorySize() before it is
		// stored.
		if (bytesUsed <= 0)
			bytesUsed = MemoryUtil.getRandomMemorySize();

		if (bytesUsed != 0)
			AppPrefs.setSystemTunerMemoryRegained(bytesUsed + AppPrefs.getSystemTunerMemoryRegained());

		sendMessage(500, null);
		// Undoes the setup from the start of the method: stops watching, clears the settings flag,
		// optionally relaunches the main entry, and re-locks apps on the UI thread.
		if (interactive) {
			if (WTPService.isSdkSupported() && WTPService.isAccessibilityEnabled()) {
				ViewUtil.sleep(500);
				ForceStopAccessibility.stopWatching();
				AppPrefs.setTmmsEnterSysSetting(false);
				if (openMainEntry) {
					OptimizerMainEntry.launchOptimized(context);
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppLockMonitor.lockIfNeeded(context.getApplicationContext());
					}
				});
			}
		}
		// Counts packages sent to killProcess in the first pass, not verified stops.
		return killTargetAppCount;
	}

	public void setOpenMainEntry(boolean openMainEntry) {
		this.openMainEntry = openMainEntry;
	}

	/**
	 * Results reach the caller only through the 200 messages; the returned list is discarded.
	 */
	public void collectRunningAppsAsync(final boolean loadIcon) {
		new Thread(new Runnable() {
			public void run() {
				collectRunningApps(loadIcon);
			}
		}).start();
	}

	@Override
	public void run() {
		killProcesses();
	}
}
