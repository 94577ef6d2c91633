/*
 * Builds a list of text lines that describe the device and the app for a report, and holds the
 * settings for that work. The context must be set before collectDeviceInfo does anything, because
 * the method returns at once without it. loadConfig copies values from the CollectionSettings
 * object into the matching fields. It skips zero numbers and null strings, so values already set
 * stay in place.
 */
package com.pelsavio.tmmssuite.supporttool.deviceinfo;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.pelsavio.tmmssuite.app.version.AppVersion;
import com.pelsavio.tmmssuite.encrypt.TmEncrypt;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.supporttool.model.CollectionSettings;
import com.pelsavio.tmmssuite.tracker.ReferralParams;
import com.pelsavio.tmmssuite.license.LicenseFacade;

import java.util.ArrayList;

public abstract class DeviceInfoReporter {

	public static String tCodeKey = "tCode";
	public static String fNameKey = "fName";
	
	private Context context;
	
	private CollectionSettings config;
	
	private int retryCount;
	
	private int timeout;
	
	private Handler handler;
	
	private String outputPath;
	
	private String label;
	
	private final int bufferSize = 1024 ;
	
	private boolean enabled;
	
	private boolean verbose;
	
	private boolean running;
	
	private boolean cancelled;
	
	/**
	 * A new reporter is neither running nor cancelled, and every other field keeps its Java
	 * default until a setter or loadConfig fills it.
	 */
	public DeviceInfoReporter() {
		running = false;
		cancelled = false;
	}
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setConfig(CollectionSettings config) {
		this.config = config;
	}
	
	public CollectionSettings getConfig() {
		return this.config;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * Rebuilds deviceInfo in place: it clears the list, then appends nine "key = value\r\n" lines
	 * in a fixed order. When encrypt is true, two encrypted lines for airplane mode and SIM state
	 * follow. Any exception is printed and swallowed, so the list may hold only the lines added
	 * before the failure.
	 */
	protected void collectDeviceInfo(ArrayList<String> deviceInfo, boolean encrypt) {
		String imsi, airPlaneMode;
		String simState;
		TelephonyManager tm;
		
		if(this.context == null)
			return;
		
		try {
			// Locking on the list stops another caller that shares the same list from mixing its
			// clear and adds with this one.
			synchronized (deviceInfo) {
				//If deviceInfo is null to exit directly
				if (deviceInfo ==null) {
					return;
				}
				
				// Clearing first means the list ends up holding only this call's lines and never
				// entries from an earlier run.
				if ( deviceInfo !=null && deviceInfo.size()>0)
					deviceInfo.clear();
				
				simState = "SIM card state = ";
				String manufacturer = "MANUFACTURER = " + android.os.Build.MANUFACTURER + "\r\n";
				String model = "Device Model = " + android.os.Build.MODEL + "\r\n";
				String osVersion = "OS version = " + android.os.Build.VERSION.RELEASE + "\r\n";
				String sdkVersion = "Android SDK = " + android.os.Build.VERSION.SDK_INT + "\r\n";
				String packageName = "Package Name = " + context.getPackageName() + "\r\n";
				String packageVersion = "Package Version = " + AppVersion.getVersionName() + "\r\n";
				String pid = "PID = " + NetworkJobManager.getInstance(context).pid() + "\r\n";
				String vid = "VID = " + ReferralParams.getReferralCampaign(context) + "\r\n";
				String uid = "UID = " + LicenseFacade.getDeviceId(context.getApplicationContext()) +  "\r\n";
		
				tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

				// The IMSI is not read and this entry is not added to the report
				imsi = "IMSI = " + null + "\r\n";
		
				deviceInfo.add(manufacturer);
				deviceInfo.add(model);
				deviceInfo.add(osVersion);
				deviceInfo.add(sdkVersion);
				deviceInfo.add(packageName);
				deviceInfo.add(packageVersion);
				deviceInfo.add(pid);
				deviceInfo.add(vid);
				deviceInfo.add(uid);
				
				// The -1 default tells a missing setting apart from off: 1 gives "true", -1 gives
				// "false (not defined)", and any other value, such as 0, gives "false".
				int airplaneSetting =  android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, -1);
				
				if (airplaneSetting == 1) {
					airPlaneMode =  "Is Air plane Mode on = " + "true";
				}else if (airplaneSetting == -1) {
					airPlaneMode =  "Is Air plane Mode on = " + "false (not defined)";
				}else 
				{
					airPlaneMode =  "Is Air plane Mode on = " + "false";
				}
				
				// Only the six listed states add their constant name; any other state, for example
				// SIM_STATE_NOT_READY, leaves the line as "SIM card state = " with nothing after
				// it.
				switch (tm.getSimState())
				{
			 
		        case TelephonyManager.SIM_STATE_READY:
		        	simState +=  "TelephonyManager.SIM_STATE_READY";
		         break;
		        case TelephonyManager.SIM_STATE_UNKNOWN:
		        	simState +=  "TelephonyManager.SIM_STATE_UNKNOWN";
		         break;
		        case TelephonyManager.SIM_STATE_ABSENT:
		        	simState +=  "TelephonyManager.SIM_STATE_ABSENT";
		         break;
		        case TelephonyManager.SIM_STATE_PIN_REQUIRED:
		        	simState +=  "TelephonyManager.SIM_STATE_PIN_REQUIRED";
		         break;
		        case TelephonyManager.SIM_STATE_PUK_REQUIRED:
		        	simState +=  "TelephonyManager.SIM_STATE_PUK_REQUIRED";
		         break;
		        case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
		        	simState +=  "TelephonyManager.SIM_STATE_NETWORK_LOCKED";
		         break;
		         default:
		        	break;
				}
				
				// Each line is encrypted with its own length as the second argument, and "\r\n" is
				// added after encryption, so the line break stays outside the encrypted text; when
				// encrypt is false both lines are left out.
				if (encrypt) {
					deviceInfo.add(TmEncrypt.encryptStr(airPlaneMode, airPlaneMode.length())+"\r\n");
					deviceInfo.add(TmEncrypt.encryptStr(simState, simState.length())+"\r\n");
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setOutputPath(String path) {
		this.outputPath = path;
	}
	
	public void setRetryCount(int count) {
		this.retryCount = count;
	}
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public void setEnabled(boolean isEnabled) {
		this.enabled = isEnabled;
	}
	
	public void setVerbose(boolean isVerbosed) {
		this.verbose = isVerbosed;
	}
	
	/**
	 * Zero numbers and null strings count as unset and keep the current field values, while the
	 * two flags are always copied. For example, timeout 0 with retry count 2 changes only
	 * retryCount. Nothing happens when no settings object was set.
	 */
	public void loadConfig() {
		CollectionSettings settings = getConfig();
		
		if (settings != null) {
			if (settings.getTimeout() != 0)
				setTimeout(settings.getTimeout());
			
			if (settings.getRetryCount() != 0)
				setRetryCount(settings.getRetryCount());
			
			if (settings.getLabel() != null)
				setLabel(settings.getLabel());          
			
			if (settings.getOutputPath() != null)
				setOutputPath(settings.getOutputPath());
			
			setEnabled(settings.isEnabled());
			setVerbose(settings.isVerbose());
		}
	}
}
