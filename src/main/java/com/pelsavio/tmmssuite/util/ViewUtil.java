package com.pelsavio.tmmssuite.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.usage.UsageStats;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.app.NavUtils;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.UnderlineSpan;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.billingsecurity.ui.PayGuardShortCutActivity;
import com.pelsavio.optimizer.ui.OptimizerMainEntry;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.ext.wtp.ids.ResourceIds;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers for views, windows, notifications, receivers, device checks and text. Several
 * names stand for one job: each alias calls the one body of its group.
 */
public class ViewUtil {

	public static final int defaultStatusBarResource = 0;

	// Job results and the app's own events go through the in-process broadcast manager.
	private static final boolean LOCAL_BROADCAST = true;

	private static String sProcessName;

	/** How loudly a notification asks for attention. */
	public enum AlertLevel { NOTIFICATION, CAUTION }

	/** One running app: its package, process name and the pids found for it. */
	public static class ProcessEntry {
		public String packageName;
		public String processName;
		public int[] pids;
	}

	private static Context appContext() {
		return AppContextProvider.getContext(AppContextHolder.context);
	}

	// ---- state ----

	public static void initDefaults() {
		sProcessName = null;
	}

	public static void reset() {
		initDefaults();
	}

	// ---- platform versions ----

	public static boolean isAndroidOreoOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	public static boolean isOreoOrLater() { return isAndroidOreoOrLater(); }

	public static boolean isOreoOrAbove() { return isAndroidOreoOrLater(); }

	public static boolean isAtLeastOreo() { return isAndroidOreoOrLater(); }

	public static boolean isAndroidOOrLater() { return isAndroidOreoOrLater(); }

	public static String getPlatformVersion() {
		return Build.VERSION.RELEASE;
	}

	public static boolean isPlatformSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	// Background services must run in the foreground from Oreo on.
	public static boolean isForegroundRequired() {
		return isAndroidOreoOrLater();
	}

	public static boolean isForegroundServiceRequired() { return isForegroundRequired(); }

	public static boolean isForegroundServiceAllowed() { return isForegroundRequired(); }

	public static boolean isForegroundServiceEnabled(Context context) { return isForegroundRequired(); }

	// A foreground service shows its ongoing notification, so it is on by default there.
	public static boolean shouldShowTball() { return isForegroundRequired(); }

