/*
 * Reports whether the com.amazon.cloud9 browser is usable, querying the package manager once per
 * process and caching the answer in static flags; the component and content Uri getters both
 * return null unless that check found it.
 */
package com.pelsavio.tmmssuite.wtp.browseroper.kindle;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.pelsavio.tmmssuite.core.sys.Logger;

public class KindleBrowser {
	
	/**
	 * Stays false whenever com.android.browser is installed, because cloud9 is then never queried.
	 */
	private static boolean kindleFound = false;
	private static boolean stockBrowserChecked = false;

	public static boolean isKindleInstalled(Context context) {
		PackageManager pm = context.getPackageManager();
		if(!stockBrowserChecked) {
			//com.amazon.cloud9 is only looked for when com.android.browser is missing
			try {
				pm.getPackageInfo("com.android.browser", PackageManager.GET_SERVICES);
			} catch (PackageManager.NameNotFoundException nnfe) {
				//check com.amazon.cloud9
				try {
					PackageInfo info = pm.getPackageInfo("com.amazon.cloud9", PackageManager.GET_SERVICES);
					if(info != null)
						kindleFound = true;
				} catch (PackageManager.NameNotFoundException e) {
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally{
				// Marks the check done even after an unexpected exception, so later calls return
				// the cached flag without querying again.
				stockBrowserChecked = true;
			}
		}
		
		return kindleFound ? true : false;
	}
	
	public static ComponentName getKindleComponent(Context context) {
		if(!isKindleInstalled(context)) {
			return null;
		}
		Intent intent = null;
		try {
			// Null when the package has no launcher activity; that case falls through to the null
			// return below.
			intent = context.getPackageManager().getLaunchIntentForPackage("com.amazon.cloud9");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(intent == null)
			return null;
		Logger.debug("Kindle browser component:" + intent.getComponent());
		return intent.getComponent();
	}
	
	public static Uri getKindleUri(Context context) {
		if(!isKindleInstalled(context)) {
			return null;
		} else
			return Uri.parse("content://com.amazon.cloud9/pages");
	}
}
