/*
 * Static helpers that read and toggle Bluetooth, Wi-Fi, mobile data and master sync through the
 * platform managers, and that decide through isTrustedPackage whether a package should be left
 * alone. The toggle methods read the current state first and only request a change when it
 * differs. Most methods catch and log any exception instead of passing it on. The mobile data and
 * network-support checks call ConnectivityManager methods looked up by reflection once, in static
 * blocks. Home packages, the whitelist and the default SMS, dialer and system packages are cached
 * in static fields, and refreshDefaultPackages must run before isTrustedPackage can match the last
 * three.
 */
package com.pelsavio.optimizer.alert;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.text.TextUtils;

import com.pelsavio.optimizer.settings.text.WhitelistChecker;
import com.pelsavio.optimizer.ui.ProcessKillThread;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class NetworkHelper {
	private static final String LOG_TAG = "i";
	
	/**
	 * Returns true only when the default adapter reports STATE_OFF. A missing adapter, a
	 * transitional state such as turning on, or an exception all give false, so false does not
	 * mean Bluetooth is on.
	 */
	public static boolean isBluetoothOff() {
        try {	        
	        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
	        if (btAdapter != null) {
	        	if (BluetoothAdapter.STATE_OFF == btAdapter.getState()) {
	        		return true;
	        	}
	        } else {
	        	Logger.warn(LOG_TAG, "No default Bluetooth Adapter.");
	        }
        } catch (Exception e) {
        	Logger.error(LOG_TAG, e.getMessage(), e.getCause());
        	e.printStackTrace();
        }
        return false;
    }
    
	/**
	 * Unlike the other Wi-Fi checks this has no try/catch, so an exception from the manager
	 * reaches the caller.
	 */
	public static boolean isWifiOn(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return isWifiActive(wifiMgr);
    }
    
	/**
	 * ENABLING counts as active, so enableWifi skips its request while Wi-Fi is already coming up,
	 * and disableWifi still turns it off mid-start.
	 */
	private static boolean isWifiActive(WifiManager mgr) {
        int wifiState = mgr.getWifiState();
        return ((WifiManager.WIFI_STATE_ENABLED == wifiState) || (WifiManager.WIFI_STATE_ENABLING == wifiState));
    }
    
    /**
     * Shared by isBluetoothOn, enableBluetooth and disableBluetooth; a null adapter logs a warning
     * and reads as not on.
     */
    private static boolean isBluetoothAdapterOn(BluetoothAdapter btAdapter) {
        try {
	        if (btAdapter != null) {
	        	if (BluetoothAdapter.STATE_ON == btAdapter.getState()) {
	        		return true;
	        	}
	        } else {
	        	Logger.warn(LOG_TAG, "No default Bluetooth Adapter.");
	        }
        } catch (Exception e) {
        	Logger.error(LOG_TAG, e.getMessage(), e.getCause());
        	e.printStackTrace();
        }
        return false;
    }

    public static boolean isBluetoothOn() {
        return isBluetoothAdapterOn(BluetoothAdapter.getDefaultAdapter());
    }
    
    /**
     * Calls enable whenever the adapter is not exactly STATE_ON, so an adapter that is already
     * turning on still gets an enable call.
     */
    public static void enableBluetooth() {
        try {
	        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
	        if (!isBluetoothAdapterOn(btAdapter)) {
	        	if (btAdapter != null) {
	        		btAdapter.enable();
	        	}
	        }
        } catch (Exception e) {
        	Logger.error(LOG_TAG, e.getMessage(), e.getCause());
        	e.printStackTrace();
        }
    }

    /**
     * Disables only from STATE_ON; an adapter that is still turning on is left alone.
     */
    public static void disableBluetooth() {
        try {
	        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
	        if (isBluetoothAdapterOn(btAdapter)) {
	        	if (btAdapter != null) {
	        		btAdapter.disable();
	        	}
	        }
        } catch (Exception e) {
        	Logger.error(LOG_TAG, e.getMessage(), e.getCause());
        	e.printStackTrace();
        }
    }
    
    /**
     * isWifiDisabled and isWifiEnabled each test one exact state, so while Wi-Fi is ENABLING or
     * DISABLING both return false; an exception also gives false.
     */
    public static boolean isWifiDisabled(Context context) {
        try {
	        WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        int wifiState = mgr.getWifiState();
        	
			return WifiManager.WIFI_STATE_DISABLED == wifiState;
        } catch (Exception e) {
        	Logger.error(LOG_TAG, e.getMessage(), e.getCause());
        	e.printStackTrace();
			return false;
        }
    }

    public static boolean isWifiEnabled(Context context) {
        try {
	        WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        int wifiState = mgr.getWifiState();
	        
			return WifiManager.WIFI_STATE_ENABLED == wifiState;
        } catch (Exception e) {
        	Logger.error(LOG_TAG, e.getMessage(), e.getCause());
        	e.printStackTrace();
			return false;
        }
    }
    
    public static void enableWifi(Context context) {
        try {
	        WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        if (!isWifiActive(mgr)) {
	            mgr.setWifiEnabled(true);
	        }
        } catch (Exception e) {
        	Logger.error(LOG_TAG, e.getMessage(), e.getCause());
        	e.printStackTrace();
        }
    }
    
    public static void disableWifi(Context context) {
        try {
	        WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        if (isWifiActive(mgr)) {
	            mgr.setWifiEnabled(false);
	        }
        } catch (Exception e) {
        	Logger.error(LOG_TAG, e.getMessage(), e.getCause());
        	e.printStackTrace();
        }
    }
    
	/**
	 * Set once at class load by the static block below, and true only if both hidden
	 * ConnectivityManager methods were found.
	 */
	public static boolean isMobileDataSupported() {
		return mobileDataSupported;
	}
	
	private static Method setMobileDataMethod = null;
	private static Method getMobileDataMethod = null;
	private static boolean mobileDataSupported = false;
	private static boolean isPantech = false;
	static {
		try {
			// If the second lookup throws, the flag stays false while setMobileDataMethod already
			// holds the first method; the get and set paths test their own Method field rather
			// than the flag.
			setMobileDataMethod = ConnectivityManager.class.getMethod("setMobileDataEnabled", boolean.class);
			getMobileDataMethod = ConnectivityManager.class.getMethod("getMobileDataEnabled");
			mobileDataSupported = true;
		} catch (Exception e) {
			mobileDataSupported = false;
		}
		
		// Flags one manufacturer and model pair, with the manufacturer compared lowercased and the
		// model compared exactly; on that device mobile data is read from a system setting and
		// never written.
		if(Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).equals("pantech")&&Build.MODEL.equals("EIS01PT")){
			isPantech = true;
		}
	}
	
	/**
	 * On the flagged device the state comes from a system setting, where nonzero means on;
	 * elsewhere the hidden getter is invoked. A missing getter or any failure, including a missing
	 * setting, gives false.
	 */
	public static boolean isMobileDataEnabled(Context context) {
		ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (getMobileDataMethod != null) {
			try {
				if(isPantech)
					return (Settings.System.getInt(context.getContentResolver(), "socket_data_call_enable")!=0)?true:false;
				else
					return (Boolean) getMobileDataMethod.invoke(connectMgr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Returns true only when the hidden setter was invoked without an exception, which does not
	 * confirm that the radio changed. The flagged device always gets false and no change.
	 */
	public static boolean setMobileDataEnabled(Context context, boolean state) {
		ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (setMobileDataMethod != null) {
			try {
				if(isPantech){
					Logger.debug(LOG_TAG, "don't change mobile setting in this pantech device");
					return false;
				}else{
					setMobileDataMethod.invoke(connectMgr, state);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Because each toggle reads first, a failed read (logged, giving false) makes enableMasterSync
	 * try to enable and makes disableMasterSync skip.
	 */
	public static void enableMasterSync() {
        try {
	        if (!isMasterSyncEnabled()) {
	        	ContentResolver.setMasterSyncAutomatically(true);
	        }
        } catch (Exception e) {
        	Logger.error(LOG_TAG, e.getMessage(), e.getCause());
        	e.printStackTrace();
        }
	} 
	
	public static void disableMasterSync() {
        try {
	        if (isMasterSyncEnabled()) {
	        	ContentResolver.setMasterSyncAutomatically(false);
	        }
        } catch (Exception e) {
        	Logger.error(LOG_TAG, e.getMessage(), e.getCause());
        	e.printStackTrace();
        }
	}
	
	public static boolean isMasterSyncEnabled() {
        try {
        	return ContentResolver.getMasterSyncAutomatically();
        } catch (Exception e) {
        	Logger.error(LOG_TAG, e.getMessage(), e.getCause());
        	e.printStackTrace();
        	return false;
        }
	}
	
	/**
	 * True if audio is routed over A2DP or SCO; a null AudioManager gives false.
	 */
	public static boolean isBluetoothAudioConnected(Context context) {
        AudioManager audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioMgr == null) {
            return false;
        }
            
        return (audioMgr.isBluetoothA2dpOn() || audioMgr.isBluetoothScoOn());
    }
	
	/**
	 * Returns whatever killProcesses reports, for an instance built with null as its other two
	 * arguments. The call runs on the caller's thread because run or start is never called.
	 */
	public static int getUiCount(Context context) {
		// Get process count
		ProcessKillThread pkt = ProcessKillThread.createForContext(context, null, null);
		return pkt.killProcesses();
	}
	
    /**
     * Looks only at the active network. Connected Wi-Fi that is not the active network gives
     * false, and so does having no active network.
     */
    public static boolean isWifiConnected(Context context) {
    	
    	ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo conInfo = conManager.getActiveNetworkInfo();
    	if (conInfo == null) return false;
    	
    	return (ConnectivityManager.TYPE_WIFI == conInfo.getType() &&  conInfo.isConnected());
    }
    
	/**
	 * Grows linearly with count and is capped: the first level divides by 3 up to 4, the second by
	 * 6 up to 2. For count 9 that gives 3.0 and 1.5; for count 18 the caps give 4.0 and 2.0.
	 */
	public static float calcScale(int count, boolean secondLevel) {
		return secondLevel ? Math.min(2f, ((float) count / 6)) : Math.min(4f, ((float) count / 3));
	}
	
    /**
     * Builds the launcher package list on the first call and reuses it for the life of the
     * process, so launchers installed later are not seen. Synchronized so that two first calls
     * cannot both fill the list. A package with several home activities is added more than once,
     * which does not change contains.
     */
    public static synchronized boolean isHomeApp(Context context, String pkgName) {
    	if (homePackages == null) {
    		homePackages = new ArrayList<String>();
    		PackageManager pkgMgr = context.getPackageManager();
    		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
    		homeIntent.addCategory(Intent.CATEGORY_HOME);
    		List<ResolveInfo> homeLits = pkgMgr.queryIntentActivities(homeIntent, 0);
    		if (homeLits != null) {
    			for (ResolveInfo info : homeLits) {
    				homePackages.add(info.activityInfo.packageName);
    			}
    		}
    	}
    	
    	return homePackages.contains(pkgName);
    }
	private static List<String> homePackages = null;

    /**
     * Loaded lazily from AppPrefs; the add and remove methods change this set in place and then
     * write the whole set back.
     */
    private static Set<String> whitelist = null;
	private static WhitelistChecker packageChecker = null;
	/**
	 * These three are filled only by refreshDefaultPackages. While null, isTrustedPackage skips
	 * the matching checks.
	 */
	private static String defaultSmsPackage = null;
	private static String defaultDialerPackage = null;
	private static List<String> systemPackages = null;

	private static Method isNetworkSupportedMethod = null;
	
	static {
		try {
			// If the hidden method is missing, the field stays null and isNetworkSupported reports
			// true.
			isNetworkSupportedMethod = ConnectivityManager.class.getMethod("isNetworkSupported", int.class);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adding a name that is already present, or removing one that is absent, skips the preference
	 * write. If AppPrefs returns null, all three whitelist methods do nothing or return false, and
	 * the next call tries the load again.
	 */
	public static synchronized void addToWhitelist(String packageName) {
		loadWhitelist();
		
		if (whitelist != null && !whitelist.contains(packageName)) {
			whitelist.add(packageName);
			AppPrefs.setSystemTunerWhiteList(whitelist);
		}
	}
	
	public static synchronized void removeFromWhitelist(String packageName) {
		loadWhitelist();
		
		if (whitelist != null && whitelist.contains(packageName)) {
			whitelist.remove(packageName);
			AppPrefs.setSystemTunerWhiteList(whitelist);
		}
	}
	
	public static synchronized boolean isWhitelisted(String packageName) {
		loadWhitelist();
		
		if (whitelist == null) 
			return false;
		
		return whitelist.contains(packageName);
	}

	private static synchronized void loadWhitelist() {
		if (whitelist == null) {
			whitelist = AppPrefs.getSystemTunerWhiteList();
		}
	}

	/**
	 * Defaults to true whenever the answer cannot be obtained, so a failure never reports a
	 * network type as unsupported.
	 */
	private static boolean isNetworkSupported(Context context, int type) {
		ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (isNetworkSupportedMethod != null) {
			try {
				return (Boolean) isNetworkSupportedMethod.invoke(mgr, new Object[] {type});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	public static boolean isNetworkSupportedByDefault(Context context) {
		return isNetworkSupported(context, ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * Built once at class load from Build.BRAND with no case change, so it matches only package
	 * names whose second segment equals that string exactly.
	 */
	private static final String vendorPackagePrefix = "com." + Build.BRAND + ".";
	/**
	 * A null context returns without touching the cached values. The SMS default needs API 19 and
	 * the dialer default needs API 23; on older versions those fields keep their previous value.
	 * The system package list is replaced on every call.
	 */
	public static synchronized void refreshDefaultPackages(Context context) {
		if (context == null)
			return;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				TelecomManager telecomMgr = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
				if (telecomMgr != null) defaultDialerPackage = telecomMgr.getDefaultDialerPackage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		systemPackages = PackageUtils.getSystemPackages(context);
	}

    /**
     * Checks run in order and return true at the first match: home launcher, this app, the
     * WhitelistChecker list, the persistent flag, system apps that PackageUtils does not monitor,
     * system apps with a listed prefix or a uid below FIRST_APPLICATION_UID, the default SMS and
     * dialer packages, the cached system list, and finally any package PackageUtils does not
     * monitor. An empty name, a null context or a package that is not installed gives false.
     */
    public static boolean isTrustedPackage(Context context, String packageName) {
		if (TextUtils.isEmpty(packageName) || context == null) return false;

    	if (isHomeApp(context, packageName)) {
    		return true;
    	}
		
    	// We are always trusted.
    	if (packageName.equals(context.getPackageName())) {
    		return true;
    	}
    	
    	// Created once from the application context and then cached for all later calls.
    	if (packageChecker == null) {
    		packageChecker = new WhitelistChecker(context.getApplicationContext());
    	}

    	if (packageChecker.isWhitelisted(packageName)) {
    		return true;
    	}

		ApplicationInfo ai = null;
		boolean isSys;
		try {
			PackageManager packageManager = context.getPackageManager();
			ai = packageManager.getApplicationInfo(packageName, 0);

			// isSys is assigned only inside the try; the catch returns, so isSys always has a
			// value in the checks below.
			isSys = ((ai.flags & ApplicationInfo.FLAG_SYSTEM) > 0);

			// Persistent packages are always trusted
			if ((ai.flags & ApplicationInfo.FLAG_PERSISTENT) > 0) {
				return true;
			}

			if (isSys && !PackageUtils.isMonitoredApp(ai)) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// return false if package name not found
			return false;
		}

		// Preinstalled packages from known vendors or with a system uid
		if (isSys && (packageName.startsWith("com.android.")
				|| packageName.startsWith("com.google.android.")
				|| packageName.startsWith("com.sec.android.")
				|| packageName.startsWith(vendorPackagePrefix)
				|| (ai.uid < Process.FIRST_APPLICATION_UID))) {
			return true;
		}

		// Leave default SMS package app and Dialer package in white list
		if (defaultSmsPackage != null && defaultSmsPackage.equals(packageName)) {
			return true;
		}

		if (defaultDialerPackage != null && defaultDialerPackage.equals(packageName)) {
			return true;
		}

		// Leave system package
		if (systemPackages != null && systemPackages.contains(packageName)) {
			return true;
		}

		// Reached only when no earlier rule matched.
		return !PackageUtils.isMonitoredPackage(context, packageName);
	}
	
}
