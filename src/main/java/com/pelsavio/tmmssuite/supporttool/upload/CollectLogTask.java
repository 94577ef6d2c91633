package com.pelsavio.tmmssuite.supporttool.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pelsavio.tmmssuite.supporttool.model.CollectionSettings;
import com.pelsavio.tmmssuite.supporttool.report.factory.ReportSenderFactory;
import com.pelsavio.tmmssuite.supporttool.report.sender.ReportSender;

import java.io.File;

/**
 * The support tool's collection run: logcat lines into the log store until stopped or timed
 * out, then zipped, the log folder cleaned, and the zip sent.
 */
public class CollectLogTask {
	private final Handler handler;
	private final Context context;
	private final CollectionSettings settings;
	private final LogCollector collector;
	private final com.pelsavio.tmmssuite.supporttool.transport.LogCollector store;
	private File zipFile;

	public CollectLogTask(Handler handler, Context context, CollectionSettings settings) {
		this.handler = handler;
		this.context = context;
		this.settings = settings;
		collector = new LogCollector(handler, context, settings);
		store = new com.pelsavio.tmmssuite.supporttool.transport.LogCollector(context);
	}

	/** Blocks until the collection ends, then saves the kept lines. */
	public void start() {
		collector.setSaveLocal(true);
		collector.collectLog();
		collector.saveLocally();
	}

	public void stop(boolean save) {
		collector.setSaveLocal(save);
		collector.stop();
	}

	public File zipLogFolder() {
		zipFile = store.compressByType(100);
		return zipFile;
	}

	public void cleanLogFolder() {
		store.deleteDebugLogs();
	}

	/** Sends the zip made by zipLogFolder and posts the outcome (what 4, "RESULT") to the handler. */
	public void sendZipFile() {
		ReportSender sender = ReportSenderFactory.create(settings.getCommDataObject().getSenderType());
		boolean sent = false;
		if (sender != null && zipFile != null) {
			sender.setContext(context);
			sender.setReportFile(zipFile);
			sender.setCommData(settings.getCommDataObject());
			sent = sender.send();
		}
		Message m = LogCollector.buildMessage(sent ? "Result is OK, the report was sent" : "Result is fail, please contact support");
		handler.sendMessage(m);
	}
}