	// Before Marshmallow the overlay permission is granted at install, so the lock screen can
	// always be drawn.
	public static boolean isOverlayAllowedByDefault() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
	}

	public static boolean isOverlayNotRequired() { return isOverlayAllowedByDefault(); }

	public static boolean isLockCapable() { return isOverlayAllowedByDefault(); }

	public static boolean hasDefaultLockSupport() { return isOverlayAllowedByDefault(); }

	public static boolean isSpecialDevice() { return isOverlayAllowedByDefault(); }

	// Usage access exists from Lollipop on; older systems list tasks without it.
	public static boolean isUsageStatsExempt() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean skipUsageStatsCheck() { return isUsageStatsExempt(); }

	// Other apps' processes are listed only before Android 5.1.
	public static boolean canGetRunningAppProcesses(Context context) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1;
	}

	public static boolean canListRunningProcesses(Context context) { return canGetRunningAppProcesses(context); }

	public static boolean canUseRunningProcesses(Context context) { return canGetRunningAppProcesses(context); }

	public static boolean isFreezeAppSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean hasTranslucentStatusBar() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	// Before Lollipop the system bars can't take a colour, so they are drawn black.
	public static boolean needsBlackSystemBars() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	}

	// Android 7.x drops a process that posts a broken foreground notification.
	public static boolean needsRemoteServiceWorkaround() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
	}

	public static boolean useLocalBroadcast() {
		return LOCAL_BROADCAST;
	}

	public static boolean isLocalReceiverEnabled() { return useLocalBroadcast(); }

	// ---- edition ----

	public static boolean isFreeEdition(Context context) {
		return false;
	}

	public static boolean isRestrictedMode(Context context) { return isFreeEdition(context); }

	public static boolean shouldHidePcSection(Context context) { return isFreeEdition(context); }

	public static boolean isChatSupportAllowed(Context context) {
		return !isFreeEdition(context);
	}

	public static boolean isChatSupportAvailable(Context context) { return isChatSupportAllowed(context); }

	public static boolean isChatSupported(Context context) { return isChatSupportAllowed(context); }

	// ---- device ----

	public static boolean isManufacturer(String brand) {
		return brand.equalsIgnoreCase(Build.MANUFACTURER) || brand.equalsIgnoreCase(Build.BRAND);
	}

	// An empty or null model matches every model of the brand.
	public static boolean isManufacturer(String brand, String model) {
		return isManufacturer(brand) && (TextUtils.isEmpty(model) || model.equalsIgnoreCase(Build.MODEL));
	}

	public static boolean isBrandMatch(String brand, String model) { return isManufacturer(brand, model); }

	public static boolean isDeviceModel(String brand, String model) { return isManufacturer(brand, model); }

	public static boolean isBlackDevice(String brand, String model) { return isManufacturer(brand, model); }

	public static boolean isSonyDevice() { return isManufacturer("sony"); }

	public static boolean isTabletDevice() {
		return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean isWatchDevice() {
		return (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
				== Configuration.UI_MODE_TYPE_WATCH;
	}

	public static boolean isPhoneDevice(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public static boolean isPhone() { return isPhoneDevice(appContext()); }

	public static boolean isDeviceRegistered(Context context) {
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1) != 0;
	}

	public static boolean isDeviceRooted() {
		String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
		for (String path : paths) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return Build.TAGS != null && Build.TAGS.contains("test-keys");
	}

	public static boolean isUsbDebuggingEnabled(Context context) {
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
	}

	@SuppressWarnings("deprecation")
	public static boolean isUnknownSourceEnabled(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return context.getPackageManager().canRequestPackageInstalls();
		}
		return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) != 0;
	}

	public static boolean isScreenLockSet(Context context) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return km != null && km.isKeyguardSecure();
	}

	public static boolean isScreenLocked(Context context) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return km != null && km.isKeyguardLocked();
	}

	public static boolean isScreenLocked() { return isScreenLocked(appContext()); }

	public static boolean isKeyguardLocked(Context context) { return isScreenLocked(context); }

	public static boolean isScreenUnlocked(Context context) { return !isScreenLocked(context); }

	// Overlays are looked for only while the user can see and use the screen.
	public static boolean shouldSkipDetection(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm == null || !pm.isInteractive() || isScreenLocked(context);
	}

	// The battery screen names the apps that drain it, which needs usage access.
	public static boolean isBatteryMonitoringAllowed(Context context) {
		return PermissionUtil.hasUsageAccess(context);
	}

	// The lock screen is showing: the Wi-Fi check and its alert wait until the user unlocks.
	public static boolean isScreenOn(Context context) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return km != null && km.isKeyguardLocked();
	}

	public static boolean isSplashAnimationDisabled(Context context) {
		return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
	}

	public static boolean isFingerprintSupported() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		FingerprintManager fm = (FingerprintManager) appContext().getSystemService(Context.FINGERPRINT_SERVICE);
		return fm != null && fm.isHardwareDetected();
	}

	public static boolean isFingerprintHardwareAvailable() { return isFingerprintSupported(); }

	public static boolean hasEnrolledFingerprints() {
		if (!isFingerprintSupported()) {
			return false;
		}
		FingerprintManager fm = (FingerprintManager) appContext().getSystemService(Context.FINGERPRINT_SERVICE);
		return fm.hasEnrolledFingerprints();
	}

	public static boolean hasFingerprintEnrolled() { return hasEnrolledFingerprints(); }

	public static boolean hasRemovableSdCard() {
		return Environment.isExternalStorageRemovable()
				&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// The battery warms the phone: 25 °C at a full 4.2 V, a degree more per 20 mV above it.
	public static double estimateTemperature(int voltageMillis) {
		return 25.0D + (voltageMillis - 4200) / 20.0D;
	}

	// Reads the first thermal zone in millidegrees; -1 when it can't be read.
	public static double getCpuTemperature() {
		String raw = readFile("/sys/class/thermal/thermal_zone0/temp", false);
		try {
			double value = Double.parseDouble(raw.trim());
			return value > 1000 ? value / 1000.0D : value;
		} catch (Exception e) {
			return -1.0D;
		}
	}

	public static String getMacAddress(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm == null || wm.getConnectionInfo() == null ? "" : wm.getConnectionInfo().getMacAddress();
	}

	public static String getLanguage(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	public static String getProcessName(Context context, int pid) {
		if (pid == Process.myPid() && sProcessName != null) {
			return sProcessName;
		}
		String name = null;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procs = am == null ? null : am.getRunningAppProcesses();
		if (procs != null) {
			for (ActivityManager.RunningAppProcessInfo proc : procs) {
				if (proc.pid == pid) {
					name = proc.processName;
					break;
				}
			}
		}
		if (name == null) {
			String cmdline = readFile("/proc/" + pid + "/cmdline", false);
			name = TextUtils.isEmpty(cmdline) ? null : cmdline.trim();
		}
		if (pid == Process.myPid()) {
			sProcessName = name;
		}
		return name;
	}

	public static String getAppDataDir(Context context) {
		return context.getApplicationInfo().dataDir + File.separator;
	}

	public static String getFilesDirPath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	public static long getDefaultStartTime(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			return System.currentTimeMillis();
		}
	}

	public static long getVolumeId(String path) {
		try {
			return android.system.Os.stat(path).st_dev;
		} catch (Exception e) {
			return 0;
		}
	}

	// ---- network ----

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isNetworkConnected(Context context) { return isNetworkAvailable(context); }

	public static boolean isNetworkReady(Context context) { return isNetworkAvailable(context); }

	// The user has already agreed to let the app run a VPN.
	public static boolean isVpnEligible(Context context) {
		return VpnService.prepare(context) == null;
	}

	// Private Wi-Fi protection: the separate app is installed and its VPN is up.
	public static boolean isPwpOn(Context context) {
		if (!isAppInstalled("com.pelsavio.wifiprotection", context) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities nc = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
		return nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
	}

	public static boolean isPwpEnabled(Context context) { return isPwpOn(context); }

	public static String resolveHost(String host) {
		try {
			return InetAddress.getByName(host).getHostAddress();
		} catch (Exception e) {
			return null;
		}
	}

	public static String formatIpAddress(int ip) {
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
	}

	// HMAC-SHA256 of the data under the key, Base64 without line breaks.
	public static String computeMac(String key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
			return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	// ---- packages and processes ----

	public static boolean isAppInstalled(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isPackageInstalled(String packageName, Context context) { return isAppInstalled(packageName, context); }

	public static boolean isAppAvailable(String packageName, Context context) { return isAppInstalled(packageName, context); }

	public static boolean isPackageHidden(String packageName, Context context) {
		try {
			return !context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
		} catch (Exception e) {
			return true;
		}
	}

	public static String getDefaultSmsPackage(Context context) {
		return Telephony.Sms.getDefaultSmsPackage(context);
	}

	public static List<ResolveInfo> queryActivities(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(packageName);
		return context.getPackageManager().queryIntentActivities(intent, 0);
	}

	public static List<ResolveInfo> queryIntentActivities(Context context, String packageName) { return queryActivities(context, packageName); }

	public static List<ResolveInfo> queryLauncherActivities(Context context, String packageName) { return queryActivities(context, packageName); }

	public static List<ResolveInfo> queryResolveInfo(Context context, String packageName) { return queryActivities(context, packageName); }

	// Fills launchable with the packages that have a launcher entry and installed with all
	// installed packages; either list may be null, and one list may be given twice.
	public static void collectPackages(Context context, List<String> launchable, List<String> installed) {
		PackageManager pm = context.getPackageManager();
		for (android.content.pm.ApplicationInfo app : pm.getInstalledApplications(0)) {
			if (installed != null && !installed.contains(app.packageName)) {
				installed.add(app.packageName);
			}
			if (launchable != null && !launchable.contains(app.packageName)
					&& pm.getLaunchIntentForPackage(app.packageName) != null) {
				launchable.add(app.packageName);
			}
		}
	}

	public static void collectAliveApps(Context context, List<String> launchable, List<String> installed) {
		collectPackages(context, launchable, installed);
	}

	public static ProcessEntry findProcessEntry(List<ProcessEntry> entries, String packageName) {
		for (ProcessEntry entry : entries) {
			if (TextUtils.equals(entry.packageName, packageName)) {
				return entry;
			}
		}
		return null;
	}

	// Reads "ps" output: the pid is the second column and the process name the last one. A
	// process "pkg:remote" belongs to pkg; only the given packages are kept.
	public static List<ProcessEntry> parsePsOutput(List<String> packages, BufferedReader reader) throws java.io.IOException {
		List<ProcessEntry> entries = new ArrayList<ProcessEntry>();
		String line;
		while ((line = reader.readLine()) != null) {
			String[] cols = line.trim().split("\\s+");
			if (cols.length < 3) {
				continue;
			}
			String process = cols[cols.length - 1];
			String pkg = process.split(":")[0];
			int pid;
			try {
				pid = Integer.parseInt(cols[1]);
			} catch (NumberFormatException e) {
				continue;
			}
			if (!packages.contains(pkg)) {
				continue;
			}
			ProcessEntry entry = findProcessEntry(entries, pkg);
			if (entry == null) {
				entry = new ProcessEntry();
				entry.packageName = pkg;
				entry.processName = process;
				entry.pids = new int[] {pid};
				entries.add(entry);
			} else {
				entry.pids = java.util.Arrays.copyOf(entry.pids, entry.pids.length + 1);
				entry.pids[entry.pids.length - 1] = pid;
			}
		}
		return entries;
	}

	public static List<ProcessEntry> parseProcessEntries(List<String> packages, BufferedReader reader) throws java.io.IOException {
		return parsePsOutput(packages, reader);
	}

	// Usage stats give no pid: each known package used recently gets one entry with pid 0.
	public static List<ProcessEntry> matchUsageStats(List<String> packages, List<UsageStats> stats) {
		List<ProcessEntry> entries = new ArrayList<ProcessEntry>();
		if (stats == null) {
			return entries;
		}
		for (UsageStats stat : stats) {
			String pkg = stat.getPackageName();
			if (packages.contains(pkg) && findProcessEntry(entries, pkg) == null) {
				ProcessEntry entry = new ProcessEntry();
				entry.packageName = pkg;
				entry.processName = pkg;
				entry.pids = new int[] {0};
				entries.add(entry);
			}
		}
		return entries;
	}

	public static void launchAppUpdate(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
		}
		context.startActivity(intent);
	}

	public static void openInBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			Toast.makeText(context, url, Toast.LENGTH_LONG).show();
		}
	}

	public static void openUrl(Context context, String url) { openInBrowser(context, url); }

	// A launcher shortcut to the screen the caller means: the optimizer pins itself, pay guard's
	// settings pin pay guard's shortcut screen.
	public static void createShortcut(Activity activity) {
		createShortcut(activity, activity instanceof OptimizerMainEntry ? OptimizerMainEntry.class : PayGuardShortCutActivity.class);
	}

	private static void createShortcut(Activity activity, Class<?> screen) {
		Intent target = new Intent(activity, screen);
		target.setAction(Intent.ACTION_MAIN);
		ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(activity, screen.getName())
				.setShortLabel(activity.getTitle() == null ? activity.getPackageName() : activity.getTitle())
				.setIcon(IconCompat.createWithResource(activity, activity.getApplicationInfo().icon != 0
						? activity.getApplicationInfo().icon : android.R.drawable.sym_def_app_icon))
				.setIntent(target)
				.build();
		ShortcutManagerCompat.requestPinShortcut(activity, info, null);
	}

	// The optimizer's shortcut tip pins the optimizer.
	public static void onShortcutConfirmed(Activity activity) { createShortcut(activity, OptimizerMainEntry.class); }

	// ---- receivers ----

	public static void registerLocalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (useLocalBroadcast()) {
			LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) { registerLocalReceiver(context, receiver, filter); }

	// Not exported: RECEIVER_NOT_EXPORTED from API 33, before it this app's signature permission,
	// which the app's own senders and the system hold and other apps don't.
	public static void registerNotExportedReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	public static void registerReceiverSafely(Context context, BroadcastReceiver receiver, IntentFilter filter) { registerLocalReceiver(context, receiver, filter); }

	// A receiver that was never registered is ignored.
	public static void unregisterLocalReceiver(Context context, BroadcastReceiver receiver) {
		try {
			if (useLocalBroadcast()) {
				LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
			} else {
				context.unregisterReceiver(receiver);
			}
		} catch (IllegalArgumentException e) {
		}
	}

	public static void unregisterReceiver(Context context, BroadcastReceiver receiver) { unregisterLocalReceiver(context, receiver); }

	public static void unregisterReceiverSafely(Context context, BroadcastReceiver receiver) { unregisterLocalReceiver(context, receiver); }

	public static void releaseReceiver(Context context, BroadcastReceiver receiver) { unregisterLocalReceiver(context, receiver); }

	// ---- notifications ----

	public static void createNotificationChannel(Context context, String channelId) {
		if (!isAndroidOreoOrLater()) {
			return;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		int importance = channelId.contains("ONGOING") ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT;
		nm.createNotificationChannel(new NotificationChannel(channelId,
				context.getApplicationInfo().loadLabel(context.getPackageManager()), importance));
	}

	// A caution shows the warning icon in red at high priority; a plain notification the app icon.
	public static NotificationCompat.Builder applyAlertLevel(AlertLevel level, NotificationCompat.Builder builder, Context context) {
		boolean caution = level == AlertLevel.CAUTION;
		int icon = context.getApplicationInfo().icon;
		builder.setSmallIcon(caution || icon == 0 ? android.R.drawable.stat_sys_warning : icon)
				.setColor(caution ? Color.rgb(0xd3, 0x2f, 0x2f) : Color.rgb(0x19, 0x76, 0xd2))
				.setPriority(caution ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
		// From Oreo on a notification without a channel is dropped: it goes to the app's default one.
		if (isAndroidOreoOrLater() && builder.build().getChannelId() == null) {
			builder.setChannelId("TMMS_NOTIFICATION_CHANNEL");
		}
		return builder;
	}

	public static NotificationCompat.Builder applyAlertStyle(AlertLevel level, NotificationCompat.Builder builder, Context context) { return applyAlertLevel(level, builder, context); }

	public static NotificationCompat.Builder applyStyle(AlertLevel level, NotificationCompat.Builder builder, Context context) { return applyAlertLevel(level, builder, context); }

	public static NotificationCompat.Builder setContent(NotificationCompat.Builder builder, CharSequence title, CharSequence text, PendingIntent intent) {
		return builder.setContentTitle(title).setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setContentIntent(intent).setAutoCancel(true);
	}

	public static NotificationCompat.Builder setNotificationContent(NotificationCompat.Builder builder, CharSequence title, CharSequence text, PendingIntent intent) { return setContent(builder, title, text, intent); }

	// ---- windows and activities ----

	// Phones keep full screens upright; tablets and dialogs turn freely (Android 8.0 refuses an
	// orientation to see-through windows).
	public static void setupWindow(Activity activity) {
		if (!isTabletDevice() && !activity.getWindow().isFloating() && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public static void setupActivity(Activity activity) { setupWindow(activity); }

	public static void initActivity(Activity activity) { setupWindow(activity); }

	public static void initWindow(Activity activity) { setupWindow(activity); }

	public static void initDialog(Activity activity) { setupWindow(activity); }

	public static void setup(Activity activity) { setupWindow(activity); }

	public static void applyWindowStyle(Activity activity) { setupWindow(activity); }

	public static void applyWindowSettings(Activity activity) { setupWindow(activity); }

	public static void applyActivityStyle(Activity activity) { setupWindow(activity); }

	public static void prepareWindow(Activity activity) { setupWindow(activity); }

	public static void setupDialogWindow(Activity activity) { setupWindow(activity); }

	public static void applyTheme(Activity activity) { setupWindow(activity); }

	// Colours the status bar (0 keeps the theme's colour) or lets the content run under a
	// translucent one; returns the status bar's height in pixels.
	public static int setupStatusBar(Activity activity, boolean translucent, int colorRes, boolean lightStatus) {
		Window window = activity.getWindow();
		if (translucent) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} else if (colorRes != 0) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(activity.getResources().getColor(colorRes));
		}
		if (lightStatus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			View decor = window.getDecorView();
			decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	public static int setStatusBar(Activity activity, boolean translucent, int colorRes) { return setupStatusBar(activity, translucent, colorRes, false); }

	public static int setupActivityWindow(Activity activity, boolean translucent, int colorRes) { return setupStatusBar(activity, translucent, colorRes, false); }

	public static int setStatusBarColor(Activity activity, boolean translucent, int colorRes, boolean lightStatus) { return setupStatusBar(activity, translucent, colorRes, lightStatus); }

	public static void navigateUp(Activity activity) {
		Intent up = NavUtils.getParentActivityIntent(activity);
		if (up == null) {
			activity.finish();
		} else {
			NavUtils.navigateUpTo(activity, up);
		}
	}

	public static void navigateHome(Activity activity) { navigateUp(activity); }

	public static void closeActivity(Activity activity) {
		activity.finish();
	}

	// ---- views ----

	// Returns true when the visibility changed.
	public static boolean setVisibility(View view, int visibility) {
		if (view == null || view.getVisibility() == visibility) {
			return false;
		}
		view.setVisibility(visibility);
		return true;
	}

	public static void setViewVisible(Activity activity, int id, boolean visible) {
		setVisibility(activity.findViewById(id), visible ? View.VISIBLE : View.GONE);
	}

	public static void setVisible(Activity activity, int id, boolean visible) { setViewVisible(activity, id, visible); }

	public static boolean tintView(View view, int color) {
		if (view == null) {
			return false;
		}
		view.setBackgroundColor(color);
		return true;
	}

	public static int dpToPx(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int dp2px(Context context, float dp) { return dpToPx(context, dp); }

	public static int dipToPixels(Context context, float dp) { return dpToPx(context, dp); }

	public static int pxToDp(Context context, float px) {
		return Math.round(px / context.getResources().getDisplayMetrics().density);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	// The drawable's size as drawn, (height, width), after the view's image matrix.
	public static Pair<Integer, Integer> getImageDisplaySize(ImageView view) {
		Drawable d = view.getDrawable();
		if (d == null) {
			return new Pair<Integer, Integer>(view.getHeight(), view.getWidth());
		}
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return new Pair<Integer, Integer>(Math.round(d.getIntrinsicHeight() * values[Matrix.MSCALE_Y]),
				Math.round(d.getIntrinsicWidth() * values[Matrix.MSCALE_X]));
	}

	public static Pair<Integer, Integer> getImageSize(ImageView view) { return getImageDisplaySize(view); }

	// A list inside a scroll view: as tall as all of its rows.
	public static void fitListViewHeight(ListView list) {
		ListAdapter adapter = list.getAdapter();
		if (adapter == null) {
			return;
		}
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, list);
			item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = list.getLayoutParams();
		params.height = height + list.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		list.setLayoutParams(params);
	}

	public static Drawable getScaledIcon(Context context, Drawable icon, int sizeDp) {
		int size = dpToPx(context, sizeDp);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		icon.setBounds(0, 0, size, size);
		icon.draw(canvas);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	public static Drawable scaleIcon(Context context, Drawable icon, int sizeDp) { return getScaledIcon(context, icon, sizeDp); }

	public static Drawable resizeIcon(Context context, Drawable icon, int sizeDp) { return getScaledIcon(context, icon, sizeDp); }

	public static void configureWebView(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
	}

	public static void configure(WebView webView) { configureWebView(webView); }

	public static void prepareWebView(WebView webView) { configureWebView(webView); }

	public static void initWebView(WebView webView) { configureWebView(webView); }

	public static void showSoftInput(final View view, long delayMs) {
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.requestFocus();
				InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		}, delayMs);
	}

	public static void showSoftInputDelayed(View view, long delayMs) { showSoftInput(view, delayMs); }

	public static void showKeyboardDelayed(View view, long delayMs) { showSoftInput(view, delayMs); }

	public static ProgressDialog showProgressDialog(Activity activity, CharSequence message) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	public static void dismissDialog(android.app.Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
			}
		}
	}

	// A toast with an icon left of the text.
	public static void showToast(Context context, int iconRes, int textRes, int duration) {
		Toast toast = Toast.makeText(context, textRes, duration);
		View view = toast.getView();
		TextView text = view == null ? null : (TextView) view.findViewById(android.R.id.message);
		if (text != null) {
			text.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
			text.setCompoundDrawablePadding(dpToPx(context, 8));
		}
		toast.show();
	}

	public static void showTipToast(Context context, int iconRes, int textRes, int duration) { showToast(context, iconRes, textRes, duration); }

	public static void showPreInstallToast(Context context, int iconRes, int textRes, int duration) { showToast(context, iconRes, textRes, duration); }

	// ---- text ----

	@SuppressWarnings("deprecation")
	public static void showText(Context context, String text, TextView view) {
		view.setText(Html.fromHtml(text));
	}

	public static void setTextView(Context context, String text, TextView view) { showText(context, text, view); }

	public static void showStatus(Context context, String text, TextView view) { showText(context, text, view); }

	// Splits the summary around its count: text before, the count, text after.
	public static void setRiskSummary(Context context, TextView before, TextView number, TextView after, String text, int count) {
		String num = String.valueOf(count);
		int at = text.indexOf(num);
		if (at < 0) {
			before.setText("");
			number.setText("");
			after.setText(text);
			return;
		}
		before.setText(text.substring(0, at).trim());
		number.setText(num);
		after.setText(text.substring(at + num.length()).trim());
	}

	public static void setUnderlinedText(TextView view, String text) {
		SpannableString content = new SpannableString(text);
		content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
		view.setText(content);
	}

	@SuppressWarnings("deprecation")
	public static void setLinkText(TextView view, String html) {
		view.setText(Html.fromHtml(html));
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}

	// The singular text for exactly one, the other text for any other count.
	public static String pluralString(Context context, int singularRes, int pluralRes, int count) {
		return String.format(context.getString(count == 1 ? singularRes : pluralRes), count);
	}

	public static String formatCount(Context context, int singularRes, int pluralRes, int count) { return pluralString(context, singularRes, pluralRes, count); }

	public static String getQuantityText(Context context, int singularRes, int pluralRes, int count) { return pluralString(context, singularRes, pluralRes, count); }

	public static String formatPlural(Context context, int zeroRes, int singularRes, int pluralRes, int count, Object[] args) {
		int res = count == 0 ? zeroRes : (count == 1 ? singularRes : pluralRes);
		Object[] params = new Object[args.length + 1];
		params[0] = NumberFormat.getNumberInstance().format(count);
		System.arraycopy(args, 0, params, 1, args.length);
		return String.format(context.getString(res), params);
	}

	// Only the first character of the account and its domain stay readable: a***@mail.example.
	public static String maskAccount(String account) {
		int at = account.indexOf('@');
		String name = at < 0 ? account : account.substring(0, at);
		String masked = name.isEmpty() ? "" : name.charAt(0) + "***";
		return at < 0 ? masked : masked + account.substring(at);
	}

	public static String formatAccount(String account) { return maskAccount(account); }

	public static String formatDate(long time) {
		return DateFormat.getDateFormat(appContext()).format(new Date(time));
	}

	public static String formatTime(long time) {
		return DateFormat.format("yyyy-MM-dd HH:mm:ss", time).toString();
	}

	public static String getCategoryName(int category, Context context) {
		return context.getString(ResourceIds.alertStringIds[category]);
	}

	public static String getTypeName(int category, Context context) { return getCategoryName(category, context); }

	// An update started by the user (type 2, as UpdateFragment logs it) or by the schedule (type 1).
	public static String getLogType(Context context, int type) {
		return context.getString(type == 2 ? R.string.util_update_manual : R.string.util_update_scheduled);
	}

	public static String getTypeInt(int category) {
		return String.valueOf(category);
	}

	public static boolean matches(String text, String regex) {
		return text != null && Pattern.matches(regex, text);
	}

	public static boolean matchesPattern(String text, String regex) { return matches(text, regex); }

	// ---- values ----

	public static boolean parseBoolean(String raw, boolean def) {
		if ("true".equalsIgnoreCase(raw) || "1".equals(raw)) {
			return true;
		}
		if ("false".equalsIgnoreCase(raw) || "0".equals(raw)) {
			return false;
		}
		return def;
	}

	public static double parseDouble(String raw, double def) {
		try {
			return Double.parseDouble(raw.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static long parseLong(String raw, long def) {
		try {
			return Long.parseLong(raw.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static long parseLongOrDefault(String raw, long def) { return parseLong(raw, def); }

	public static int compare(long a, long b) {
		return a < b ? -1 : (a == b ? 0 : 1);
	}

	// expireDate holds epoch seconds as text; text that can't be read counts as expired.
	public static boolean isDateExpired(Context context, String expireDate) {
		long seconds;
		try {
			seconds = Long.parseLong(expireDate.trim());
		} catch (Exception e) {
			return true;
		}
		return System.currentTimeMillis() >= seconds * 1000L;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---- files ----

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
			}
		}
	}

	public static void closeStream(Closeable closeable) { closeQuietly(closeable); }

	// The whole text; lines are kept apart by '\n' only when keepLineBreaks. null when unreadable.
	private static String readText(InputStream in, boolean keepLineBreaks) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				if (keepLineBreaks && sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(line);
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		} finally {
			closeQuietly(reader);
		}
	}

	public static String readFile(String path, boolean keepLineBreaks) {
		try {
			return readText(new FileInputStream(path), keepLineBreaks);
		} catch (Exception e) {
			return null;
		}
	}

	public static String readFileText(String path, boolean keepLineBreaks) { return readFile(path, keepLineBreaks); }

	public static String readAsset(String path, boolean keepLineBreaks) {
		try {
			return readText(appContext().getAssets().open(path), keepLineBreaks);
		} catch (Exception e) {
			return null;
		}
	}

	public static String readAssetText(String path, boolean keepLineBreaks) { return readAsset(path, keepLineBreaks); }

	// Deletes a file of removable storage through the document tree the user granted. The path's
	// part after the volume's root is walked down from the tree's root.
	public static boolean deleteFileByTreeUri(Context context, Uri treeUri, String path) {
		DocumentFile doc = DocumentFile.fromTreeUri(context, treeUri);
		if (doc == null || path == null) {
			return false;
		}
		String[] parts = path.split("/");
		// "/storage/<volume>/..." : the tree's root is the volume.
		for (int i = 3; i < parts.length && doc != null; i++) {
			if (!parts[i].isEmpty()) {
				doc = doc.findFile(parts[i]);
			}
		}
		return doc != null && doc.delete();
	}

	public static boolean deleteDocument(Context context, Uri treeUri, String path) { return deleteFileByTreeUri(context, treeUri, path); }

	public static boolean deleteFileWithTreeUri(Context context, Uri treeUri, String path) { return deleteFileByTreeUri(context, treeUri, path); }
}
