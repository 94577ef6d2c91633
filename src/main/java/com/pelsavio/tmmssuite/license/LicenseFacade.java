/*
 * Static entry point to the licence adapter, plus device-id and applied-state bookkeeping in the
 * "LICENSE_SHARED" preferences. Most calls go through getAdapter, which builds one LicenseAdapter
 * on first use and reuses it afterwards. getDeviceId reads a stored id; if there is none, it
 * derives one from ANDROID_ID or a random number and saves it, so later calls return the same
 * value. hasPendingChange and applyPendingChange compare and record a string snapshot of licence
 * type, validity and grace period, and applying also refreshes the threat-scan notifications.
 */
package com.pelsavio.tmmssuite.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.antimalware.ui.ScanNotification;
import com.pelsavio.tmmssuite.antimalware.ui.UpdateNotifier;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ThreatNotification;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class LicenseFacade {
	private static final String TAG = LogTagUtil.makeTag(LicenseFacade.class);

	/**
	 * Created lazily by getAdapter under the class lock; it is built with whichever Context
	 * reaches getAdapter first.
	 */
	private static LicenseAdapterApi adapter = null;

	/**
	 * While set, isLicenseValid returns false without asking the adapter.
	 */
	private static boolean licenseDisabled = false;

	private static ArrayList<String> cachedKeys = null;		


	public static FeatureGate.FeatureState checkFeature(FeatureGate.FeatureType featureType, Context ctx) {
		return getAdapter(ctx).checkFeature(featureType, ctx);
	}
	
	/**
	 * The first argument must be the Context and at least one argument is needed; the rest are
	 * copied in order for the adapter, so (ctx, a, b) passes (a, b).
	 */
	public static Object invokeAdapter(Object... args){
		Context ctx = (Context)args[0];
		Object[] newargs = new Object[args.length-1];
		System.arraycopy(args, 1, newargs, 0, newargs.length);
		return getAdapter(ctx).setLicenseFromArgs(newargs);
	}

	/**
	* Get the device id.
	* @return Device id value.
	*/
	public static String getDeviceId(Context ctx) {
		String imeiValue = null;
		//read from shared.
		SharedPreferences mPrefs = ctx.getSharedPreferences("LICENSE_SHARED", Context.MODE_PRIVATE);
		imeiValue = mPrefs.getString("KEY_IMEI_VALUE", "N/A");
		
		// The "N/A" default doubles as the not-yet-stored marker, and a blank stored value is
		// treated as missing too.
		if ( imeiValue == null || imeiValue.equals("N/A") || imeiValue.trim().length() ==0) {
			
			imeiValue = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
			Logger.info(TAG, "Device Id(AndroidID) : " + imeiValue);
						
			// handle Android devices that Android_ID is (null), a blank string or "9774d56d682e549c" 
			if (TextUtils.isEmpty(imeiValue)  
					|| ("9774d56d682e549c".equalsIgnoreCase(imeiValue))) {
				Logger.info(TAG, "Illegal AndroidID: " + imeiValue);
				// use random generator's next long as imeiValue ;
				Random r = new Random( System.currentTimeMillis() );
				// This is the remainder of a signed long by 10^16, so the id has at most 16 digits
				// and can be negative; seeding with the current time gives equal values to two
				// devices seeded in the same millisecond.
				Long longvalue = r.nextLong() % 10000000000000000L;
				
				imeiValue = longvalue.toString() ;
				Logger.info(TAG, "Device Id(Random): " + imeiValue);
			}			
			
			//write the value to shared
			saveDeviceId(ctx, imeiValue);
		}
				
		return imeiValue;
	}
	
	public static Date getExpireDate(Context ctx, NetworkJobManager pref) {
		return getAdapter(ctx).parseExpireDate(pref);
	}
	
	/**
	 * Save the device id.
	 * @param deviceId Device id.
	 */
	public static void saveDeviceId(Context ctx, String deviceId) {
		String imeiValue = deviceId;
		SharedPreferences mPrefs = ctx.getSharedPreferences("LICENSE_SHARED", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("KEY_IMEI_VALUE", imeiValue);
		ed.commit();
	}
	
	/**
	 * @param pref : job manager holding the license status
	 * @return : true if present status is Free
	 */
	public static boolean isFreeLicense(NetworkJobManager pref) {
		NetworkJobManager.LicenseInformation li = pref.getLicenseStatus();
		// Only the exact type "F" counts as free.
		if (li.bizType.equals("F")) {
			return true;
		} else
			return false;
	}

	public static Object invokeAdapterOp(Object... args) {
		Context ctx = (Context)args[0];
		Object[] newargs = new Object[args.length-1];
		System.arraycopy(args, 1, newargs, 0, newargs.length);
		return getAdapter(ctx).getLicenseStatusFromArgs(newargs);
	}
	
	public static void handleThreatScanLapse(Context ctx) {
		// Acts only when threat scan is no longer available: scan notifications are cancelled, the
		// update notification is refreshed and the threat notification is set to 0.
		if (!FeatureGate.isFeatureAvailable(ctx, FeatureGate.FeatureType.THREAT_SCAN)) {
			ScanNotification.cancelNotifications(ctx);
			UpdateNotifier.refreshUpdateNotification(ctx);
			ThreatNotification.trySetNotification(ctx, 0);
		}
	}
	
	public static boolean isLicenseValid(Context ctx) {
		if (licenseDisabled) {
			return false;
		}
		
		return getAdapter(ctx).isExpired();
	}

	/**
	 * True when the licence state (type, expiry, grace period) differs from the one last applied;
	 * the first call takes the current state as applied.
	 */
	public static boolean hasPendingChange(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("LICENSE_SHARED", Context.MODE_PRIVATE);
		String state = getLicenseState(ctx);
		if (!prefs.contains("KEY_APPLIED_STATE")) {
			prefs.edit().putString("KEY_APPLIED_STATE", state).commit();
			return false;
		}
		// Any differing field counts as pending, e.g. stored "F|true|false" against current
		// "F|false|false", until applyPendingChange stores the new string.
		return !state.equals(prefs.getString("KEY_APPLIED_STATE", ""));
	}

	public static void applyPendingChange(Context ctx) {
		ctx.getSharedPreferences("LICENSE_SHARED", Context.MODE_PRIVATE).edit()
				.putString("KEY_APPLIED_STATE", getLicenseState(ctx)).commit();
		// The new state is recorded before the lapse handling, so an exception in the notification
		// calls still leaves it marked as applied.
		handleThreatScanLapse(ctx);
	}

	private static String getLicenseState(Context ctx) {
		NetworkJobManager njm = NetworkJobManager.getInstance(ctx);
		return njm.getLicenseStatus().bizType + "|" + isLicenseValid(ctx) + "|" + njm.isInGracePeriod();
	}

	public static void refreshLicense(Context ctx) {
		getAdapter(ctx).requestLicense();
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one adapter.
	 */
	private synchronized static LicenseAdapterApi getAdapter(Context ctx) {
		if (adapter == null) {
			Logger.info(TAG, "new license adapter");
			adapter = new LicenseAdapter(ctx);
		}
		return adapter;
	}
}
