package com.pelsavio.tmmssuite.consumer.antitheft.location;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.pelsavio.tmmssuite.alarmcheck.AlarmScheduler;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.LocationServiceAlert;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import java.util.Calendar;

public class GpsLocationHelper {
	
	private static LocationManager locationManager;
	private static long checkIntervalMillis = 24 * AlarmManager.INTERVAL_HOUR;
	private static long longCheckIntervalMillis = 30 * checkIntervalMillis;
	private static long unsetTime = -1;
	
	/**
	 * Sets the time that check GPS location provider enabled state required to be performed.
	 * @param time The time to start checking GPS location provider enabled state in milliseconds, which starts from 1970-01-01 00:00:00.
	 */
	public static void saveCheckTime(long time) {
		Context appContext = AppContextProvider.getContext(AppContextHolder.appContext);
		if (appContext != null) {
			AppPrefs.init(appContext);
		}
		AppPrefs.setNextGpsCheckTime(time);
	}
	
	/**
	 * Checks either GPS location provider or network location provider is enabled at the moment.
	 * @return true if one of them is enabled and false otherwise.
	 */
	public static boolean isAnyLocationEnabled() {
		return (isGpsEnabled() || isNetworkProviderEnabled());
	}
	
	/**
	 * Format the input time from milliseconds to "year-month-day" + " " + "hour:minute:second".
	 * @param time The time in milliseconds, which starts from 1970-01-01 00:00:00.
	 * @return The time in format "year-month-day" + " " + "hour:minute:second", i.e. "2000-1-1 1:0:0".
	 */
    public static String formatTime(final long time) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(time);
        StringBuffer alertTime = new StringBuffer();
        alertTime.append(c.get(Calendar.YEAR));
        alertTime.append("-");
        alertTime.append(c.get(Calendar.MONTH) + 1);
        alertTime.append("-");
        alertTime.append(c.get(Calendar.DAY_OF_MONTH));
        alertTime.append(" ");
        alertTime.append(c.get(Calendar.HOUR_OF_DAY));
        alertTime.append(":");
        alertTime.append(c.get(Calendar.MINUTE));
        alertTime.append(":");
        alertTime.append(c.get(Calendar.SECOND));
        return alertTime.toString();
    }
	
	/**
	 * Check if GPS location source is enabled
	 * @return true if GPS location service is enabled, otherwise return false.
	 */
	public static boolean isGpsEnabled() {
		boolean isGpsEnabled;
		isGpsEnabled = getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
		Logger.info("GPS location provider enabled: " + isGpsEnabled);
		return isGpsEnabled;
	}
	
	/**
	 * Check if Network Location Provider is enabled 
	 * @return true if Network Location Provider is enabled, otherwise return false.
	 */
	public static boolean isNetworkProviderEnabled() {
	    boolean isEnableNetProvider;
	    isEnableNetProvider = getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    Logger.info("Network location provider enabled: " + isEnableNetProvider);
	    return isEnableNetProvider;
	}

	/**
	 * Open system location service setting page
	 */
	public static void openLocationSettings() {
		//Go to system location srevice setting UI.
		Logger.info("go to system location service setting page");
		Context appContext = AppContextProvider.getContext(AppContextHolder.appContext);
		if (appContext == null) {
			Logger.info("null context, return");
			return;
		}
		Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(i);
	}
	
	/**
	 * Show alert to notify user to enable location provider.
	 */
	public static void showLocationAlert() {		
		//Show location service alert
		Context appContext = AppContextProvider.getContext(AppContextHolder.appContext);
		Intent intent = new Intent();
		intent.setClass(appContext, LocationServiceAlert.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(intent);	
	}
	
	/**
	 * Return the stored time of the next scheduled location source check
	 * @return The time in milliseconds, which starts from 1970-01-01 00:00:00.
	 */
	public static long getStoredCheckTime() {
		AppPrefs.init(AppContextProvider.getContext(AppContextHolder.appContext));
		return AppPrefs.getNextGpsCheckTime();
	}
	
	/**
	 * Indicates if the application has stored a time for the next location source check.
	 * @return True if a check time is stored, otherwise return false.
	 */
	public static boolean hasStoredCheckTime() {
		return getStoredCheckTime() != unsetTime;
	}
	
	/**
	 * Stores the check time as unset.
	 */
	public static void restoreStoredCheck() {
		saveCheckTime(unsetTime);
	}

	/**
	 *  Schedule GPS location source to be checked 24hrs later
	 */
	public static void scheduleCheck() {
		long checkTime = System.currentTimeMillis() + checkIntervalMillis;
		Logger.info("schedule gps service check at " + formatTime(checkTime));
		AlarmScheduler.scheduleLocationServiceCheck(checkTime);
		saveCheckTime(checkTime);
	}

    public static void scheduleLongCheck() {
        long checkTime = System.currentTimeMillis() + longCheckIntervalMillis;
        Logger.info("schedule gps service check at " + formatTime(checkTime));
        AlarmScheduler.scheduleLocationServiceCheck(checkTime);
        saveCheckTime(checkTime);
    }
	
	/**
	 * Schedules the location source check again at the stored check time, if one is stored.
	 */
	public static void scheduleStartupCheck() {
		Logger.info("schedule gps location source checking at start up");
		long storedTime = getStoredCheckTime();
	    if (storedTime > 0) {
	    	Logger.info("schedule gps service check at " + formatTime(storedTime));
	    	AlarmScheduler.scheduleLocationServiceCheck(storedTime);
	    }
	}
    private static LocationManager getLocationManager() {
    	if(locationManager == null){
    		locationManager = (LocationManager) AppContextProvider
    				.getContext(AppContextHolder.appContext).getSystemService(Context.LOCATION_SERVICE);
		}
    	return locationManager;
    }

	
}
