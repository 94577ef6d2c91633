package com.pelsavio.mpa.feedback;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.util.Log;

import com.pelsavio.mpa.MpaBroadcastReceiver;
import com.pelsavio.mpa.MpaIntentService;
import com.pelsavio.mpa.LogUtil;
import com.pelsavio.mpa.LogUtil.LogConfig;
import com.pelsavio.mpa.MpaPreferences;
import com.pelsavio.mpa.feedback.FeedbackManager.ErrorCode;
import com.pelsavio.mpa.feedback.FeedbackManager.FeedbackSettings;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * FeedbackManager is the public API of data mining feature. It will follow feedback rules to do
 * retrying and alarm scheduling.<br/>
 */
class FeedbackManager2 implements Runnable {
	private static final String LOG_TAG = LogUtil.getTag(FeedbackManager2.class);

	private final FeedbackEnvironment environment;
	private final FeedbackPrefs prefs;

	// Device info
	private MpaPreferences deviceInfo;
	private FeedbackSettings hostConfig;

	/**
	 * Constructor
	 */
	FeedbackManager2(FeedbackEnvironment environment, FeedbackPrefs prefs, MpaPreferences deviceInfo) {
		this.environment = environment;
		this.prefs = prefs;
		this.deviceInfo = deviceInfo;
	}

	/**
	 * Randomize the daily feedback time if it was 4AM.
	 *
	 * @param previousVersion
	 *            the MPA version stored before the upgrade
	 */
	private void randomizeAlarmTime(int currentVersion, int previousVersion) {
		// Only a stored version of 1 is moved off 4AM. Any other earlier version keeps its alarm
		// time.
		if (previousVersion == 1) {
			long lastAlarmTime = prefs.getLastAlarmTime();
			if (lastAlarmTime > 0) {
				Calendar cal = Calendar.getInstance();
				Calendar rightNow = Calendar.getInstance();
				cal.setTimeInMillis(lastAlarmTime);

				if (cal.get(Calendar.HOUR_OF_DAY) == 4)	{
					// Draws a minute of the day from 0 to 1439 and splits it into hour and minute,
					// e.g. 905 gives 15:05. The date of the last alarm is kept.
					int minuteOfDay = new Random(System.currentTimeMillis()).nextInt(1440); // 24 * 60
					cal.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
					cal.set(Calendar.MINUTE, minuteOfDay % 60);
					// Only one day is added, so a last alarm more than a day old can still be in
					// the past. resumeAlarm then treats it as missed and feeds back at once.
					if (cal.before(rightNow)) {
						cal.add(Calendar.DAY_OF_MONTH, 1);
					}
					prefs.setLastAlarmTime(cal.getTimeInMillis());
				}
			}
		}
	}

	/**
	 * Set an alarm elapsed at the time specified.
	 */
	private void setAlarm(long time) {
		AlarmManager alarmMgr = (AlarmManager)environment.getContext().getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = createAlarmIntent();
		// RTC_WAKEUP follows wall-clock time, so a clock change shifts when it fires;
		// onTimeChanged adjusts for that.
		alarmMgr.set(AlarmManager.RTC_WAKEUP, time, pi);
		setState(FeedbackState.WAIT_ALARM);
		// The time is stored because alarms do not survive a reboot. onDeviceStarted uses it to
		// re-arm the alarm.
		prefs.setLastAlarmTime(time);

		if (LogConfig.debug) Log.d(LOG_TAG, "Set alarm at time:" + (new Date(time)).toString());
	}

	private void discardRecord(FeedbackDb db, FeedbackRecord record, File file) {
		db.delete(record.getToken());
		file.delete();
		environment.onRecordFailed(record, ErrorCode.NOT_EXIST);
	}

