/*
 * Reads logcat output line by line on the calling thread and keeps the lines that match a
 * case-insensitive filter in a bounded list. It then writes them to a report file and sends that
 * file with a sender chosen by the settings. collectLog runs until stop() clears the running flag,
 * the stream ends, or the timeout passes; on timeout it calls finishCollection itself, which saves
 * and then sends. Outcomes reach the caller as Messages posted to the handler, and the shared
 * lines list is only touched while synchronized on it.
 */
package com.pelsavio.tmmssuite.supporttool.upload;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.supporttool.model.CollectionSettings;
import com.pelsavio.tmmssuite.supporttool.report.factory.ReportSenderFactory;
import com.pelsavio.tmmssuite.supporttool.report.sender.ReportSender;
import com.pelsavio.tmmssuite.supporttool.transport.FileUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.consumer.main.ui.SettingsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogCollector {
	private Process process;
	private BufferedReader reader = null;
	private Context context;
	private Handler handler;
	private CollectionSettings config;
	private final int bufferSize = 1024;// reader buffer size
	/**
	 * Matching lines in arrival order, oldest first, each ending in "\r\n"; every read or change
	 * of it holds its lock.
	 */
	private ArrayList<String> lines = new ArrayList<String>();
	private FileUtil fileUtil;
	private String logBuffer;
	private String filter;
	private int timeout;
	private int sizeLimit;
	private boolean saveLocal = false; // mark if need to save locally
	private int retryDelay;
	private final String logTag = LogTagUtil.getTag(LogCollector.class);
	/**
	 * Volatile so that a stop() call from another thread is seen by the read loop in collectLog.
	 */
	private volatile boolean running = false; // mark status

	public LogCollector(Handler handler, Context context,
			CollectionSettings config) {
		this.handler = handler;
		this.context = context;
		this.config = config;
		fileUtil = new FileUtil(this.context);

		// With a null config every limit stays 0, so collectLog returns at once on its sizeLimit
		// check.
		if (null != this.config) {
			this.sizeLimit = this.config.getSizeLimit();
			this.retryDelay = this.config.getRetryDelay();
			this.timeout = this.config.getTimeout();
			this.filter = this.config.getFilter();
			this.logBuffer = this.config.getLogBuffer();
		} else
			Logger.info(logTag, "get mConfigure error");
	}

	/**
	 * Wraps a result text under the "RESULT" key with what set to 4; saveReport and sendReport
	 * both post their outcomes through it.
	 */
	static Message buildMessage(String msg) {
		Message m = Message.obtain();

		Bundle b = new Bundle();
		b.putString("RESULT", msg);

		m.setData(b);
		m.what = 4;

		return m;
	}

	/**
	 * match filter
	 */
	private boolean matchesFilter(String str, String filter) {
		// The pattern is compiled on every call, and find() accepts a match anywhere in the line,
		// so the filter "error" matches a line with "ERROR" in the middle.
		Pattern p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
		if (null != p) {
			Matcher m = p.matcher(str);
			return m.find();
		}
		return false;
	}

	/***
	 * save report and notify the handler of the result
	 */
	private boolean saveReport(List<String> reportLines) {
		// Only in auto mode does the file utility switch to backup mode and the handler hear the
		// outcome; otherwise the boolean return is the only signal.
		boolean autoMode=config.isAutoMode(); 
		Logger.info(logTag, "autoFlag = "+autoMode);
		if(null != fileUtil) {
			if (autoMode) {
				fileUtil.setBackupMode(true);
			}
			FileUtil.setSaveFlag(true);
			boolean saved = fileUtil.save(reportLines);
			if (saved) {
				Logger.info(logTag, "mFUtil.save successful");

				fileUtil.setProgress(100);			
				if (autoMode) {
					String m = "Result is OK, the report was sent";
					Message amsg = buildMessage(m);
					this.handler.sendMessage(amsg);
				}
				return true;
			} else {
				if (autoMode) {
					Logger.info(logTag, "mFUtil.save failed");
					String m = "Result is fail, please contact support";
					Message amsg = buildMessage(m);
					this.handler.sendMessage(amsg);
				}
			}
		}
		// Reached when the save fails or when fileUtil is null.
		return false;
	}
	
	/**
	 * 
	 * do finish collection
	 */
	private void finishCollection()
	{
		// finishCollection is called from inside the read loop, so clearing the flag here ends
		// that loop at its next condition check.
		this.running = false;
		SettingsActivity.setCollectingLog(false);			
		
		// begin to save locally.
		saveLocally();
		
		// send report
		sendReport();
	}
	
	public void setSaveLocal(boolean value) {
		this.saveLocal = value;
	}

	public boolean isSaveLocal() {
		return this.saveLocal;
	}

	/**
	 * Blocks until the read loop ends. stop() ends it without saving or sending, while a timeout
	 * saves and sends before the loop exits.
	 */
	public void collectLog() {
		if (sizeLimit <= 0) {
			Logger.info(logTag, "Limit Size setting error");
			return;
		}
		Logger.info(logTag, "I'm going collect log......limit size is:"
				+ String.valueOf(this.sizeLimit));

		String line = null;
		List<String> shellOptions = new ArrayList<String>();
		shellOptions.add("logcat");
		shellOptions.add("-v");
		shellOptions.add("time");
		shellOptions.add(this.logBuffer);

		try {
			this.process = Runtime.getRuntime().exec(
					shellOptions.toArray(new String[0]));
			reader = new BufferedReader(new InputStreamReader(this.process
					.getInputStream()), bufferSize);
			
			String[] cmds = shellOptions.toArray(new String[0]);
			for (int i = 0; i < cmds.length; i++) {
				Logger.info(logTag, cmds[i]);
			}
		
			this.running = true;//mark current status

			int size = 0;
			long start = System.currentTimeMillis();
			// The timeout is in seconds, so 30 gives 30000 ms. The check only runs when a line
			// arrives, because readLine blocks.
			long to = this.timeout * 1000;
			
			while (null != (line = reader.readLine()) && this.running && running) {
				// Size counts every line read, matching or not, and is never reset, so once it
				// passes the limit each kept line evicts the oldest one.
				size += line.length();

				long now = System.currentTimeMillis();
				if (now - start > to) {//timeout	
					Logger.info(logTag, "now is timeout, stop by myself");
					
					// do finish flow...
					finishCollection();
				}
				if (line.length() == 0)
					continue;
			
				if (matchesFilter(line, this.filter)) {
					Logger.info(logTag, "match filter");

					synchronized (this.lines) {

						// Example: with a limit of 100 and matching 40-character lines, size
						// reaches 120 on the third line, so the first is dropped and the list
						// holds two from then on.
						if (size > this.sizeLimit && !this.lines.isEmpty()) {
							// when over the limit size, first remove the oldest
							// line.
							Logger.info(logTag, "over size limit");
							this.lines.remove(0);
						}
						this.lines.add(line + "\r\n");
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Destroying the logcat process and closing the reader run on every exit path,
			// including an IOException.
			if (null != this.process) {
				this.process.destroy();
				this.process = null;
			}

			if (null != this.reader) {
				try {
					this.reader.close();
					this.reader = null;
				} catch (IOException e) {
					Logger.error("Collector", "error closing stream", e);
				}
			}
		}
	}

	/**
	 * Only clears the flag; collectLog notices it when the next line is read.
	 */
	public void stop() {
		Logger.info(logTag, "stop");
		this.running = false;
	}

	/**
	 * save log locally
	 */
	public void saveLocally() {
		Logger.info(this.logTag, String.valueOf(isSaveLocal()));
		if (isSaveLocal()) {
			Logger.info(this.logTag, "save2Local");
			
			synchronized (this.lines) {
				// do check lines
				if (this.lines.size() > 0) {
					Logger.info(this.logTag, "save2Local2");
					
					saveReport(this.lines); // save it to file
				}
			}
		} else {
			try {
				Thread.sleep(this.retryDelay * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Logger.info(this.logTag, "save2Local");
	
			synchronized (this.lines) {
				// do check
				if (this.lines.size() > 0) {
					Logger.info(this.logTag, "save2Local2");
					
					saveReport(this.lines);
				}
			}
		}
	}

	/**
	 * Needs a non-null config. When the factory gives no sender for the configured type, nothing
	 * is sent and no message is posted.
	 */
	public void sendReport() {
		CollectionSettings configure = this.config;
		ReportSender sender = ReportSenderFactory
				.create(configure.getCommData().getSenderType());
		if (null != sender) {
			
			// Initialize the sender with current context information
			sender.setContext(this.context);

			// Set the report file
			sender.setReportFile(fileUtil.getReportFile(false));

			// Set the communication data
			sender.setCommData(configure.getCommData());

			String msg = "";

			// Start sending
			if (sender.send()) {
				Logger.info(this.logTag, "send file ok");
				msg = "Result is OK, the report was sent";
			} else {
				Logger.info(this.logTag, "send file failure");
				msg = "Result is fail, please contact support";
				// do check file
				boolean flag = fileUtil.checkFileLimit(config.getFileLimit());
				Logger.info(this.logTag, "do check file limit is" + String.valueOf(flag));
			}

			// send log message...
			Message m = buildMessage(msg);
			this.handler.sendMessage(m);
		}
	}

}
