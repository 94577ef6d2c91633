package com.pelsavio.mpa.datacollect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.mpa.DataFileLocator;
import com.pelsavio.mpa.LogUtil;
import com.pelsavio.mpa.MpaBroadcastReceiver;
import com.pelsavio.mpa.MpaIntentService;
import com.pelsavio.mpa.util.MpaInfoFile;
import com.pelsavio.mpa.util.TimeFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Manage MPA Data collection, includes Trigger Cycle, and collect Data and save
 * them to SD card
 * 
 */
public class DataCollector extends CollectorBase {

	private static final String TAG = LogUtil.getTag(DataCollector.class);

	/**
	 * Maximum length of a stored time log before it is started over
	 */
	private static final long MAX_TIME_LOG = 1000;

	/**
	 * Plug count that must be exceeded before the collect interval is
	 * decreased.
	 */
	private static final int COLLECT_DATA_TRIGGER_COUNT = 2;

	/**
	 * The context of caller
	 */
	private Context context;

	/**
	 * Store data collection module's information
	 */
	private CollectorPrefs store;

	private static DataCollector instance;

	/**
	 * Only the first caller's context is kept. Contexts passed to later calls are ignored.
	 */
	public static synchronized DataCollector getInstance(Context context) {
		if (instance == null) {
			instance = new DataCollector(context);
		}
		return instance;
	}

	@Override
	public void init() {
	}

	private DataCollector(Context ctx) {
		this.context = ctx;

		this.store = new CollectorPrefs(context);
	}

	/**
	 * Set time to Data Collection, using exactly, not repeat interval, to
	 * control next data collection. <br/>
	 * After the specified time elapsed, it will send data collection Intent to
	 * BroadcastReceiver, after that, you should set data collection time using
	 * this method.
	 * 
	 * @param nextCollectTime
	 *            A wall clock time in milliseconds.
	 */
	public void scheduleNextCollect(long nextCollectTime) {

		if (LogUtil.LogConfig.debug)
			Log.d(TAG, "set next data collection, to be " + nextCollectTime
					+ "(" + TimeFormat.formatDate(nextCollectTime) + ")");

		Intent it = new Intent(context, MpaBroadcastReceiver.class);
		it.setAction("com.pelsavio.mpa.ALARM_DATA_COLLECT");
		// The same action, request code 0 and FLAG_UPDATE_CURRENT make each call replace the
		// pending alarm instead of adding a second one. cancelAlarm builds an identical intent so
		// that it matches this alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, it,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// This is a one-shot wall-clock alarm that wakes the device. Nothing repeats it, so the
		// next collection must be scheduled again after it fires.
		am.set(AlarmManager.RTC_WAKEUP, nextCollectTime, pi);
	}

	/**
	 * Set the product info that will include in the MPA information file.
	 * 
	 * @param productCode
	 * @param productName
	 * @param productVersion
	 * @param productStage
	 *            such as beta, qa, etc.
	 */
	@Override
	public void setProductInfo(String productCode, String productName,
			String productVersion, String productStage) {

		if (LogUtil.LogConfig.debug)
			Log.d(TAG, "Set product info: " + productName + ", "
					+ productVersion + ", " + productCode + ", " + productStage);

		if (TextUtils.isEmpty(productCode) || TextUtils.isEmpty(productVersion)
				|| TextUtils.isEmpty(productCode)
				|| TextUtils.isEmpty(productStage)) {

			throw new IllegalArgumentException(
					"productCode, productVersion, productGuid and productStage must be set");
		}

		this.store.setProductCode(productCode);
		this.store.setProductName(productName);
		this.store.setProductVersion(productVersion);
		this.store.setProductStage(productStage);
	}

	@Override
	public void start() {

		// Starting twice is ignored, so the first start time used for the start delay is kept.
		// Call stop first to restart.
		if (this.store.isStarted()) {

			if (LogUtil.LogConfig.warn) {
				Log.w(TAG,
						"Mpa data collector already started, ignore. If you want to restart, stop it first.");
			}
			return;
		}

		if (LogUtil.LogConfig.debug) {
			Log.d(TAG, "Start Data Collection Module");
		}

		// The start time set here is the reference for the start delay and for scheduling before
		// the first schedule time exists.
		store.setStarted(true);
		// 记录第一次开始启动的时间
		store.setFirstStartTime(System.currentTimeMillis());
	}

