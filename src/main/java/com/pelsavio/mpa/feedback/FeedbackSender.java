package com.pelsavio.mpa.feedback;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.mpa.LogUtil;
import com.pelsavio.mpa.MpaPreferences;
import com.pelsavio.mpa.RecordIndex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Sends one pb file at a time through the native engine. The calling thread blocks until the
 * engine reports completion through onFinished or the timeout passes.
 */
class FeedbackSender implements FeedbackEngine.SendFinishListener {

	private static final String TAG = LogUtil.makeTag(FeedbackSender.class);
	private final Context context;
	private MpaPreferences helper;
	
	/**
	 * To maintain the status of the thread
	 */
	private final Lock lock = new ReentrantLock();
	private final Condition finishedCondition = lock.newCondition();

	/**
	 * Stores how the feedback engine is configured
	 */
	private final UploadRequest settings;
	private final FeedbackManager.ProxyConfig proxyConfig;
	private boolean started = false;
	/**
	 * Written by the engine's callback thread and read by the sending thread after it wakes.
	 */
	private volatile int errorCode;

	/**
	 * Constructs a new Feedback Sender
	 * 
	 * @param context
	 *            the application context
	 * @param config
	 *            the feedback configuration settings
	 */
	FeedbackSender(Context context, UploadRequest config, FeedbackManager.ProxyConfig proxyConfig) {
		this.context = context;
		this.settings = config;
		this.proxyConfig = proxyConfig;
		this.helper = new MpaPreferences(this.context);
	}

	/**
	 * Initializes the feedback engine.
	 * 
	 * @return <code>true</code> if it has successfully initialized the engine
	 */
	private boolean initEngine(File baseFeedbackDir, String license) {
		if (!FeedbackEngine.isNativeLoaded() || !FeedbackEngine.init()) {
			return false;
		}

		return FeedbackEngine.initCtx(baseFeedbackDir.getPath(),
				getEngineFilePath(), license, settings.getProductId(),
				settings.getProductVersion(), 1, settings.getMaxRetryCount(), 1024,
				LogUtil.LogConfig.DEBUG);
	}

	/**
	 * Starts the feedback engine using the provided configuration settings.
	 * This method must be called before sending a pb file.
	 * 
	 * @return <code>true</code> if the engine was started successfully.
	 */
	private boolean startEngine(String license, boolean is_platinum) {
		if (LogUtil.LogConfig.DEBUG)
			Log.d(TAG, "Begin starting feedback engine");
		boolean result = false;

		if (!FeedbackEngine.isNativeLoaded()) {
			Log.e(TAG, "Native so is not loaded");
			return false;
		}

		File baseFeedbackDir = getFeedbackDir();
		// The engine directory is emptied on every start. Only its direct entries are removed.
		clearDirectory(baseFeedbackDir);
		// Registered before the engine starts so the completion callback reaches this instance.
		FeedbackEngine.setSendFinishCallback(this);

		if (initEngine(baseFeedbackDir, license)) {
			if (proxyConfig != null) {
				// A proxy that cannot be set is only logged, and the engine still starts without
				// it.
				if (!FeedbackEngine.setProxy(proxyConfig.type.ordinal(),
						proxyConfig.address, proxyConfig.port,
						proxyConfig.username, proxyConfig.password)) {
					if (LogUtil.LogConfig.DEBUG) {
						Log.e(TAG, "Failed to set Feedback Engine Proxy");
					}
				}
			}
			new MpaPreferences(context);
			String cloudSchemaId;
			// The schema id depends on whether the file belongs to a platinum record.
			if(is_platinum) {
				cloudSchemaId = helper.getPlatinumSchemaId();
			} else {
				cloudSchemaId = helper.getProductSchemaId();
			}
			Log.d(TAG, "FeedbackEngine.startEng with schema id - " + cloudSchemaId);
			result = FeedbackEngine.startEng(settings.getServerHost(),
					settings.getServerPort(), settings.getServerPath(), cloudSchemaId);
			if (LogUtil.LogConfig.DEBUG && !result)
				Log.e(TAG, "Start Feedback Engine failed. ");
		} else {
			if (LogUtil.LogConfig.DEBUG) {
				Log.e(TAG, "Init Feedback Engine failed. ");
			}
		}

		if (LogUtil.LogConfig.DEBUG) {
			Log.d(TAG, "End starting feedback engine, result:" + result);
		}

		return result;
	}

