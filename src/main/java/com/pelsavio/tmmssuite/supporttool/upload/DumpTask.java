package com.pelsavio.tmmssuite.supporttool.upload;

import android.content.Context;
import android.os.Handler;

import com.pelsavio.tmmssuite.supporttool.deviceinfo.DeviceInfoReporter;
import com.pelsavio.tmmssuite.supporttool.model.CollectionSettings;
import com.pelsavio.tmmssuite.supporttool.transport.LogCollector;

import java.io.File;
import java.util.ArrayList;

/**
 * Writes the device information report into the log store's dump folder.
 */
public class DumpTask extends DeviceInfoReporter {

	public DumpTask(Handler handler, CollectionSettings settings, Context context) {
		setHandler(handler);
		setConfig(settings);
		setContext(context);
	}

	public boolean dump() {
		loadConfig();
		ArrayList<String> info = new ArrayList<String>();
		collectDeviceInfo(info, false);
		LogCollector store = new LogCollector(getContext());
		new File(store.getStoragePath() + "/files/log/dump/").mkdirs();
		return store.saveSysInfo(info);
	}
}
