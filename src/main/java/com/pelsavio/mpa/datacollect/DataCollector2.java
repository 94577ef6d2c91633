/*
 * Gathers device metadata, system settings, battery and radio usage, per-app power and storage
 * figures, and persisted timestamps and power events into one protobuf Report, writes it to a file
 * and submits that file for upload. collect() drives the run: it starts a BatteryStats instance,
 * calls the getters in turn, passes their sections to buildReport, writes the result, calls
 * uploadFeedback, and always releases the collector in its finally block. The batteryCollector
 * field is shared state, so getStatsPeriod, getDeviceMetaInfo, getDeviceInfo and getAppsInfo only
 * work between startBatteryCollector and that release. CollectorPrefs holds state across runs: the
 * device id, product fields, saved timestamps, power events and the last meta-collection and
 * upload times. The upload callback deletes the file, clears the saved timestamps and power
 * events, and records the upload time.
 */
package com.pelsavio.mpa.datacollect;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.TrafficStats;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.mpa.DataFileLocator;
import com.pelsavio.mpa.LogUtil;
import com.pelsavio.mpa.LogUtil.LogConfig;
import com.pelsavio.mpa.MpaClient;
import com.pelsavio.mpa.proto.WifiProtos.AppStats;
import com.pelsavio.mpa.proto.WifiProtos.AppsInfo;
import com.pelsavio.mpa.proto.WifiProtos.CpuActive;
import com.pelsavio.mpa.proto.WifiProtos.CpuSpeed;
import com.pelsavio.mpa.proto.WifiProtos.DeviceInfo;
import com.pelsavio.mpa.proto.WifiProtos.DeviceMetaInfo;
import com.pelsavio.mpa.proto.WifiProtos.MemorySample;
import com.pelsavio.mpa.proto.WifiProtos.PackageMemory;
import com.pelsavio.mpa.proto.WifiProtos.PowerEvent;
import com.pelsavio.mpa.proto.WifiProtos.PowerState;
import com.pelsavio.mpa.proto.WifiProtos.ProductInfo;
import com.pelsavio.mpa.proto.WifiProtos.Report;
import com.pelsavio.mpa.proto.WifiProtos.SettingsInfo;
import com.pelsavio.mpa.proto.WifiProtos.StorageType;
import com.pelsavio.mpa.proto.WifiProtos.Timestamp;
import com.pelsavio.mpa.proto.WifiProtos.WifiMacAddress;
import com.pelsavio.mpa.util.TimeFormat;
import com.pelsavio.mpa.datacollect.battery.BatteryCounters;
import com.pelsavio.mpa.datacollect.battery.BatterySipperExtend;
import com.pelsavio.mpa.datacollect.battery.BatteryStats;
import com.pelsavio.mpa.feedback.DefaultFeedbackManager;
import com.pelsavio.mpa.feedback.FeedbackManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataCollector2 {
	static String logTag = LogUtil.getTag(DataCollector2.class);
	private Context context;
	
	/**
	 * Persisted store read and written by nearly every method here; its saved timestamps and power
	 * events accumulate until an upload callback clears them.
	 */
	CollectorPrefs preferences;
	/**
	 * Created lazily by uploadFeedback and set back to null at the end of its own onResult, so a
	 * second upload submitted before the first result arrives passes the same listener instance
	 * again.
	 */
	private FeedbackManager.ResultCallback feedbackListener = null;
	/**
	 * Set only by startBatteryCollector and reset to null in collect's finally block; the getters
	 * that read it dereference it directly and throw NullPointerException when it is null.
	 */
	BatteryStats batteryCollector;

    public DataCollector2(Context context){
    	this.context = context;
    	preferences = new CollectorPrefs(this.context);
	}
    
    /**
     * data is the path of the report file that collect has just written. The feedback parameters
     * come from MpaClient, with the product name fixed here and the version read from preferences.
     */
    private void uploadFeedback(String data) {
        FeedbackManager.FeedbackParams param = MpaClient.getInstance(context).getFeedbackParams();
        param.product.productName = "platinum_mobile";
        param.product.productVersion = preferences.getProductVersion();

		if (feedbackListener == null)  {
            feedbackListener = new FeedbackManager.ResultCallback() {
                @Override
                public void onResult(FeedbackManager.SendResult result) {
                    if (result != null && LogUtil.LogConfig.debug) Log.d(logTag, "MpaFeedbackDataCachedResult: result.successful=" + result.success + ",result.errorcode=" + result.errorCode);
                    // The callback does not check result.success, so it runs the same cleanup
                    // after a failed send as after a successful one; it deletes result.data as a
                    // file path when that file exists.
                    if (result != null) {
                        File file = new File(result.data);
                        if(file.exists()) {
                        	file.delete();
                        }
                    }
                    // These run even when result is null, so the persisted timestamps and power
                    // events are dropped once any result arrives, and the next report starts from
                    // an empty list.
                    clearSavedTimestamps();
                    clearPowerEvents();
                    
                    preferences.setLastUploadTime(System.currentTimeMillis());
                    
                    feedbackListener = null;
                }
            };
		}

        DefaultFeedbackManager.getOrCreate(context).submit(FeedbackManager.DataType.File, data, param, feedbackListener);

    }

	/**
	 * Returns null when the package is not installed; getAppsInfo then leaves the storage type of
	 * that app unset.
	 */
	private ApplicationInfo getApplicationInfo(String packageName)
	{
		ApplicationInfo appInfo = null;

		try {
			appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return appInfo;
	}

	/**
	 * Returns null for a package that is no longer installed, which makes the second pass of
	 * getAppsInfo skip that package.
	 */
	private PackageInfo getPackageInfo(String packageName)
	{
		PackageInfo packageInfo = null;

		try {
			packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return packageInfo;
	}

	/**
	 * Parses the stored string as colon-separated longs, e.g. "1000:2500" gives [1000, 2500]. An
	 * empty store gives null. Any entry that fails Long.valueOf, such as the empty middle entry in
	 * "1000::2500", lands in the catch and the whole result becomes null rather than a partial
	 * list.
	 */
	private List<Long> getSavedTimestamps(){
		String oldInfo = preferences.readSavedTimestamps();
		
		if(TextUtils.isEmpty(oldInfo)){
			return null;
		}
		try {
			//get timestamps data from shared pref
			String[] infoList = oldInfo.split(":");
			if(infoList != null && infoList.length > 0){
				 List<Long> timestamps = new ArrayList<Long>();
				 for(String timeString : infoList){
					 timestamps.add(Long.valueOf(timeString));
				 }
				return timestamps;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		    
		
		return null;
	}
	
	/**
	 * Writing an empty string makes getSavedTimestamps return null on its next call.
	 */
	private void clearSavedTimestamps(){
		preferences.setSavedTimestamps("");
	}
	
	/**
	 * Parses colon-separated entries such as "U1200:P3400" into UNPLUGGED at 1200 and PLUGGED at
	 * 3400. Entries that start with any other character are skipped. An empty entry makes
	 * charAt(0) throw, and a bad number makes Long.valueOf throw; either exception is caught and
	 * nulls the whole list.
	 */
	private List<PowerEvent> getPowerEvents(){
		String info = preferences.readPowerEvents();
		if(TextUtils.isEmpty(info)){
			return null;
		}
		try {
			//get power events from shared pref, each entry is 'U' or 'P' followed by a timestamp
			String[] infoList = info.split(":");
			if(infoList != null && infoList.length > 0){
				List<PowerEvent> events = new ArrayList<PowerEvent>();
				for(String eventString : infoList){
					PowerEvent event=null;
					if(eventString.charAt(0) == 'U'){
						PowerEvent.Builder builder = PowerEvent.newBuilder();
						builder.setState(PowerState.UNPLUGGED);
						builder.setTimestamp(Long.valueOf(eventString.substring(1)));
						event = builder.build();    
					} else  if(eventString.charAt(0) == 'P'){
						PowerEvent.Builder builder = PowerEvent.newBuilder();
						builder.setState(PowerState.PLUGGED);
						builder.setTimestamp(Long.valueOf(eventString.substring(1)));
						event = builder.build();    
					}
					
					if(null !=event){
						events.add(event);
					}
				}
				
				return events;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		    
		
		return null;
	}
	
	/**
	 * An empty string makes getPowerEvents return null on its next call.
	 */
	private void clearPowerEvents(){
		preferences.setPowerEvents("");
	}
	
	
	/**
	 * Returns null when the stored device id is empty or when any builder call throws. Each
	 * section that is null is left unset in the report. For example, getDeviceMetaInfo returns
	 * null inside its throttle interval, and the report then carries no DeviceMetaInfo.
	 */
	public Report buildReport(ProductInfo productInfo, DeviceMetaInfo metaInfo, AppsInfo appsInfo, DeviceInfo deviceInfo, SettingsInfo settingsInfo, long startTime, long endTime) {
		try{
			Report.Builder builder = Report.newBuilder();

			if(builder == null) {
				return null;
			}
			String uniqueId = preferences.getDeviceId();
			// The report type is a fixed value, so only an empty device id can fail the check
			// below.
			String reportId = String.valueOf(6);

			if(TextUtils.isEmpty(uniqueId) || TextUtils.isEmpty(reportId)){
				return null;
			}

			builder.setUniqueId(uniqueId);
			builder.setReportType(reportId);

			builder.setStartTime(startTime);
			builder.setEndTime(endTime);

			if(metaInfo != null){
				builder.setDeviceMetaInfo(metaInfo);
			}

			if(appsInfo != null){
				builder.setAppsInfo(appsInfo);
			}

			if(deviceInfo != null){
				builder.setDeviceInfo(deviceInfo);
			}

			if(settingsInfo != null){
				builder.setSettingsInfo(settingsInfo);
			}

			if(productInfo != null){
				builder.setProductInfo(productInfo);
			}

			return builder.build();

		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}
	
    // Collects all data synchronously, writes the report to a file and uploads it.
	public boolean collect() {
		long start = System.currentTimeMillis();

		try {
			if(LogConfig.debug) Log.d(logTag, "Begin collect");

			// Returns before the battery collector exists; the finally block still runs, and its
			// null check keeps the release from failing.
			if(!InstalledPackages.isSupported()){
				return false;
			}

			if(LogConfig.debug) Log.d(logTag, "Begin generate");
			long stepStart = System.currentTimeMillis();
			// A failed start is only logged. If the BatteryStats constructor threw, the field
			// stays null, and the next getter that reads it throws NullPointerException into the
			// outer catch, so collect returns false.
			try
			{
				startBatteryCollector();
			}
			catch(Exception e)
			{
				if (LogConfig.error) Log.e(logTag, "generate failed!", e);
			}
			if(LogConfig.debug) Log.d(logTag, "End generate, time:" + (System.currentTimeMillis() - stepStart));

			stepStart = System.currentTimeMillis();
			if(LogConfig.debug) Log.d(logTag, "Begin getProductInfo");
			ProductInfo productInfo = getProductInfo();
			if(LogConfig.debug) Log.d(logTag, "End getProductInfo, time:" + (System.currentTimeMillis() - stepStart));

			// May return null when the meta data was collected recently; buildReport then omits
			// that section.
			DeviceMetaInfo metaInfo = getDeviceMetaInfo();

			stepStart = System.currentTimeMillis();
			if(LogConfig.debug) Log.d(logTag, "Begin getSettingsInfo");
			SettingsInfo settingsInfo = getSettingsInfo();
			if(LogConfig.debug) Log.d(logTag, "End getSettingsInfo, time:" + (System.currentTimeMillis() - stepStart));

			stepStart = System.currentTimeMillis();

			if(LogConfig.debug) Log.d(logTag, "Begin getDeviceInfo");
			DeviceInfo deviceInfo = getDeviceInfo();
			if(LogConfig.debug) Log.d(logTag, "End getDeviceInfo, time:" + (System.currentTimeMillis() - stepStart));

			stepStart = System.currentTimeMillis();
			//collect Apps-usage data
			if(LogConfig.debug) Log.d(logTag, "Begin getAppsInfo");
			// Log-only block: each app's stats are printed only when debug logging is on, and
			// nothing else depends on it.
			AppsInfo appsInfo = getAppsInfo();
			if(appsInfo != null && LogConfig.debug){

				Log.d(logTag, "End getAppsInfo, time:" + (System.currentTimeMillis() - stepStart));
				int appCount = appsInfo.getAppCount();
				for(int i = 0; i < appCount; i++){
					AppStats stats = appsInfo.getApp(i);
					Log.d(logTag, stats.toDebugString());
				}
			}

			// The start field takes the value from getStatsPeriod and the end field takes the
			// current wall-clock time in milliseconds; buildReport returns null on an empty device
			// id or on any builder exception.
			Report finalReport =  buildReport(productInfo, metaInfo, appsInfo,deviceInfo, settingsInfo, getStatsPeriod(), System.currentTimeMillis());

			if(finalReport != null){
				// A null path is treated as unmounted external storage: nothing is written, no
				// upload is made and the run reports false.
				String fileName = DataFileLocator.getPath(context);
				if(fileName == null)  {
					if (LogConfig.info) Log.i(logTag, "Sdcard not mounted, cancel this collection.");
					return false;
				}

				File file = new File(fileName);
				// Any earlier report at this path is removed before writing, so the file holds
				// only this run's data; when no file exists, the parent directories are created
				// first.
				if(file.exists()){
					file.delete();
				}else{
					file.getParentFile().mkdirs();
				}

				//clear older data when store new period data
				FileOutputStream outputFile = null;
				// Write errors are logged and the collection ends with false, without an upload.
				try {
					outputFile = new FileOutputStream(file);
					finalReport.writeTo(outputFile);

				} catch (FileNotFoundException e) {
					Log.e(logTag, "pase new period pb data failed", e);
					return false;
				} catch (IOException e) {
					Log.e(logTag, "pase new period pb data failed", e);
					return false;
				} finally{
					if(outputFile != null){
						try {
							outputFile.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				//upload feedback data
				uploadFeedback(fileName);
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally{
			if(LogConfig.debug) Log.d(logTag, "End collect, time:" + (System.currentTimeMillis() - start));

			// Runs on every exit path, including the early returns, so each collect builds a fresh
			// BatteryStats and the getters cannot reuse the released one afterwards.
			if(batteryCollector != null){
				batteryCollector.release();
				batteryCollector = null;
			}
		}

		return true;
	}

	/**
	 * Divides the collector's stats duration by 1000, e.g. 7,200,000 gives 7,200. It needs
	 * startBatteryCollector to have run first, otherwise batteryCollector is null.
	 */
	public long getStatsPeriod() {
		if(LogConfig.info) Log.i(logTag, "getStatsPeriod:" + TimeFormat.format(batteryCollector.getStatsDuration()/1000) );
		if (LogConfig.info) Log.i(logTag, "SystemClock.elapsedRealtime:" + TimeFormat.format(SystemClock.elapsedRealtime()));
		long time = batteryCollector.getStatsDuration() / 1000;
		if (LogConfig.debug) Log.d(logTag, "Period Time:" + TimeFormat.format(time));
		return time;
	}


	/**
	 * start(true) runs right after construction; if the constructor throws, the field keeps its
	 * previous value, which collect has already released and set to null.
	 */
	public void startBatteryCollector() {
			batteryCollector = new BatteryStats(context);
			batteryCollector.start(true);
	}

	/**
	 * Copies the three stored strings unchanged into the product section.
	 */
	public ProductInfo getProductInfo() {
		String productName = preferences.getProductName();
		String productVersion = preferences.getProductVersion();
		String deviceId = preferences.getDeviceId();

		ProductInfo productInfo = ProductInfo.newBuilder().setProductName(productName).setProductVersion(productVersion).setDeviceId(deviceId).build();

		if (LogConfig.debug) Log.d(logTag, "ProductInfo:" + productName + ", " + productVersion + ", " + deviceId);
		return productInfo;
	}
    @SuppressLint("NewApi")
	public DeviceMetaInfo getDeviceMetaInfo()
    {
        // Throttles this section. It is skipped only when a previous run stored a positive time
        // and less than the configured interval has passed. For example, with last=1,000,000,
        // interval=86,400,000 and now=50,000,000, the difference of 49,000,000 is below the
        // interval, so null is returned. A stored time of 0 always collects.
        if (preferences.getLastConstantTime() > 0L && System.currentTimeMillis() - preferences.getLastConstantTime() < preferences.getConstantInterval())
        {
            Log.d(logTag, "Skip Device Constant Info Collect, the interval less than:"+TimeFormat.format(preferences.getConstantInterval()));
            return null;
        }

        long start = System.currentTimeMillis();

		if (LogConfig.debug) Log.d(logTag, "Begin getDeviceMetaInfo");
        DeviceMetaInfo.Builder builder = DeviceMetaInfo.newBuilder();
        builder.setManufacturer(android.os.Build.MANUFACTURER);
        builder.setModel(android.os.Build.MODEL);
        builder.setSdkVersion(android.os.Build.VERSION.SDK_INT);
        builder.setCountry(context.getResources().getConfiguration().locale.getCountry());
        builder.setLanguage(context.getResources().getConfiguration().locale.getLanguage());
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        builder.setNetworkOperator(tm.getNetworkOperator());
        builder.setSimOperator(tm.getSimOperator());

        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        builder.setMemoryClass(am.getMemoryClass());
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        builder.setLowMemThreshold(mi.threshold);
        // ActivityManager.MemoryInfo.totalMem exists only from API 16, so older devices get their
        // total memory from InstalledPackages instead.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            builder.setTotalMemory(mi.totalMem);
        else
            builder.setTotalMemory(InstalledPackages.getMemoryTotal(context));
        String basebandVersion = InstalledPackages.getBasebandVersion();
        if (!TextUtils.isEmpty(basebandVersion))
            builder.setBasebandVersion(basebandVersion);

        // Counters are looked up by string key on the live collector; this is the first collector
        // access here, so a null collector throws only after the throttle check has passed.
        BatteryCounters count = batteryCollector.getCounters();
        builder.setBatteryCapacity(count.getCounter("battery.capacity"));

        builder.setScreenOnCount(count.getCounter("screen.on"));
        builder.setScreenFullCount(count.getCounter("screen.full"));

        builder.setBluetoothOnCount(count.getCounter("bluetooth.on"));
        builder.setBluetoothAtCount(count.getCounter("bluetooth.at"));
        builder.setBluetoothActiveCount(count.getCounter("bluetooth.active"));

        builder.setWifiOnCount(count.getCounter("wifi.on"));
        builder.setWifiScanCount(count.getCounter("wifi.scan"));
        builder.setWifiActiveCount(count.getCounter("wifi.active"));

        builder.setAudioDspCount(count.getCounter("dsp.audio"));
        builder.setVideoDspCount(count.getCounter("dsp.video"));

        // The indexed radio.on counter is spread over five fixed fields, indexes 0 through 4.
        builder.setRadioOn0(count.getIndexedCounter("radio.on", 0));
        builder.setRadioOn1(count.getIndexedCounter("radio.on", 1));
        builder.setRadioOn2(count.getIndexedCounter("radio.on", 2));
        builder.setRadioOn3(count.getIndexedCounter("radio.on", 3));
        builder.setRadioOn4(count.getIndexedCounter("radio.on", 4));
        builder.setRadioScanning(count.getCounter("radio.scanning"));
        builder.setRadioActive(count.getCounter("radio.active"));
        builder.setGpsOn(count.getCounter("gps.on"));

        builder.setCpuIdle(count.getCounter("cpu.idle"));
        builder.setCpuAwake(count.getCounter("cpu.awake"));
        // Two parallel repeated lists are filled in CPU index order, so entry i of the speed list
        // and entry i of the active list describe the same CPU.
        int cpuNum = count.getCpuCount();
        for (int i = 0; i < cpuNum; ++i)
        {
            CpuSpeed.Builder speedBuilder = CpuSpeed.newBuilder();
            speedBuilder.setSpeed(count.getIndexedCounter("cpu.speeds", i));
            builder.addCpuSpeed(speedBuilder.build());
        }
        for (int i = 0; i < cpuNum; ++i)
        {
            CpuActive.Builder activeBuilder = CpuActive.newBuilder();
            activeBuilder.setActive(count.getIndexedCounter("cpu.active", i));
            builder.addCpuActive(activeBuilder.build());
        }

        SensorManager sensMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = sensMgr.getSensorList(Sensor.TYPE_ALL);
        // Only the listed sensor types are recorded, each in its own numbered field. When several
        // sensors share a type, each setter call overwrites the last, so the last one in list
        // order wins.
        for (Sensor s : sensorList)
        {
            switch (s.getType())
            {
                case Sensor.TYPE_ACCELEROMETER:
                    builder.setSensorPower1(s.getPower());
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    builder.setSensorPower2(s.getPower());
                    break;
                case Sensor.TYPE_ORIENTATION:
                    builder.setSensorPower3(s.getPower());
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    builder.setSensorPower4(s.getPower());
                    break;
                case Sensor.TYPE_LIGHT:
                    builder.setSensorPower5(s.getPower());
                    break;
                case Sensor.TYPE_PRESSURE:
                    builder.setSensorPower6(s.getPower());
                    break;
                case Sensor.TYPE_TEMPERATURE:
                    builder.setSensorPower7(s.getPower());
                    break;
                case Sensor.TYPE_PROXIMITY:
                    builder.setSensorPower8(s.getPower());
                    break;
                case Sensor.TYPE_GRAVITY:
                    builder.setSensorPower9(s.getPower());
                    break;
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    builder.setSensorPower10(s.getPower());
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    builder.setSensorPower11(s.getPower());
                    break;
                case Sensor.TYPE_RELATIVE_HUMIDITY:
                    builder.setSensorPower12(s.getPower());
                    break;
                case Sensor.TYPE_AMBIENT_TEMPERATURE:
                    builder.setSensorPower13(s.getPower());
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                    builder.setSensorPower14(s.getPower());
                    break;
                case Sensor.TYPE_GAME_ROTATION_VECTOR:
                    builder.setSensorPower15(s.getPower());
                    break;
                case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                    builder.setSensorPower16(s.getPower());
                    break;
                case Sensor.TYPE_SIGNIFICANT_MOTION:
                    builder.setSensorPower17(s.getPower());
                    break;
            }
        }

        if (LogConfig.debug) Log.d(logTag, "Finished collect Device Constant Meta Info");
		if (LogConfig.debug) Log.d(logTag, "End getDeviceMetaInfo, time:" + (System.currentTimeMillis() - start));

		// Stored only after the whole section was built, so an exception earlier in this method
		// leaves the old time and the next run tries again.
		preferences.setLastConstantTime(System.currentTimeMillis());
        return builder.build();
    }

	public SettingsInfo getSettingsInfo() {
		SettingsInfo.Builder builder = SettingsInfo.newBuilder();
		ContentResolver cr = context.getContentResolver();

		// -1 stands for a missing setting, and it maps to false in the comparison below just as 0
		// does.
		int accelerometerRotation = -1;
		try
		{
			accelerometerRotation = Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION);
		} catch(Settings.SettingNotFoundException e1)
		{
			e1.printStackTrace();
		}
		builder.setAccelerometerRotation(accelerometerRotation == 1);

		float windowAnimationScale = 0f;
		try{
			windowAnimationScale = Settings.System.getFloat(cr, Settings.System.WINDOW_ANIMATION_SCALE);
		}catch(Settings.SettingNotFoundException e1){
			e1.printStackTrace();
		}

		float transitionsAnimationScale = 0f;
		try{
			transitionsAnimationScale = Settings.System.getFloat(cr, Settings.System.TRANSITION_ANIMATION_SCALE);
		}catch(Settings.SettingNotFoundException e1){
			e1.printStackTrace();
		}
		// Stores the sum of the two scales, e.g. 1.0 + 0.5 = 1.5; a missing setting adds 0.
		builder.setAnimationScale(windowAnimationScale + transitionsAnimationScale);

		// Screen timeout, ADB state and development flag come from InstalledPackages helpers; ADB
		// is enabled only when the helper returns exactly 1.
		builder.setScreenOffTimeout(InstalledPackages.getScreenOffTimeout(context));
		builder.setAdbEnabled(InstalledPackages.getAdbSetting(context) == 1);
		builder.setDevelopmentFlag(InstalledPackages.getDevelopmentFlag(context));
		if(LogConfig.debug) Log.d(logTag, "SettingsInfo:: WINDOW_ANIMATION_SCALE:" + windowAnimationScale + ",TRANSITION_ANIMATION_SCALE" + transitionsAnimationScale);
		return builder.build();
	}
	
	

	/**
	 * Reads battery figures, the CPU frequency and idle ranges, the traffic counters, memory, the
	 * persisted timestamps and power events, and the Wi-Fi addresses. It needs a live
	 * batteryCollector.
	 */
	public DeviceInfo getDeviceInfo()
    {
        DeviceInfo.Builder devInfo = DeviceInfo.newBuilder();
        devInfo.setBatteryCapacity(batteryCollector.getBatteryCapacity());
        devInfo.setScreenOnTime(batteryCollector.getScreenOnTime());
        devInfo.setScreenOffTime(batteryCollector.getScreenOffTime());
		devInfo.setBatteryCharge(batteryCollector.getBatteryCharge());

        InstalledPackages.Range freqRange = InstalledPackages.getCpuFreqRange();
        InstalledPackages.Range idleRange = InstalledPackages.getCpuIdleRange();
        // A null range leaves both its min and max fields unset.
        if (freqRange != null)
        {
            devInfo.setCpuFreqMin(freqRange.low);
            devInfo.setCpuFreqMax(freqRange.high);
        }
        if (idleRange != null)
        {
            devInfo.setCpuIdleMin(idleRange.low);
            devInfo.setCpuIdleMax(idleRange.high);
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // A zero uptime is stored as 1, so the field never holds 0.
        devInfo.setElapsedRealtime(elapsedRealtime == 0 ? 1 : elapsedRealtime);
		// collect network data
        devInfo.setTotalRxBytes(TrafficStats.getTotalRxBytes());
        devInfo.setTotalTxBytes(TrafficStats.getTotalTxBytes());
        devInfo.setMobileRxBytes(TrafficStats.getMobileRxBytes());
        devInfo.setMobileTxBytes(TrafficStats.getMobileTxBytes());
        devInfo.setBatteryVoltage(batteryCollector.getBatteryVoltage());
        
        
        
         // Wake-up and screen-change times are copied in list order; a null list adds nothing.
         ArrayList<Long> wakeupTimesList =batteryCollector.getWakeTimes();
         if(wakeupTimesList != null){
        	 //collect Wake-up times
        	 int wakeupSize = wakeupTimesList.size();
        	 for(int i=0; i< wakeupSize; i++){
        		 devInfo.addWakeupTime(wakeupTimesList.get(i));
        	 }
         }
         
         //collect screen change times
         ArrayList<Long> screenChangeTimesList = batteryCollector.getScreenTimes();
         if(screenChangeTimesList != null){
        	 int screenChangeTimesSize = screenChangeTimesList.size();
             for(int i=0; i < screenChangeTimesSize; i++){
            	 devInfo.addScreenChangeTime(screenChangeTimesList.get(i));
             }
         }
        
          devInfo.setWifiOnTime(batteryCollector.getWifiOnTime());
          devInfo.setWifiActiveTime(batteryCollector.getWifiActiveTime());
          devInfo.setBluetoothOnTime(batteryCollector.getBluetoothOnTime());
          devInfo.setBluetoothActiveTime(batteryCollector.getBluetoothActiveTime());
          devInfo.setMobileOnTime(batteryCollector.getMobileOnTime());
          devInfo.setMobileActiveTime(batteryCollector.getMobileActiveTime());
          devInfo.setGpsOnTime(batteryCollector.getGpsOnTime());
          devInfo.setAudioTime(batteryCollector.getAudioTime());
          devInfo.setVideoTime(batteryCollector.getVideoTime());
          devInfo.setCameraTime(batteryCollector.getCameraTime());
          devInfo.setTotalTime(batteryCollector.getTotalTime());
          devInfo.setSleepTime(batteryCollector.getSleepTime());
          
         // This reads the memory state at report time, unlike getDeviceMetaInfo, which records the
         // total and the threshold only when its throttle allows.
         ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
  		 ActivityManager.MemoryInfo mi  = new ActivityManager.MemoryInfo();
         am.getMemoryInfo(mi);
 		 devInfo.setAvailMem(mi.availMem);
 		 devInfo.setLowMemory(mi.lowMemory);
         
       //get timestamps from shared pref
		 List<Long> timestamps = getSavedTimestamps();
		 if(timestamps != null && timestamps.size() > 0){
			for (Long time : timestamps) {
				 Timestamp.Builder builder =  Timestamp.newBuilder();
				 builder.setTimestamp(time);
				 devInfo.addTimestamp(builder.build());
			}
		 }
          
        //get power event data from shared pref 
        List<PowerEvent> events = getPowerEvents();
        if(events != null && events.size() > 0){
        	for(PowerEvent event: events){
        		devInfo.addPowerEvent(event);
        	}
        }
        
      //get mac addresses such as wifi mac and bssid
        String wifimac = WifiMacAddressCollector.getInstance(context).getLastWifiMac();
        if(!TextUtils.isEmpty(wifimac)){
        	devInfo.setWifiMac(wifimac);
        }
        
        String wifiBssid = WifiMacAddressCollector.getInstance(context).getLastWifiBssid();
        if(!TextUtils.isEmpty(wifiBssid)){
        	devInfo.setWifiBssid(wifiBssid);
        }
        
        List<WifiMacAddress> wifiMacs = WifiMacAddressCollector.getInstance(context).getWifiMacList();
        
        if(wifiMacs != null && wifiMacs.size() > 0){
        	for(WifiMacAddress wifi:wifiMacs ){
        		devInfo.addWifiMac(wifi);
        	}
        }
        
        // The debug log builds a separate message and discards it; the returned message comes from
        // the second build.
        if(LogConfig.debug) Log.d(logTag, "Device Info:" + devInfo.build().toDebugString());
        return devInfo.build();
    }

    /**
     * Builds app entries in two passes. First, one entry per battery sipper, merged with that
     * package's storage stats. Then one entry per package that has stats but no sipper. Stats
     * entries are removed from the map as they are matched, so the map left over after the first
     * pass holds exactly the unmatched packages.
     */
    public AppsInfo getAppsInfo() {
        //get app power, percent data
		List<BatterySipperExtend> sippers = batteryCollector.getSippers();
		AppsInfo.Builder builder = null;
		builder = AppsInfo.newBuilder();
		if(builder == null) {
			return null;
		}
		
		// Package name to storage stats, gathered synchronously here; it may be null, and every
		// use below checks for that.
		HashMap<String, PackageStats> stats = new GetPackageStatsTask(context).collectPackageStats();	
        
		for (BatterySipperExtend sipper : sippers) {
			
			String pkgName = sipper.getPackageName();
			int versionCode = sipper.getVersionCode();
			String versionName = sipper.getVersionName();
			
			// A skipped sipper leaves its stats entry in the map, so the same package can still
			// appear in the second pass if its installed package info has a version name and code.
			if(TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(versionName) || versionCode <= 0){
				if(LogConfig.warn) Log.w(logTag, "package name or version is empty with app name: " + sipper.getLabel());
				continue;
			}

			AppStats.Builder appBuilder = AppStats.newBuilder();
			appBuilder.setPackageName(pkgName).setVersionCode(versionCode).setVersionName(sipper.getVersionName());
			
			if(stats != null){
				if(stats.containsKey(pkgName)){
					// remove returns the stats and takes the package out of the map at once, which
					// keeps the second pass from adding a duplicate entry.
					PackageStats info = stats.remove(pkgName);
					if(info != null){
						if(info.codeSize > 0){
							appBuilder.setCodeSize(info.codeSize);
						}
						if(info.dataSize > 0){
							appBuilder.setDataSize(info.dataSize);
						}
						if(info.cacheSize > 0){
							appBuilder.setCacheSize(info.cacheSize);
						}
						// The total counts code and data but not cache, e.g. code 10,000, data
						// 5,000 and cache 2,000 give a total of 15,000.
						if(info.dataSize + info.codeSize > 0){
							appBuilder.setTotalSize(info.dataSize + info.codeSize);
						}
					}
				}
			}
			

		    long wakeTime = sipper.getWakeTime();
			long cpuTime = sipper.getCpuTime();
			double powerMah = sipper.getPower();
			double powerPercent = sipper.getPercent();
			long wifiTime = sipper.getWifiTime();
			long bluetoothTime = sipper.getBluetoothTime();
			long sensorTime = sipper.getSensorTime();
			BatterySipperExtend.MemoryUsage memUage =  sipper.getMemStats();
			BatterySipperExtend.UsageStats2 usageSats = sipper.getStats();
			HashMap<String, List<Long>> graph = sipper.getHistory();
			
        	
        	// Each usage figure is set only when positive; zero or negative values leave the field
        	// unset rather than storing 0.
        	if(powerMah > 0.0){
        		appBuilder.setPower(powerMah);
        	}
        	if(powerPercent > 0){
        		appBuilder.setPercent(powerPercent);
        	}

			if(wakeTime > 0){
				appBuilder.setWakeTime(wakeTime);
			}

			if(cpuTime > 0){
				appBuilder.setCpuTime(cpuTime);
			}

        	if(wifiTime > 0){
        		appBuilder.setWifiTime(wifiTime);
        	}
        	if(bluetoothTime > 0){
        		appBuilder.setBluetoothTime(bluetoothTime);
        	}
        	if(sensorTime > 0){
        		appBuilder.setSensorTime(sensorTime);
        	}

			// Memory figures from the sipper follow the same positive-only rule.
			if(memUage != null){
				if(memUage.pss > 0){
					appBuilder.setPss(memUage.pss);
				}
				if(memUage.sharedDirty > 0){
					appBuilder.setSharedDirty(memUage.sharedDirty);
				}
				if(memUage.privateDirty > 0){
					appBuilder.setPrivateDirty(memUage.privateDirty);
				}
			}
        	
        	// Each of the usage durations and byte counts is copied only when greater than zero.
        	if(usageSats != null){
        		if(usageSats.foreground > 0){
        			appBuilder.setForeground(usageSats.foreground);
        		}
        		if(usageSats.wifiTx > 0){
        			appBuilder.setWifiTx(usageSats.wifiTx);
        		}
        		if(usageSats.video > 0){
        			appBuilder.setVideo(usageSats.video);
        		}
        		if(usageSats.sleep > 0){
        			appBuilder.setSleep(usageSats.sleep);
        		}
        		if(usageSats.idle > 0){
        			appBuilder.setIdle(usageSats.idle);
        		}
        		if(usageSats.camera > 0){
        			appBuilder.setCamera(usageSats.camera);
        		}
        		if(usageSats.background > 0){
        			appBuilder.setBackground(usageSats.background);
        		}
        		if(usageSats.cached > 0){
        			appBuilder.setCached(usageSats.cached);
        		}
        		if(usageSats.running > 0){
        			appBuilder.setRunning(usageSats.running);
        		}
        		if(usageSats.audio > 0){
        			appBuilder.setAudio(usageSats.audio);
        		}
        		if(usageSats.wifiRx > 0){
        			appBuilder.setWifiRx(usageSats.wifiRx);
        		}
        		if(usageSats.flashlight > 0){
        			appBuilder.setFlashlight(usageSats.flashlight);
        		}
        		if(usageSats.bluetooth > 0){
        			appBuilder.setBluetooth(usageSats.bluetooth);
        		}
        		if(usageSats.wakeLock > 0){
        			appBuilder.setWakeLock(usageSats.wakeLock);
        		}
        		if(usageSats.gps > 0){
        			appBuilder.setGps(usageSats.gps);
        		}
        		if(usageSats.mobileRx > 0){
        			appBuilder.setMobileRx(usageSats.mobileRx);
        		}
        		if(usageSats.mobileTx > 0){
        			appBuilder.setMobileTx(usageSats.mobileTx);
        		}
			}
        	
        	//collect memory usage
        	if(graph != null){
        		// Adds one PackageMemory per history key with a non-empty name and a non-empty
        		// list; samples keep their list order.
        		Iterator<Map.Entry<String, List<Long>>> iterator = graph.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, List<Long>> entry = iterator.next();
					if (entry != null) {
						String key = entry.getKey();
						if(!TextUtils.isEmpty(key)){
							List<Long> datas = entry.getValue();
							if(datas != null && datas.size() > 0){
								PackageMemory.Builder memBuilder = PackageMemory.newBuilder();
								memBuilder.setPackage(key);
								
								int dataNum = datas.size();
								for(int i = 0; i < dataNum; ++i){
									MemorySample.Builder memSampBuilder = MemorySample.newBuilder();
									memSampBuilder.setValue(datas.get(i));
									memBuilder.addSample(memSampBuilder.build());
								}
								appBuilder.addPackageMemory(memBuilder.build());
							}
						}
					}
				}
        	}

        	//storage type
			ApplicationInfo ai = getApplicationInfo(pkgName);
	        // The FLAG_EXTERNAL_STORAGE bit alone decides the storage type. Because of the mask, one of
	        // the two branches always runs once the info is found. Packages that are no longer
	        // installed get no storage type.
	        if(ai != null){
				int flags = ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE;
				if (0 == flags) {
					appBuilder.setStorageType(StorageType.INTERNAL);
				} else if (ApplicationInfo.FLAG_EXTERNAL_STORAGE == flags) {
					appBuilder.setStorageType(StorageType.EXTERNAL);
				}
	        }
			
			// Each valid sipper gives exactly one entry, whether or not stats or application info
			// were found for it.
			builder.addApp(appBuilder.build());
		}
		
		//add the remaining packages that only have package stats
		if(stats != null && stats.size() > 0){
			Iterator<Map.Entry<String, PackageStats>> iterator = stats.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, PackageStats> entry = iterator.next();
				if(entry != null){
					String pkgName = entry.getKey();
					if(TextUtils.isEmpty(pkgName)){
						continue;
					}
					
					PackageInfo info = getPackageInfo(pkgName);
					if(info == null){
						continue;
					}
					String pkgVer = info.versionName;
					int verCode = info.versionCode;
					
					if(TextUtils.isEmpty(pkgVer) || verCode <= 0){
						if(LogConfig.warn) Log.w(logTag, "package name or version is empty with app name: " + pkgName);
						continue;
					}
					
					AppStats.Builder appBuilder = AppStats.newBuilder();
					// Name and version come from the installed PackageInfo here, not from a
					// sipper, and only storage and storage-type fields can be filled.
					appBuilder.setPackageName(info.packageName).setVersionName(info.versionName).setVersionCode(info.versionCode);
					
					PackageStats tmpInfo = entry.getValue();
					if(tmpInfo != null){
						if(tmpInfo.codeSize > 0){
							appBuilder.setCodeSize(tmpInfo.codeSize);
						}
						if(tmpInfo.dataSize > 0){
							appBuilder.setDataSize(tmpInfo.dataSize);
						}
						if(tmpInfo.cacheSize > 0){
							appBuilder.setCacheSize(tmpInfo.cacheSize);
						}
						if(tmpInfo.dataSize + tmpInfo.codeSize > 0){
							appBuilder.setTotalSize(tmpInfo.dataSize + tmpInfo.codeSize);
						}
					}

					//storage type
					if(null != info.applicationInfo){
						int flags = info.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE;
						if (0 == flags) {
							appBuilder.setStorageType(StorageType.INTERNAL);
						} else if (ApplicationInfo.FLAG_EXTERNAL_STORAGE == flags) {
							appBuilder.setStorageType(StorageType.EXTERNAL);
						}
					}

					builder.addApp(appBuilder.build());
				}
			}
		}
		
		// Emptied after use, so the map passed back from collectPackageStats holds nothing when
		// this method returns.
		if(stats != null){
			stats.clear();
		}
		
		// The debug count builds a separate message; the returned one is built again below.
		if(LogConfig.debug) Log.d(logTag, "Apps Info Count:" + builder.build().getAppCount());
		return builder.build();
	}
}
