/*
 * Installs itself as the process-wide uncaught-exception handler. On a crash it logs the trace,
 * checks the cause, updates crash counters in AppPrefs, saves the trace to a file and starts a
 * background log collection before handing the exception on. getInstance must run first: it
 * creates the single instance and saves the default handler in place at that moment. init then
 * stores the Context and makes this object the default. The collector thread and the final
 * hand-off both lock this instance.
 */
package com.pelsavio.tmmssuite.util;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.supporttool.transport.LogCollector;
import com.pelsavio.tmmssuite.supporttool.transport.LogCollectorConfig;
import com.pelsavio.tmmssuite.supporttool.upload.LogCollector2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	// 系统默认的UncaughtException处理类
	private static Thread.UncaughtExceptionHandler defaultHandler = null;
	// CrashHandler实例
	private static CrashHandler instance = null;
	// 程序的Context对象
	private Context context;
    public static final String logTag = LogTagUtil.makeTag(CrashHandler.class);
	// 保证只有一个CrashHandler实例
	private CrashHandler() {
	}


	/**
	 * The default handler is read only on first creation, which comes before any init call, so it
	 * holds the handler that was installed before this one.
	 */
	public static CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
			defaultHandler = Thread
					.getDefaultUncaughtExceptionHandler();
		}
		return instance;
	}

	private static boolean isMpaTrace(String trace) {
		if (!TextUtils.isEmpty(trace)
				&& (trace.contains("com.pelsavio.mpa") || trace
						.contains("libtmfbeng")))
			return true;
		return false;
	}

	/**
	 * Acts only when ViewUtil.needsRemoteServiceWorkaround() is true. The exception's string form
	 * must then name RemoteServiceException, and its message must contain one of three fixed
	 * phrases. A null message gives false.
	 */
	private boolean isRemoteServiceError(Throwable ex) {
		if (ViewUtil.needsRemoteServiceWorkaround()) {
			if (!TextUtils.isEmpty(ex.toString())
					&& ex.toString().contains("RemoteServiceException")) {
				if (!TextUtils.isEmpty(ex.getMessage())
						&& (ex.getMessage().contains("Couldn't expand RemoteViews")
						|| ex.getMessage().contains("can't deliver broadcast")
                        || ex.getMessage().contains("Bad notification posted from package"))) {
					return true;
				}
			}
		}
		return false;
	}

	// 判断一个程序崩溃的原因是否是因为Mpa导致的
	private static boolean isMpaCrash(Throwable ex, String stackTraceString) {
		if (isMpaTrace(ex.toString()) 
				|| isMpaTrace(ex.getMessage())
				|| isMpaTrace(stackTraceString)) {
			return true;
		}
		return false;
	}

	/**
	 * Each crash overwrites stack_trace.txt under the collector's storage path plus /files/crash/,
	 * so only the latest trace is kept. I/O errors are logged and not thrown, so crash handling
	 * goes on.
	 */
	private void writeStackTrace(String stack) {
		if (stack == null) {
			return;
		}
        LogCollector logCollector = new LogCollector(context);
        String crashPath = logCollector.getStoragePath()
                + "/files/crash/";
		File dumpDir = new File(crashPath);
		boolean created;
		if (!dumpDir.isDirectory()) {
			created = dumpDir.mkdirs();
			if (!created) {
				dumpDir.mkdirs();
			}
		}
		File file = new File(crashPath + "stack_trace.txt");

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(stack.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
            Logger.debug(logTag, "write stack trace to file exception.");
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void init(Context ctx) {
        Logger.debug(logTag, "init crash handler");
		context = ctx;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * uncaughtException 回调函数
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
        Logger.error(logTag, "get uncaught Exception");
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
        Logger.error(logTag, "error info:" + sw.toString());

		// special handling for RemoteServiceException crash
		if (isRemoteServiceError(ex)) {
			// just kill process
            Logger.debug(logTag, "kill process when got special RemoteServiceException");
			// Returning here skips the crash counters, the trace file and the default handler for
			// these errors.
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}

		// 如果是由于Mpa导致的程序崩溃
		if (isMpaCrash(ex, sw.toString())) {
			Logger.error("catch Mpa Exception");
			// lastTick marks the start of the current 30-day window. It is written only on the
			// first counted crash or on a reset, so later crashes inside the window do not move
			// it.
			long lastTick = AppPrefs.getMpaCrashTick();
			long currentTick = System.currentTimeMillis();
			int currentTimes = AppPrefs.getMpaCrashTimes() + 1;
			AppPrefs.setMpaCrashTimes(currentTimes);
			Logger.info("catch Mpa crash times: " + currentTimes);

			if (1 == currentTimes) {
				AppPrefs.setMpaCrashTick(currentTick);
			}

			// 记录这个月内的Mpa崩溃次数
			if ((currentTick - lastTick) < 30L * 24 * 60 * 60 * 1000) {
				// 时间间隔没有30天，崩溃次数叠加，崩溃超过两次，则记录为Mpa不正常
				if (currentTimes >= 3) {
					AppPrefs.setMpaNormal(false);
					Logger.error("catch Mpa Exception, setMpaNormal false");
				}
			} else {
				// reset crash times and ticks
				Logger.info("reset Mpa crash times and tick");
				AppPrefs.setMpaCrashTick(currentTick);
				AppPrefs.setMpaCrashTimes(1);
			}
		}
		AppPrefs.setTmmsCrashed(true);

		writeStackTrace(sw.toString());

		// collect log.
		new Thread() {
			@Override
			public void run() {
				synchronized (CrashHandler.this) {
                    LogCollector.setCollectMode(false);
                    LogCollectorConfig.init(context);
					LogCollector2 lc = new LogCollector2();
					lc.setContext(context);
					lc.setUploadEnabled(false);
					lc.setShowResult(false);
					lc.collect();
				}

                Logger.debug(logTag, "finish collect crash log");
			}
		}.start();

		try {
			// The 1.5 s pause gives the collector thread time to take the lock. If it has the
			// lock, the block below waits for collect() to return before handing off; if not, the
			// hand-off can go first.
			Thread.sleep(1500);
		} catch (Exception e) {
			e.printStackTrace();
            Logger.debug(logTag, "sleep exception in crash handler");
		}
		
		synchronized (this) {
			// 如果用户没有处理则让系统默认的异常处理器来处理
			if (defaultHandler != null) {
                Logger.debug(logTag, "throw the exception to system default exception handler");
				defaultHandler.uncaughtException(thread, ex);
			} else  {
                Logger.debug(logTag, "kill process as default crash handler is null");
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}
}
