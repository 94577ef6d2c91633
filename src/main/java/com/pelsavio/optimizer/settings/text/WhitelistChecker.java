package com.pelsavio.optimizer.settings.text;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.core.util.PackageUtils;

import java.util.HashSet;

/**
 * Decides whether a package name is exempt. The set is built once in the constructor from this
 * app's own package, the current launcher package and a fixed list. isWhitelisted rejects empty
 * names and names containing the test marker before it checks the set and the broader name match.
 */
public class WhitelistChecker {

	private final Context context;
	/**
	 * Being a set, the list entry that appears twice, com.android.providers.telephony, is stored
	 * only once.
	 */
	private final HashSet<String> packages;
	private static String[] whitelistedPackages = { "android", "com.android.phone", "com.android.mms", "com.android.wallpaper",
			"com.sec.android.app.twlauncher", "com.htc.launcher", "com.android.launcher", "com.htc.android.wallpaper",
			"com.android.providers.telephony", "com.spritemobile.backup.semc2", "com.android.systemui",
			"com.android.omshome", "oms.mms", "com.google.android.gms.drive", "com.google.android.gms",
			"com.sec.android.app.controlpanel", "com.sec.android.app.GlanceView", "com.sec.android.widgetapp.activeapplicationwidget",
			"com.google.android.gsf", "com.android.providers.media", "com.android.providers.telephony",
			"com.google.android.apps.messaging", "com.google.android.ext.services", "com.google.android.ext.shared",
			"com.android.providers.calendar", "com.android.providers.contacts", "com.android.providers.downloads",
			"com.android.providers.downloads.ui", "com.android.providers.blockednumber", "com.android.printspooler",
			"com.android.gallery3d",
			"com.android.mtp", "com.android.contacts", "com.android.calendar", "com.huawei.hwid", "com.huawei.wallet", "com.huawei.camera", "com.huawei.himovie",
			"com.huawei.android.hwpay", "com.huawei.appmarket", "com.huawei.android.hsf", "com.huawei.skytone",
			"com.huawei.hiskytone" };

	public WhitelistChecker(Context context) {
		this.context = context;
		this.packages = new HashSet<String>();
		loadPackages();
	}

	private void loadPackages() {
		packages.add(context.getPackageName());
		// The launcher is looked up only once, so a launcher changed later is not reflected until
		// a new checker is created.
		final String launcherPackage = PackageUtils.getLauncherPackage(context);
		packages.add(launcherPackage);
		for (String pkg : whitelistedPackages) {
			packages.add(pkg);
		}
	}

	public boolean isWhitelisted(String packageName) {

		// Covers both null and "".
		if (TextUtils.isEmpty(packageName))
			return false;
		// This runs first, so "com.pelsavio.mars.test.app" gives false even though it also
		// contains "com.pelsavio", while "com.pelsavio.other" gives true.
		if(packageName.contains("com.pelsavio.mars.test"))
			return false;
		// This is a substring test, not a prefix test: any name containing "com.pelsavio" passes
		// even if it is not in the set.
		return packages.contains(packageName) || packageName.contains("com.pelsavio");
	}
}
