package com.pelsavio.tmmssuite.supporttool.transport;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The collected-log report files in the log store's collect folder: report.log, or one
 * report_<time>.log per save in backup mode.
 */
public class FileUtil {
	private static boolean saveFlag = true;
	private final File dir;
	private boolean backupMode = false;
	private int progress;

	public FileUtil(Context context) {
		dir = new File(new LogCollector(context).getStoragePath() + "/files/log/collect/");
	}

	public static void setSaveFlag(boolean flag) {
		saveFlag = flag;
	}

	public void setBackupMode(boolean backupMode) {
		this.backupMode = backupMode;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public boolean save(List<String> lines) {
		if (!saveFlag) {
			return false;
		}
		dir.mkdirs();
		File file = backupMode ? new File(dir, "report_" + System.currentTimeMillis() + ".log") : new File(dir, "report.log");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			for (String line : lines) {
				out.write(line.getBytes("UTF-8"));
			}
			return true;
		} catch (IOException e) {
			return false;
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

	/** The newest report file, of the backup ones when backup is true; null when there is none. */
	public File getReportFile(boolean backup) {
		File[] files = listReports(backup);
		return files.length == 0 ? null : files[files.length - 1];
	}

	/** Deletes the oldest backup reports beyond the limit; true when any was deleted. */
	public boolean checkFileLimit(int limit) {
		File[] files = listReports(true);
		boolean deleted = false;
		for (int i = 0; i < files.length - limit; i++) {
			deleted |= files[i].delete();
		}
		return deleted;
	}

	private File[] listReports(final boolean backup) {
		File[] files = dir.listFiles((d, name) -> backup ? name.startsWith("report_") : name.equals("report.log"));
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
		return files;
	}
}
