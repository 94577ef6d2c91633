/*
 * Reports device RAM figures and turns byte counts into display text. Total memory is computed
 * once and cached in AppPrefs: before Jelly Bean it parses the first line of meminfo read through
 * a cat process, and from Jelly Bean on it uses ActivityManager.MemoryInfo.totalMem. Available
 * memory is always read fresh. The percentage and low-memory checks combine the two. formatSize
 * and formatSizeText share the same 1024-based thresholds and the same truncation to one decimal.
 */
package com.pelsavio.optimizer.settings.text;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class MemoryUtil {
	public static long getTotalMemory() {
		// A cached 0 means not yet computed. If the lookup fails, total stays 0 and nothing is
		// cached, so the next call tries again.
		long total = AppPrefs.getOptimizerTotalMemorySize();

		if (total == 0) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// /proc/meminfo read the MemTotal
				String memInfoPath = "proc/meminfo";
				String firstLine = null;
				InputStream inputStream = null;
				InputStream errorInputStream = null;
				try {
					// Runs cat as a child process and collects its standard output into sb.
					Process process = Runtime.getRuntime().exec("cat" + " " + memInfoPath);

					inputStream = process.getInputStream();

					byte[] buf = new byte[1024];
					StringBuilder sb = new StringBuilder();
					while (inputStream.read(buf) != -1)
						sb.append(new String(buf));
					// Standard error is read to the end and thrown away.
					errorInputStream = process.getErrorStream();
					while (errorInputStream.read(buf) != -1)
						; // do nothing
					// The first line looks like "MemTotal:  2048000 kB". Splitting it on spaces
					// gives ["MemTotal:", "2048000", "kB"], and 2048000 * 1024 = 2097152000 bytes.
					firstLine = sb.toString().split("[\n]+")[0].trim();
					total = Long.parseLong(firstLine.split("[ ]+")[1]) * 1024;
					AppPrefs.setOptimizerTotalMemorySize(total);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException exception) {
						exception.printStackTrace();
					}

					try {
						if (errorInputStream != null) {
							errorInputStream.close();
						}
					} catch (IOException exception) {
						exception.printStackTrace();
					}
				}
			} else {
				// Takes the application context from AppContextProvider, because this method has
				// no Context parameter.
				ActivityManager am = (ActivityManager) AppContextProvider.getContext(AppContextHolder.CONTEXT_KEY).getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				am.getMemoryInfo(mi);
				total = mi.totalMem;
				AppPrefs.setOptimizerTotalMemorySize(total);
			}
		}

		return total;
	}

	public static long getAvailableMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.availMem;
	}

	/**
	 * The number is truncated, not rounded, to one decimal. For 1610612736 bytes, size is 1.5f,
	 * the '.' is at index 1, and "1.5000".substring(0, 3) gives "1.5" followed by the gigabyte
	 * string. Appending "000" makes sure index+2 characters exist.
	 */
	public static String formatSize(Context context, long bytes) {
		String result = "";
		if (bytes >= 1024 * 1024 * 1024) {
			float size = bytes / (1024 * 1024 * 1024f);
			int index = String.valueOf(size).indexOf(".");
			result = ("" + (size + "000")).substring(0, index + 2) + context.getString(R.string.gigabyte);
		} else if (bytes >= 1024 * 1024) {
			float size = bytes / (1024 * 1024f);
			int index = String.valueOf(size).indexOf(".");
			result = ("" + (size + "000")).substring(0, index + 2) + context.getString(R.string.megabyte);
		} else if (bytes >= 1024) {
			float size = bytes / 1024f;
			int index = String.valueOf(size).indexOf(".");
			result = ("" + (size + "000")).substring(0, index + 2) + context.getString(R.string.kikobyte);
		} else {
			// Values under 1024 are printed whole, with no decimal.
			result = Long.toString(bytes) + context.getString(R.string.bytes);
		}
		return result;
	}

	public static float getAvailablePercent(Context context) {
		long availSize = getAvailableMemory(context);
		long totalSize = getTotalMemory();
		// availSize is multiplied by 100 as a long before the division. For example, 1 GB
		// available of 4 GB total gives 25.0.
		return (float) ((100 * availSize) / (double) totalSize);
	}

	public static long getRandomMemorySize() {
		// nextInt(10) yields 0 to 9, so the result is 20 to 29 MB, for example 25 * 1048576.
		return (20 + new Random().nextInt(10)) * 1024L * 1024L;
	}

	/**
	 * Uses the same branches as formatSize but returns the number and the unit separately. Under
	 * 1024 bytes the unit is R.string.bytes.
	 */
	public static SizeText formatSizeText(Context context, long bytes) {
		int index = 0;
		int unitId = R.string.bytes;
		float size = 0;
		String dataSize = "";
		if (bytes >= 1024 * 1024 * 1024) {
			size = bytes / (1024 * 1024 * 1024f);
			unitId = R.string.gigabyte;
			index = String.valueOf(size).indexOf(".");
			dataSize = ("" + (size + "000")).substring(0, index + 2);
		} else if (bytes >= 1024 * 1024) {
			size = bytes / (1024 * 1024f);
			unitId = R.string.megabyte;
			index = String.valueOf(size).indexOf(".");
			dataSize = ("" + (size + "000")).substring(0, index + 2);
		} else if (bytes >= 1024) {
			size = bytes / 1024f;
			unitId = R.string.kikobyte;
			index = String.valueOf(size).indexOf(".");
			dataSize = ("" + (size + "000")).substring(0, index + 2);
		} else {
			dataSize = Long.toString(bytes);
		}
		SizeText result = new SizeText();
		result.unit = context.getString(unitId);
		result.text = dataSize;
		return result;
	}

	public static float getUsedPercent(Context context) {
		return 100 - getAvailablePercent(context);
	}

	/**
	 * If the system is low on memory
	 */
	public static boolean isLowMemory(Context context){
		long totalMemorySize = getTotalMemory();
		long availableMemory = getAvailableMemory(context);
		// Both limits must hold: under about 20% of total and under 200 MB. With 4 GB total, 20%
		// is about 859 MB, so 150 MB available gives true, while 300 MB gives false because it is
		// over 200 MB.
		if(availableMemory < (totalMemorySize * 0.19999999f) && availableMemory < (200 * 1024 * 1024)){
			return true;
		}else {
			return false;
		}
	}

	/**
	 * toString joins text and unit with one space.
	 */
	public static class SizeText {
		public String text = "";
		public String unit = "";

		@Override
		public String toString() {
			return text + " " + unit;
		}
	}
}