	/**
	 * Send pending records by the given file sender
	 */
	private void sendPendingRecords(FeedbackDb db, File cacheDir, int timeout, FeedbackSender sender) {
		List<FeedbackRecord> records = db.loadAll();
		long start = SystemClock.elapsedRealtime();

		for (FeedbackRecord record : records) {
			// stop() can set STOP from another thread while this loop runs. It is checked before
			// each record, so a send already in progress still completes.
			if (getState() == FeedbackState.STOP) return;

			File file = new File(cacheDir, record.getFileName());

			if (!file.exists()) {
				discardRecord(db, record, file);
				continue;
			}

			int sendResult = sender.sendFeedback(file);

			if (LogConfig.debug) Log.d(LOG_TAG, "Send data result: " + sendResult);

			if (sendResult == 0) {
				db.delete(record.getToken());
				file.delete();
				environment.onRecordSent(record);
			} else {
				switch (sendResult) {
				case 102:
					// For results 102 and 101 with no SD card, and for 104 with no connection, the
					// loop returns and leaves the record untouched. The wait state lets
					// onSdCardMounted or onNetworkResumed start the upload again.
					if (isSdCardMounted()) {
						handleSendResult(record, file, ErrorCode.IO_ERROR);
					} else {
						setState(FeedbackState.WAIT_STORAGE);
						return;
					}
					break;
				case 104:
					if (isDataConnected()) {
						handleSendResult(record, file, ErrorCode.ABORTED);
					} else {
						setState(FeedbackState.WAIT_CONNECTION);
						return;
					}
					break;
				case 101:
					if (isSdCardMounted()) {
						// Result 101 with storage present drops the record at once, without using
						// its retry count.
						discardRecord(db, record, file);
					} else {
						setState(FeedbackState.WAIT_STORAGE);
						return;
					}
					break;
				default:
					handleSendResult(record, file, ErrorCode.UNKNOWN);
					break;
				}
			}

			// The budget is checked only after a record finishes, so one slow send can run past
			// it. Records not reached stay in the database for the next run.
			long duration = SystemClock.elapsedRealtime() - start;
			if (duration > timeout) {
				return;
			}
		}
	}

	private void handleSendResult(FeedbackRecord record, File file, int errorCode) {
		FeedbackDb mDb = environment.getDb();
		// Each failure lowers the stored retry count by one. A record stored with 2 is tried three
		// times: 2 to 1, 1 to 0, then it is deleted and reported failed.
		if (record.getRetryNum() > 0) {
			mDb.updateRetryNum(record.getToken(), record.getRetryNum()-1);
		} else {
			mDb.delete(record.getToken());
			file.delete();
			environment.onRecordFailed(record, errorCode);
		}
	}

	/**
	 * Set state to the state that current feedback manager going to do
	 */
	private synchronized void setState(FeedbackState state) {
		if (LogConfig.debug) Log.d(LOG_TAG, "set state: " + state.toString());
		// The state lives in prefs rather than a field, so it survives process death and reboot.
		prefs.setState(state.getCode());
	}

	/**
	 * If new pending data arrived while the uploader was working, reset the state to START_WORK
	 * so the pending data is not skipped.
	 *
	 * @param feedbackDb
	 *            DB for pending data
	 *
	 * @return true if the upload should run again, false otherwise
	 */
	private boolean resumeIfReworkNeeded(FeedbackDb feedbackDb) {
		// This class never sets REWORK_WITH_NEW_DATA. Turning it back into START_WORK keeps the
		// alarm check at the end of run() passing.
		if(getState() == FeedbackState.REWORK_WITH_NEW_DATA) {
			setState(FeedbackState.START_WORK);

			// With the state reset but an empty database, the loop ends and run() schedules the
			// next alarm.
			return (feedbackDb.count() > 0);
		} else {
			return false;
		}
	}

	/**
	 * Create an Alarm intent
	 *
	 * @return pending intent
	 */
	private PendingIntent createAlarmIntent() {
		Intent intent = new Intent(environment.getContext(), MpaBroadcastReceiver.class);
		intent.setAction("com.pelsavio.mpa.ALARM_FEEDBACK");
		// The same action and request code 0 give a matching PendingIntent on every call. This
		// lets setAlarm replace the earlier alarm and lets stop() cancel it.
		return PendingIntent.getBroadcast(environment.getContext(), 0, intent, 0);
	}

