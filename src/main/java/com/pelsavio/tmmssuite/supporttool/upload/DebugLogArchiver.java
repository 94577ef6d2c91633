package com.pelsavio.tmmssuite.supporttool.upload;

import android.content.Context;

import com.pelsavio.tmmssuite.supporttool.transport.LogCollector;
import com.pelsavio.tmmssuite.supporttool.transport.LogCollectorConfig;

import java.io.File;

/**
 * Zips the saved debug or crash logs into the support-tool zip folder, keeping at most the
 * configured number of zips.
 */
public class DebugLogArchiver {
	private LogCollector store;

	public void init(Context context) {
		LogCollectorConfig.init(context);
		store = new LogCollector(context);
	}

	/** @param flag 100 general, 102 crash, 103 SimLock */
	public File saveToZip(int flag) {
		File zip = store.compressByType(flag);
		store.limitZipCount(LogCollectorConfig.getTempAmount());
		return zip;
	}
}