	/**
	 * A failed start leaves started false, so the next call tries again.
	 */
	private boolean ensureStarted(boolean isPlatinum) {
		if (!started) {
			started = startEngine(settings.getLicense(), isPlatinum);
		}

		return started;
	}

	/**
	 * Engine result 1 means success and becomes 0. Any code not listed becomes 104.
	 */
	private int mapErrorCode(int errorCode) {
		int sendErrorCode = 0;
		switch (errorCode) {
		case -804:
			sendErrorCode = 106;
			break;
		case 1:
			sendErrorCode = 0;
			break;
		case -803:
			sendErrorCode = 105;
			break;
		default:
			sendErrorCode = 104;
			break;
		}

		return sendErrorCode;
	}

	/**
	 * Sends a feedback to the Internet.
	 * 
	 * @param feedbackFile
	 *            the file to be sent
	 * @return the result of sending the data
	 */
	private int sendFile(File feedbackFile) {
		// Returns 0 once the data is queued and sent. Returns 100 if the native library is absent,
		// 107 for a null or empty file, 101 if the file cannot be opened, 102 on a read error, and
		// 103 if sendData fails.
		int result = 0;

		if (!FeedbackEngine.isNativeLoaded()) {
			Log.d(TAG, "Begin starting feedback engine");
			return 100;
		}

		if (feedbackFile == null) {
			return 107;
		}

		byte[][] data = new byte[2][2048];
		int[] dataLength = new int[2];

		InputStream fileIn = null;
		try {
			fileIn = new FileInputStream(feedbackFile);

			// Reads one block ahead so the last block can be flagged as final. A 5000-byte file
			// read 2048 bytes at a time passes 2048 and 2048 with false, then 904 with true.
			int current = 0;
			dataLength[current] = fileIn.read(data[current]);
			if (dataLength[current] != -1) {
				int next = 1;
				int temp;

				// Iteratively reads the files, sending the data if buffered
				while ((dataLength[next] = fileIn.read(data[next])) != -1) {
					FeedbackEngine.addDataBlob(data[current],
							dataLength[current], false);
					// After the swap, the buffer just passed is refilled by the next read, so
					// addDataBlob must be done with it when it returns.
					temp = current;
					current = next;
					next = temp;
				}

				// If this is the last packet of data
				FeedbackEngine.addDataBlob(data[current], dataLength[current],
						true);

				if (!FeedbackEngine.sendData()) {
					result = 103;
				}
			} else {
				result = 107;
			}

		} catch (FileNotFoundException fnfe) {
			result = 101;
			if (LogUtil.LogConfig.ERROR) {
				Log.e(TAG, fnfe.getMessage(), fnfe);
			}
		} catch (IOException ioe) {
			result = 102;
			if (LogUtil.LogConfig.ERROR) {
				Log.e(TAG, ioe.getMessage(), ioe);
			}
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException ioe) {
					if (LogUtil.LogConfig.ERROR) {
						Log.e(TAG, ioe.getMessage(), ioe);
					}
				}
			}
		}

		return result;
	}


	/**
	 * stop the engine
	 */
	private void stopIfStarted() {
		if (started) {
			stopEngine();
			started = false;
		}
	}

	/**
	 * wakes up a thread waiting for the send to finish
	 */
	private void signalFinished() {
		lock.lock();
		// Signalling requires holding the lock, and only one waiting thread is woken.
		finishedCondition.signal();
		lock.unlock();
	}

	/**
	 * Deletes the entries directly inside the given directory.
	 */
	private void clearDirectory(File base_path) {
		File[] files = base_path.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * Waits for all network requests to complete
	 * 
	 * @return <code>true</code> if all feedback sent before timeout seconds
	 */
	private boolean awaitFinish(int timeout) throws InterruptedException {
		lock.lock();
		// await releases the lock while waiting and returns false on timeout. If interrupted, it
		// throws with the lock held again and the unlock below is skipped.
		boolean result = finishedCondition.await(timeout, TimeUnit.SECONDS);
		lock.unlock();
		return result;
	}

	private void stopEngine() {
		if (LogUtil.LogConfig.DEBUG)
			Log.d(TAG, "Stop Feedback Engine. ");
		if (FeedbackEngine.isNativeLoaded()) {
			FeedbackEngine.stopEng();
			FeedbackEngine.deinit();
		}
	}

	/**
	 * @return the path of the engine file in the app's files directory,
	 *         copied from the assets if it is not there yet
	 */
	private String getEngineFilePath() {
		File file = new File(context.getFilesDir(), settings.getEngineFileName());
		if (!file.exists()) {
			// If the copy fails, the path is still returned.
			copyEngineAsset();
		}

		return file.getPath();
	}

	private void copyEngineAsset() {
		InputStream assetIn = null;
		FileOutputStream fileOut = null;

		try {
			String filename = settings.getEngineFileName();
			assetIn = context.getAssets().open(filename);
			// openFileOutput writes into the same files directory checked in getEngineFilePath, so
			// later calls find the copy.
			fileOut = context.openFileOutput(filename, Context.MODE_PRIVATE);

			int bytesRead;
			byte[] buffer = new byte[2524];
			while ((bytesRead = assetIn.read(buffer, 0, 2524)) != -1) {
				fileOut.write(buffer, 0, bytesRead);
			}
		} catch (IOException ioe) {
			if (LogUtil.LogConfig.ERROR) {
				Log.e(TAG, ioe.getMessage(), ioe);
			}
		} finally {
			try {
				if (assetIn != null) {
					assetIn.close();
				}

				if (fileOut != null) {
					fileOut.close();
				}
			} catch (IOException ioe) {
				if (LogUtil.LogConfig.ERROR) {
					Log.e(TAG, ioe.getMessage(), ioe);
				}
			}
		}
	}
	
	public int sendFeedback(File feedback) {
		
		Log.d(TAG, "feedback -> " + feedback.getAbsolutePath());
			
		RecordIndex recordIndex = RecordIndex.getInstance(context);
		// A file counts as platinum when its absolute path is stored as a value in the record
		// index.
		String feedbackId = recordIndex.findKeyByValue(feedback.getAbsolutePath());
		boolean isPlatinum = !TextUtils.isEmpty(feedbackId);
		
		Log.d(TAG, "isPlatinum -> " + isPlatinum);
		
		ensureStarted(isPlatinum);

		/**
		 * Send one feedback file with the feedback engine
		 */		
		errorCode = -1;
		
		int sendRet = sendFile(feedback);
		
		if(isPlatinum) {
			// The record is removed whatever the send result.
			recordIndex.remove(feedbackId);
		} 
		
		if (sendRet != 0) {
			// This return and the timeout return skip stopIfStarted, so the engine stays started
			// for the next call.
			return sendRet;
		}
		
		/**
		 * Waits for sending to finish
		 */		
		try {
			if (awaitFinish(settings.getTimeoutSeconds())) {
				sendRet =  mapErrorCode(errorCode);
			} else {
				// Timeout
				return 108;
			}
		} catch (InterruptedException e) {
			sendRet = 109;
			if (LogUtil.LogConfig.DEBUG) {
				Log.d(TAG, "interrupt this thread.");
			}
			// Releases the lock that await reacquired before throwing.
			lock.unlock();
		}
		
		/**
		 * Clear up engine
		 */
		stopIfStarted();
		
		return sendRet;		
	}

	File getFeedbackDir() {
		final String state = Environment.getExternalStorageState();
		File feedback_dir;

		// Uses external storage when mounted, otherwise the app cache directory. Either way the
		// directory is created if missing.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			feedback_dir = new File(context.getExternalFilesDir(null),
					settings.getFeedbackDirName());
		} else {
			feedback_dir = new File(context.getCacheDir(), settings.getFeedbackDirName());
		}

		if (!feedback_dir.exists()) {
			feedback_dir.mkdirs();
		}

		return feedback_dir;
	}

	@Override
	public void onSendFinished(int error) {
		// Stored before signalling so the woken thread sees this call's result.
		errorCode = error;
		signalFinished();
		if (LogUtil.LogConfig.DEBUG) {
			Log.d(TAG, "onFinished, errorCode:" + error);
		}
	}
}