	/**
	 * Start a thread to do feedback work or just set the alarm again according to the db feedback pending data
	 */
	private void startUploadWork() {
		FeedbackDb db = environment.getDb();

		// An empty database does not start the service and only schedules the next alarm.
		if (db.count() > 0) {
			setState(FeedbackState.START_WORK);
			if (LogConfig.debug) Log.d(LOG_TAG, "Start a thread to do feedback task");

			MpaIntentService.start(environment.getContext(), "data_feedback", false);
		} else {
			if (LogConfig.debug) Log.d(LOG_TAG, "There's no data, don't start thread, start alarm.");

			scheduleNextAlarm();
		}
	}

	private boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	private boolean isDataConnected() {
		boolean networkAvailable = false;

		ConnectivityManager cm = (ConnectivityManager)environment.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			if (LogConfig.debug) Log.d(LOG_TAG, "Current data connection info:" + info.getState());

			networkAvailable = info.isConnected();
		}

		return networkAvailable;
	}

	private boolean isWifiConnected() {
		boolean networkAvailable = false;

		ConnectivityManager cm = (ConnectivityManager)environment.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			if (LogConfig.debug) Log.d(LOG_TAG, "Current data connection info:" + info.getState());

			networkAvailable = (info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected());
		}

		return networkAvailable;
	}

	/**
	 * Reset alarm when current time haven't reach the last alarm time.<br>
	 * If current time has passed the last alarm time, it means that the feedback job is missed, so feedback immediately.
	 */
	private void resumeAlarm() {
		if (LogConfig.debug) Log.d(LOG_TAG, "Resuming data mining alarm");

		long lastAlarmTime = prefs.getLastAlarmTime();
		long now = System.currentTimeMillis();

		// A last alarm time of 0, never set, counts as missed and feeds back immediately.
		if (now >= lastAlarmTime) {
			if (LogConfig.debug) {
				Log.d(LOG_TAG, "Current time is bigger than last Alarm Time("+new Date(lastAlarmTime).toString()+"), feedbackNow");
			}
			feedbackNow();
		} else {
			if (LogConfig.debug) Log.d(LOG_TAG, "Use last alarm time");

			setAlarm(lastAlarmTime);
		}
	}

	/**
	 * Set current time plus the feedback interval as the next alarm.
	 */
	private void scheduleNextAlarm() {
		long now = System.currentTimeMillis();
		setAlarm(now + prefs.getFeedbackInterval());
	}

	/**
	 * Store the current MPA version and randomize the alarm time once after upgrading to this version
	 */
	private void storeMpaVersionOnUpgrade() {
		int preMpaVersion = prefs.getMpaVersion();
		// Runs once, when the stored version is below 6. Version 6 is written before randomizing,
		// so a later boot skips this.
		if (6 > preMpaVersion) {
			prefs.setMpaVersion(6);
			randomizeAlarmTime(6, preMpaVersion);
		}
	}

	/**
	 * Schedule an alarm one feedback interval from now, keeping the time of day for daily intervals.
	 */
	private void scheduleAlarmForNextDay() {
		long lastAlarmTime = prefs.getLastAlarmTime();
		Calendar cal = Calendar.getInstance();
		long interval = prefs.getFeedbackInterval();
		cal.setTimeInMillis(System.currentTimeMillis() + interval);

		// For intervals of a day or more, the target day keeps the last alarm's hour and minute.
		// Now Monday 10:00 with a one-day interval and last alarm 02:17 gives Tuesday 02:17.
		// Seconds come from the current time. Shorter intervals use now plus interval unchanged.
		if (interval >= AlarmManager.INTERVAL_DAY) {
			if (lastAlarmTime > 0) {
				Calendar lastCal = Calendar.getInstance();
				lastCal.setTimeInMillis(lastAlarmTime);
				cal.set(Calendar.HOUR_OF_DAY, lastCal.get(Calendar.HOUR_OF_DAY));
				cal.set(Calendar.MINUTE, lastCal.get(Calendar.MINUTE));
			} else {
				// Without a previous alarm time, a random minute of the day is used, e.g. 905
				// gives 15:05.
				int minuteOfDay = new Random(System.currentTimeMillis()).nextInt(1440); // 24*60
				cal.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
				cal.set(Calendar.MINUTE, minuteOfDay % 60);
			}
		}

		setAlarm(cal.getTimeInMillis());
	}

	/**
	 * Get data mining server port.
	 *
	 * @return port number
	 */
	private int getFeedbackPort() {
		int port = 443;

		if (LogConfig.debug) Log.d(LOG_TAG, "Feedback server port:" + port);

		return port;
	}

	/**
	 * Get SPN GUID from storage; if absent, generate it from the device ID and store it.
	 *
	 * @return spn guid string
	 */
	private String getSpnGuid() {

		String spnGuid = prefs.getSpnGuid();

		// An empty string means no GUID is stored. nameUUIDFromBytes is deterministic, so the same
		// device ID always yields the same GUID.
		if( spnGuid.equals("") ) {
			spnGuid = UUID.nameUUIDFromBytes(getDeviceId().getBytes()).toString();
			prefs.setSpnGuid(spnGuid);
		}
		if (LogConfig.debug) Log.d(LOG_TAG, "Feedback blob spn guid:" + spnGuid);

		return spnGuid;
	}

	/**
	 * Get device ID.<br>
	 *
	 * @return device identity string
	 */
	private String getDeviceId() {
		String deviceId = prefs.getProductGuid();
		// An empty stored value falls back to deviceInfo, and the result is cached in prefs.
		if (deviceId.equals("")) {
			deviceId = deviceInfo.getProductGuid();
			prefs.setProductGuid(deviceId);
		}
		return deviceId;
	}

	/**
	 * Start feedback manager if current state is STOP or NONE.<br>
	 * If current state is other states, it means feedback already started by other methods, no need
	 * to duplicate alarm. If want to reset the alarm, please stop and then start again.
	 */
	public void start() {
		FeedbackState state = getState();

		// Starting is allowed only from NONE or STOP. Without pending data the state stays START
		// until onStartScheduled sets the alarm.
		if (state == FeedbackState.NONE || state == FeedbackState.STOP) {
			if (LogConfig.debug) Log.d(LOG_TAG, "FeedbackManager start");

			setState(FeedbackState.START);

			FeedbackDb feedbackDb = environment.getDb();
			if (feedbackDb.count() > 0) {
				scheduleNextAlarm();
			}
		} else {
			if (LogConfig.warn) Log.w(LOG_TAG, "Current state is " + state.toString()
						+ ", no need to start, so ignore! If want to reset the alarm, please stop and then start");
		}
	}

	/**
	 * Every 30 calls, remove database records whose data files no longer exist and delete
	 * cached files that have no record in the database.
	 */
	void syncDatabase(File cacheDir) {
		int syncTimes = prefs.getSendTimesForSync();

		// The counter goes up by one per call, and a sync runs once it exceeds 30. Starting from
		// 0, calls 1 to 31 only count and the 32nd call syncs and resets it.
		if (syncTimes > 30) {
			if (LogConfig.debug) Log.d(LOG_TAG, "SyncDatabase, start sync database with cache folder");

			FeedbackDb db = environment.getDb();
			List<FeedbackRecord> list = db.loadAll();

			for (FeedbackRecord record : list) {
				File file = new File(cacheDir, record.getFileName());
				if (!file.exists()) {

					if (LogConfig.debug) Log.d(LOG_TAG, "SyncDatabase, related file have been deleted:" + file.getName());

					db.delete(record.getToken());
					environment.onRecordFailed(record, ErrorCode.NOT_EXIST);
				}
			}

			File[] files = cacheDir.listFiles();
			if (files != null) {
				for (File file : files) {
					// The second pass deletes cache files that no record points to.
					boolean exists = db.existsByFileName(file.getName());

					if (!exists) {
						// Discard those unmatched files
						file.delete();
						if (LogConfig.debug)
							Log.d(LOG_TAG, "SyncDatabase, File is not in database:" + file.getName());
					}
				}
			}
			prefs.setSendTimesForSync(0x0);
		} else {
			prefs.setSendTimesForSync(++syncTimes);
		}
	}

	/**
	 * Stop feedback manager.<br>
	 * - Reset state as STOP.<br>
	 * - Cancel alarm
	 */
	public void stop() {
		FeedbackState state = getState();

		if (state == FeedbackState.NONE || state == FeedbackState.STOP) {

			if (LogConfig.warn) Log.w(LOG_TAG, "Current state is " + state.toString() + ", no need to stop, so ignore!");

		} else {
			AlarmManager alarmMgr = (AlarmManager) environment.getContext().getSystemService(Context.ALARM_SERVICE);
			PendingIntent pi = createAlarmIntent();
			alarmMgr.cancel(pi);
			setState(FeedbackState.STOP);
			// Cleared so the next getHost() call reloads the host configuration.
			hostConfig = null;

			if (LogConfig.debug) Log.d(LOG_TAG, "FeedbackManager stopped.");
		}
	}

	/**
	 * Start a thread to do feedback immediately
	 */
	synchronized void feedbackNow() {
		// Storage is checked before the network. Each unmet condition sets a wait state that the
		// matching on...() callback resumes from.
		if (isSdCardMounted()) {
			if (prefs.isWifiOnly()) {
				if (isWifiConnected()) {
					startUploadWork();
				} else {
					if (LogConfig.debug)
						Log.d(LOG_TAG, "Wifi is not available, wait for wifi state changed.");

					setState(FeedbackState.WAIT_WIFI);
				}
			} else {
				if (isDataConnected()) {
					if (LogConfig.debug)
						Log.d(LOG_TAG, "Has data connection, prepare to start work thread now.");

					startUploadWork();
				} else {
					if (LogConfig.debug)
						Log.d(LOG_TAG, "No data connection, register a receiver to listen connection changed.");

					setState(FeedbackState.WAIT_CONNECTION);
				}
			}
		} else {
			if (LogConfig.debug)
				Log.d(LOG_TAG, "Sdcard is not mounted, wait for the mounted event");

			setState(FeedbackState.WAIT_STORAGE);
		}
	}

	public void onDeviceStarted() {
		storeMpaVersionOnUpgrade();

		FeedbackState state = getState();
		if (state == FeedbackState.WAIT_ALARM) {
			resumeAlarm();
		} else if (state == FeedbackState.WAIT_CONNECTION
			|| state == FeedbackState.WAIT_STORAGE
			|| state == FeedbackState.WAIT_WIFI) {
			feedbackNow();
		} else if (state == FeedbackState.START) {
			// START without a stored alarm time stays START and sets no alarm.
			long time = prefs.getLastAlarmTime();
			if (time > 0) {
				resumeAlarm();
			}
		} else if (state == FeedbackState.START_WORK || state == FeedbackState.REWORK_WITH_NEW_DATA) {
			feedbackNow();
		}
	}

	public void onAlarmFired() {
		if (getState() == FeedbackState.WAIT_ALARM) {
			if (LogConfig.debug) Log.d(LOG_TAG, "Feedback Alarm works, feedback now");
			feedbackNow();
		}
	}

	public void onNetworkResumed() {
		if (getState() == FeedbackState.WAIT_CONNECTION) {
			if (LogConfig.debug) Log.d(LOG_TAG, "Network resumed, feedback now");

			feedbackNow();
		}
	}

	public void onTimeChanged() {
		if (getState() == FeedbackState.WAIT_ALARM) {
			if (LogConfig.debug) Log.d(LOG_TAG, "Time changed, reset alarm");

			long nextAlarm = System.currentTimeMillis() + prefs.getFeedbackInterval();

			// The alarm only ever moves earlier. After the clock is set back three days, a one-day
			// interval from the new time replaces an alarm that now lies four days away.
			if (nextAlarm < prefs.getLastAlarmTime()) {
				setAlarm(nextAlarm);
			}
		}
	}

	public void onSdCardMounted() {
		if (getState() == FeedbackState.WAIT_STORAGE) {
			if (LogConfig.debug) Log.d(LOG_TAG, "Sdcard mounted, feedback now");
			feedbackNow();
		}
	}

	public void onWifiResumed() {
		if (getState() == FeedbackState.WAIT_WIFI) {
			if (LogConfig.debug) Log.d(LOG_TAG, "Wifi resumed, feedback now");

			feedbackNow();
		}
	}

	public void onStartScheduled() {
		if(getState() == FeedbackState.START) {
			scheduleAlarmForNextDay();
		}
	}

	/**
	 * Get current state of feedback manager
	 *
	 * @return state
	 */
	public synchronized FeedbackState getState() {
		return FeedbackState.fromCode(prefs.getState());
	}

	/**
	 * Get the cloud server host name according to the prefered language
	 *
	 * @return host name
	 */
	String getHost() {
		if (hostConfig == null) {
			hostConfig = HostConfigLoader.load(prefs);
		}

		Locale locale = Locale.getDefault();
		// The lookup goes from the full locale to the language alone, then to the default URL.
		String host = hostConfig.localizedUrls.get(locale);
		if (host == null) {
			host = hostConfig.urlMap.get(locale.getLanguage());
		}
		if (host == null) {
			host = hostConfig.defaultUrl;
		}

		if (LogConfig.debug) Log.d(LOG_TAG, "Feedback server host:" + host);

		return host;
	}

	/**
	 * Feedback states
	 *
	 */
	enum FeedbackState {
		START(1),
		WAIT_ALARM(2),
		WAIT_STORAGE(3),
		WAIT_CONNECTION(4),
		WAIT_WIFI(5),
		START_WORK(6),
		STOP(7),
		/**
		 * These codes are persisted in prefs, so existing values must not change. fromCode throws
		 * on any code not listed.
		 */
		REWORK_WITH_NEW_DATA(8), // Re-work when pending data is found after uploader has stop
			// querying the FeedbackDb.
		NONE(0);

		private int code;

		private FeedbackState(int code) {
			this.code = code;
		}

		public static FeedbackState fromCode(int code) {
			switch (code) {
				case 1: return START;
				case 2: return WAIT_ALARM;
				case 3: return WAIT_STORAGE;
				case 4: return WAIT_CONNECTION;
				case 5: return WAIT_WIFI;
				case 6: return START_WORK;
				case 7: return STOP;
				case 8: return REWORK_WITH_NEW_DATA;
				case 0: return NONE;
			}

			throw new IllegalArgumentException("Unrecognize the value:" + code);
		}

		public int getCode() {
			return code;
		}
	}

	@Override
	public void run() {
		try {
			File cacheDir = environment.getCacheDir();
			if (cacheDir == null) {
				setState(FeedbackState.WAIT_STORAGE);
				return;
			}

			PowerManager pm = (PowerManager)environment.getContext().getSystemService(Context.POWER_SERVICE);
			// The partial wake lock keeps the CPU running during the upload even if the screen
			// turns off.
			WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MpaSendData");
			wakeLock.acquire();
			try {

			syncDatabase(cacheDir);

			// Calculate the threshold time spent to send data (in milliseconds)
			int threshold;
			// Only intervals longer than a day get 20000 ms. An interval of exactly one day gets
			// 10000 ms.
			if (prefs.getFeedbackInterval() > AlarmManager.INTERVAL_DAY) {
				threshold = 10 * 2000; // Maximum 20 seconds
			} else {
				threshold = 10 * 1000; // Maximum 10 seconds
			}

			// Prepare upload request
			UploadRequest request = new UploadRequest(getHost(), getFeedbackPort(), hostConfig.certPath, getSpnGuid(), prefs.getProductId(), prefs.getProductVersion(), prefs.getProductStage());
			FeedbackSender sender = new FeedbackSender(environment.getContext(), request, prefs.getProxyConfig());

			FeedbackDb db = environment.getDb();
			boolean shouldRework;
			do {
				sendPendingRecords(db, cacheDir, threshold, sender);
				shouldRework = resumeIfReworkNeeded(db);
			} while (shouldRework);

			// DO NOT schedule next alarm in ANY case when previous state is not START_WORK any more
			if (getState() == FeedbackState.START_WORK) {
				scheduleNextAlarm();
			}

			} finally {
				wakeLock.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (prefs.getState() == FeedbackState.START_WORK.getCode()) {
				scheduleNextAlarm();
			}
		}
	}

}