	/**
	 * Stop data collection.</br>
	 * It will cancel the data collect alarm and reset the stored values of the
	 * module to default.
	 */
	@Override
	public void stop() {

		if (!store.isStarted()) {
			if (LogUtil.LogConfig.debug) {
				Log.d(TAG,
						"Mpa Data Collection is not started, no need to stop, so ignore!");
			}
			return;
		}

		if (LogUtil.LogConfig.debug) {
			Log.d(TAG, "Stop data collection, and reset all values to default");
		}

		// The alarm is cancelled before the stored values are reset. resetCollectData also deletes
		// the data file if it exists.
		cancelAlarm();

		resetCollectData();
	}

	private void cancelAlarm() {
		// 停止定时
		Intent intent = new Intent(context, MpaBroadcastReceiver.class);
		intent.setAction("com.pelsavio.mpa.ALARM_DATA_COLLECT");
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		am.cancel(pi);
	}

	private void resetCollectData() {
		// reset to default
		store.reset();

		String filePath = DataFileLocator.getDataFilePath(context);
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Record the time of a data collection, and schedule the next data
	 * collection alarm once enough time has passed.
	 * 
	 * @return collect time
	 */
	public long recordCollectTime() {

		// Every record and collect entry point returns early with -1 or false while the module is
		// not started.
		if (!this.store.isStarted()) {
			if (LogUtil.LogConfig.debug) {
				Log.d(TAG, "Data collection is disable, not started");
			}
			return -1;
		}

		long time = System.currentTimeMillis();

		store.setLastCollectTime(time);

		String oldLog = store.getCollectTimeLog();
		// Length is checked before appending, so the log can run past MAX_TIME_LOG by one entry.
		// The next call then starts it over with only the new time.
		if (TextUtils.isEmpty(oldLog) || oldLog.length() > MAX_TIME_LOG) {
			store.setCollectTimeLog(String.valueOf(time));
		} else {
			store.setCollectTimeLog(oldLog + ":" + String.valueOf(time));
		}

		long lastScheduleTime = store.getLastScheduleTime();
		long scheduleInterval = store.getScheduleInterval();
		long firstStartTime = store.getFirstStartTime();

		// && binds tighter than ||. Scheduling happens when the interval has passed since the last
		// schedule. If nothing has been scheduled yet, it is measured from the first start
		// instead.
		if (lastScheduleTime > 0 && time - lastScheduleTime >= scheduleInterval
				|| lastScheduleTime <= 0
				&& time - firstStartTime >= scheduleInterval) {
			scheduleNextCollect(System.currentTimeMillis()
					+ store.getAlarmDelay());
		}

		return time;
	}

	/**
	 * Record the time while device is plugged in charging.
	 * 
	 * @return plugged time
	 */
	public long recordPluggedTime() {

		if (!this.store.isStarted()) {
			if (LogUtil.LogConfig.debug) {
				Log.d(TAG, "Data collection is disable, not started");
			}
			return -1;
		}

		long time = System.currentTimeMillis();

		store.setCurrentPluggedTime(time);

		// Charge log entries are "P" or "U" followed by the time, separated by ':'. The size rule
		// is the same as for the collect time log.
		String oldLog = store.getChargeLog();
		if (TextUtils.isEmpty(oldLog)) {
			store.setChargeLog("P" + time);
		} else {
			if (oldLog.length() > MAX_TIME_LOG) {
				store.setChargeLog("P" + time);
			} else {
				store.setChargeLog(oldLog + ":P" + time);
			}
		}

		return time;
	}

	/**
	 * Record the time while device is unplugged charging.
	 * 
	 * @return unplugged time
	 */
	public long recordUnpluggedTime() {

		if (!this.store.isStarted()) {
			if (LogUtil.LogConfig.debug) {
				Log.d(TAG, "Data collection is disable, not started");
			}
			return -1;
		}

		long time = System.currentTimeMillis();

		store.setCurrentUnpluggedTime(time);

		String oldLog = store.getChargeLog();
		if (TextUtils.isEmpty(oldLog)) {
			store.setChargeLog("U" + time);
		} else {
			if (oldLog.length() <= MAX_TIME_LOG) {
				store.setChargeLog(oldLog + ":U" + time);
			} else {
				store.setChargeLog("U" + time);
			}
		}

		return time;
	}

	/**
	 * Collect data while device is startup or receive alarm intent that sent.
	 * </br>
	 * 
	 * It will trigger the collect intent service to collect data.
	 * 
	 * @return does start data collection
	 */
	public boolean collectOnBootAlarm() {

		if (LogUtil.LogConfig.debug) {
			Log.d(TAG, "Data collection is triggered by Boot Alarm");
		}

		if (!this.store.isStarted()) {
			if (LogUtil.LogConfig.debug) {
				Log.d(TAG, "Data collection is disable, not started");
			}
			return false;
		}

		// check the start delay has passed
		if (!isStartDelayPassed()) {
			return false;
		}

		// the sdcard is avaiable?
		if (InstalledPackages.isSdCardAvailable()) {

			// check other mpa is timeout, and start to collect data
			if (claimMpaInfoFile()) {
				// If starting the service throws IllegalStateException, no collection is reported.
				try {
					// collect again
					MpaIntentService.start(context, "data_collect", true);

					return true;
				} catch (IllegalStateException ex) {
					return false;
				}
			}
		} else {

			if (LogUtil.LogConfig.error) {
				Log.e(TAG, "Sd card is not avaiable!");
			}
		}

		return false;
	}

	/**
	 * Collect data while device is charging. </br>
	 * 
	 * It will trigger the collect intent service to collect data, while the
	 * collection interval has elapsed. <br />
	 * 
	 * If the collection interval has not elapsed, the plug count is increased,
	 * and once it has reached the trigger count the interval is decreased.
	 * 
	 * @return does start data collection
	 */
	public boolean collectOnPlugged() {

		if (LogUtil.LogConfig.debug) {
			Log.d(TAG, "Data collection is triggered by Plugged");
		}

		if (!this.store.isStarted()) {
			if (LogUtil.LogConfig.debug) {
				Log.d(TAG, "Data collection is disable, not started");
			}
			return false;
		}

		// check the start delay has passed
		if (!isStartDelayPassed()) {
			return false;
		}

		// the sdcard is avaiable?
		if (InstalledPackages.isSdCardAvailable()) {

			// check the interval of last effective collection
			if (isCollectIntervalElapsed()) {

				// cancel the pending data collect alarm
				cancelAlarm();

				// we already collect the data, so reset the failed data count
				// to zero
				if (store.getPlugCount() > 0) {
					store.setPlugCount(0);
				}

				// check other mpa is timeout, and start to collect data
				if (claimMpaInfoFile()) {

					MpaIntentService.start(context, "data_collect", false);
					return true;

				} else {

					if (LogUtil.LogConfig.debug) {
						Log.d(TAG, "Has other MPA exist!");
					}
				}

			} else {

				// Plug-ins are only counted while the interval can still shrink. Once it is at the
				// minimum, the count stays where it is.
				if (store.getCollectInterval() > store.getMinInterval()) {
					// increase the start failed times
					int failedTimes = store.getPlugCount();
					store.setPlugCount(failedTimes + 1);

					if (LogUtil.LogConfig.debug) {
						Log.d(TAG,
								"Not data collection, the plug count:"
										+ failedTimes);
					}

					// it has reached maximum failed times
					if (failedTimes >= COLLECT_DATA_TRIGGER_COUNT) {
						// decrease the wait time to collect data
						decreaseInterval();
						// we already decrease the interval, so reset failed
						// data count to zero
						store.setPlugCount(0);
					}
				}
			}
		} else {
			if (LogUtil.LogConfig.error) {
				Log.e(TAG, "Sd card is not avaiable!");
			}
		}

		return false;
	}

	private boolean isStartDelayPassed() {

		// if is not first start return true
		if (!store.isFirstCollect()) {
			return true;
		}

		long firstStartTime = store.getFirstStartTime();

		long delayTime = store.getStartDelay();

		// Wall-clock difference since the first start. It only applies until the first collection
		// clears the first-collect flag.
		if (System.currentTimeMillis() - firstStartTime >= delayTime) {

			if (LogUtil.LogConfig.debug) {
				Log.d(TAG, "Current Time("
						+ TimeFormat.formatDate(System.currentTimeMillis())
						+ "),- FirstStartTime("
						+ TimeFormat.formatDate(firstStartTime) + ") >= Delay time ("
						+ TimeFormat.formatDuration(delayTime) + ")");
			}

			return true;
		} else {
			if (LogUtil.LogConfig.debug) {

				Log.d(TAG,
						"Since start should delay time:"
								+ TimeFormat.formatDuration(delayTime));

				Log.d(TAG, "Current Time("
						+ TimeFormat.formatDate(System.currentTimeMillis())
						+ "),- FirstStartTime("
						+ TimeFormat.formatDate(firstStartTime) + ") < Delay time ("
						+ TimeFormat.formatDuration(delayTime) + ")");
			}

			return false;
		}
	}

	public void resetIntervals() {

		if (!store.isStarted()) {
			if (LogUtil.LogConfig.debug) {
				Log.d(TAG, "Data collection is disable, not started");
			}
			return;
		}

		long now = System.currentTimeMillis();
		long startTime = store.getFirstStartTime();
		// A first start time in the future would hold back the start delay check, so it is pulled
		// back to now.
		if (startTime > now) {
			store.setFirstStartTime(System.currentTimeMillis());
		}

		long lastPluggedTime = store.getLastPluggedTime();
		long lastUnpluggedTime = store.getLastUnpluggedTime();

		// Values are only cleared when a stored plug or unplug time lies in the future, as after
		// the wall clock is set back. In the normal case nothing is changed.
		if (now > (lastUnpluggedTime > lastPluggedTime ? lastUnpluggedTime
				: lastPluggedTime)) {
			return;
		}

		// reset the times
		store.setLastPluggedTime(-1);
		store.setLastCheckTime(-1);
		store.setLastCollectTime(-1);
		store.setCurrentPluggedTime(-1);
		store.setCurrentUnpluggedTime(-1);
	}

	/**
	 * To check if other MPA is timeout.<br />
	 * 
	 * @return true to exist other MPA is timeout
	 */
	private boolean claimMpaInfoFile() {

		return MpaInfoFile.loadInfo(context) != null;
	}

	/**
	 * To check if collection cycle is timeout.
	 * 
	 * @return is the interval time is passed
	 */
	private boolean isCollectIntervalElapsed() {

		if (store.isFirstCollect()) {

			if (LogUtil.LogConfig.debug) {
				Log.d(TAG, "Is Fisrtly collect data");
			}

			// if fisrtly collect data, always return true
			store.setFirstCollect(false);

			return true;
		}

		long collectDataInterval = store.getCollectInterval();

		long lastUnpluggedTime = store.getLastUnpluggedTime();
		long lastPluggedTime = store.getLastPluggedTime();

		long sinceLastTime = 0;
		long now = System.currentTimeMillis();

		// 处理只是charge一次或者，通过discharge断开了
		if (lastPluggedTime <= 0 && lastUnpluggedTime <= 0) {
			sinceLastTime = SystemClock.elapsedRealtime();
		} else {
			if (lastUnpluggedTime >= lastPluggedTime) {
				sinceLastTime = now - lastUnpluggedTime;
			} else {
				sinceLastTime = now - lastPluggedTime;
			}
		}

		// record every time since last
		recordInterval(sinceLastTime);

		if (LogUtil.LogConfig.debug)
			Log.d(TAG, "checkEffectiveCollectDataInterval, last Unplugged Time("
					+ TimeFormat.formatDate(lastUnpluggedTime) + "), the current time("
					+ TimeFormat.formatDate(System.currentTimeMillis())
					+ "),  sinsceLast interval time ("
					+ TimeFormat.formatDuration(sinceLastTime)
					+ ")  dataCollectionInterval("
					+ TimeFormat.formatDuration(collectDataInterval) + ")");

		if (sinceLastTime >= collectDataInterval) {

			if (collectDataInterval < store.getMaxInterval()) {
				increaseInterval(sinceLastTime);
			}

			return true;
		} else {
			return false;
		}
	}

	private void recordInterval(long sinceLastTime) {

		String oldLog = store.getIntervalLog();
		if (TextUtils.isEmpty(oldLog)) {
			store.setIntervalLog(String.valueOf(sinceLastTime));

		} else if (oldLog.split(":").length < 3) {
			// 判断最多存储3条数据
			store.setIntervalLog(oldLog + ":" + sinceLastTime);
		} else {
			// The log keeps at most 3 entries. At 3 it drops the oldest and appends the new one,
			// so "a:b:c" becomes "b:c:new".
			StringBuilder log = new StringBuilder(oldLog.substring(oldLog
					.indexOf(":") + 1));
			log.append(":").append(sinceLastTime);

			store.setIntervalLog(log.toString());
		}

	}

	/**
	 * To increase the collection interval on around 6 different values that
	 * between minimum and maximum interval
	 * 
	 * @param sinceLastTime
	 *            the time between 2 last collections, which need to be
	 *            determined that the value belongs to which part of ranges
	 */
	private void increaseInterval(long sinceLastTime) {

		long maxInterval = store.getMaxInterval();
		long minInterval = store.getMinInterval();

		// per part unit
		long perIntervalForChoose = (maxInterval / 6);

		if (sinceLastTime < maxInterval) {

			long choice5 = perIntervalForChoose * 5;

			if (sinceLastTime < choice5) {

				long choice4 = perIntervalForChoose * 4;

				if (sinceLastTime < choice4) {

					long choice3 = perIntervalForChoose * 3;

					if (sinceLastTime >= choice3) {
						store.setCollectInterval(choice3);
					} else {

						store.setCollectInterval(minInterval);
					}

				} else {

					store.setCollectInterval(choice4);
				}

			} else {

				store.setCollectInterval(choice5);
			}
		} else {
			// set to maximum
			store.setCollectInterval(maxInterval);
		}

		if (LogUtil.LogConfig.debug) {

			Log.d(TAG,
					"Increase Collect Data Interval is: "
							+ TimeFormat.formatDuration(store.getCollectInterval()));
		}
	}

	/**
	 * To decrease the interval time of next data collection. <br />
	 * 
	 * It depend on the max of interval lists that recorded each interval
	 * between 2 latest collect data. <br />
	 * 
	 * The interval has 6 parts, it finds the part the latest maximum interval
	 * falls in, and then sets it to next interval.
	 * 
	 */
	private void decreaseInterval() {

		long maxInterval = store.getMaxInterval();
		long minInterval = store.getMinInterval();

		List<Long> intervals = loadIntervals();

		if (intervals != null && intervals.size() > 0) {
			// determine which one is the highest value
			long max = 0;
			for (Long interval : intervals) {

				if (LogUtil.LogConfig.debug) {
					Log.d(TAG,
							"Latest Interval is: "
									+ TimeFormat.formatDuration(interval.longValue()));
				}

				if (interval > max) {
					max = interval;
				}
			}

			long latestInterval = max;

			if (LogUtil.LogConfig.debug) {
				Log.d(TAG,
						"Latest the max Interval is: "
								+ TimeFormat.formatDuration(latestInterval));
			}

			// Set next interval
			if (latestInterval >= maxInterval) {

				store.setCollectInterval(maxInterval);

			} else if (latestInterval > minInterval) {

				// per part unit
				long perIntervalForChoose = (maxInterval / 6);

				// The part size must be non-zero, so maxInterval must be at least 6. The result is
				// rounded down to a part boundary. For example, with maxInterval 6h, one part is
				// 1h and a latest interval of 2.7h gives 2 parts, so the new interval is 2h.
				long intervalPart = latestInterval / perIntervalForChoose;

				long choice = perIntervalForChoose * intervalPart;
				store.setCollectInterval(choice);

			} else {

				store.setCollectInterval(minInterval);
			}

		} else {
			// set new interval to minimum
			store.setCollectInterval(minInterval);
		}

		if (LogUtil.LogConfig.debug) {
			Log.d(TAG,
					"Decrease Collect Data Interval is: "
							+ TimeFormat.formatDuration(store.getCollectInterval()));
		}

	}

	private List<Long> loadIntervals() {

		String intervalLog = store.getIntervalLog();

		if (TextUtils.isEmpty(intervalLog)) {
			return null;
		}

		try {
			String[] strIntervals = intervalLog.split(":");

			if (strIntervals == null || strIntervals.length <= 0) {
				return null;
			}

			List<Long> intervals = new ArrayList<Long>();

			for (String str : strIntervals) {
				// One non-numeric entry makes the whole list null. decreaseInterval then falls
				// back to minInterval.
				intervals.add(Long.valueOf(str));
			}

			return intervals;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

}
