package com.pelsavio.tmmssuite.supporttool.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.supporttool.model.CollectionSettings;
import com.pelsavio.tmmssuite.supporttool.transport.LogCollectorConfig;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;

/**
 * Captures the app's logcat lines into the support-tool log store (collect mode) or the crash
 * folder, and zips them on save. A live collection follows logcat until stop(); otherwise the
 * current buffer is read once.
 */
public class LogCollector2 {
	private final String tag = LogTagUtil.getTag(LogCollector2.class);
	private Context context;
	private Handler handler;
	private CollectionSettings settings;
	private com.pelsavio.tmmssuite.supporttool.transport.LogCollector store;
	private final DebugLogArchiver archiver = new DebugLogArchiver();
	private boolean liveMode = false;
	private boolean simLock = false;
	private boolean showResult = true;
	private boolean uploadEnabled = true;
	private volatile boolean running = false;
	private Process process;
	private final LinkedList<String> lines = new LinkedList<String>();

	public void setSettings(CollectionSettings settings) {
		this.settings = settings;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setLiveMode(boolean liveMode) {
		this.liveMode = liveMode;
	}

	public void setSimLock(boolean simLock) {
		this.simLock = simLock;
	}

	public void setShowResult(boolean showResult) {
		this.showResult = showResult;
	}

	public void setUploadEnabled(boolean uploadEnabled) {
		this.uploadEnabled = uploadEnabled;
	}

	public void init() {
		archiver.init(context);
		store = new com.pelsavio.tmmssuite.supporttool.transport.LogCollector(context);
	}

	/** Reads logcat and writes the kept lines to the store; returns when logcat ends or stop() is called. */
	public synchronized void collect() {
		if (store == null) {
			init();
		}
		String filter = LogCollectorConfig.isLogFilterEnabled() ? LogCollectorConfig.getLogFilter() : null;
		int limit = settings != null ? settings.getCollectSizeLimit() : LogCollectorConfig.getCollectLimit();
		running = true;
		lines.clear();
		int size = 0;
		try {
			process = Runtime.getRuntime().exec(liveMode
					? new String[] {"logcat", "-v", "time", LogCollectorConfig.getLogLevel()}
					: new String[] {"logcat", "-d", "-v", "time", LogCollectorConfig.getLogLevel()});
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
			String line;
			while (running && (line = reader.readLine()) != null) {
				if (filter != null && !line.contains(filter)) {
					continue;
				}
				lines.add(line + "\r\n");
				size += line.length() + 2;
				while (size > limit && lines.size() > 1) {
					size -= lines.removeFirst().length();
				}
			}
			reader.close();
		} catch (IOException e) {
			Logger.info(tag, "logcat not readable: " + e.getMessage());
		} finally {
			running = false;
			if (process != null) {
				process.destroy();
				process = null;
			}
		}
		new File(store.getLogDirPath()).mkdirs();
		StringBuffer buf = new StringBuffer();
		for (String l : lines) {
			buf.append(l);
		}
		store.saveBuffer(buf);
	}

	public void stop() {
		running = false;
		Process p = process;
		if (p != null) {
			p.destroy();
		}
	}

	public void stopSimLock() {
		if (simLock) {
			stop();
		}
	}

	/** Zips what collect() saved; flag 100 general, 102 crash, 103 SimLock. */
	public synchronized void save(int flag) {
		if (store == null) {
			init();
		}
		File zip = archiver.saveToZip(flag);
		Logger.info(tag, "saved " + zip + ", upload " + uploadEnabled);
		if (!uploadEnabled) {
			// kept as a backup, out of the next upload
			store.backupCacheFile(flag);
		}
		if (showResult && handler != null) {
			Message m = LogCollector.buildMessage(zip != null && zip.exists() ? "Result is OK, the log was saved" : "Result is fail, please contact support");
			handler.sendMessage(m);
		}
	}
}
