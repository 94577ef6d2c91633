/*
 * Scans one installed package and reports the outcome to a Handler as a Message. init must run
 * first to supply the context, handler and package name. scan then loads the package info with
 * signatures, passes it to MarsScanHelper and hands the result to sendResult, which packs it into
 * a Bundle.
 */
package com.pelsavio.billingsecurity.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelsavio.tmmssuite.antimalware.MarsScanHelper;
import com.pelsavio.tmmssuite.antimalware.scan.ScanResult2;

public class AppScanTask<T> {
	
	protected String pkgName;
	/**
	 * Read only in sendResult; once it is true, any result is dropped.
	 */
	protected boolean cancelled = false;
	protected Context context;

	protected Handler handler;
	
	public AppScanTask() {
	}

	public void scan() {
		if (pkgName == null)
			return;
		PackageManager pm = context.getPackageManager();
		PackageInfo pkgInfo = null;
		// If the package cannot be looked up, scan ends quietly and no message is sent.
		try {
			pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
		} catch (Exception e) {
			return;
		}
		ScanResult2 result = MarsScanHelper.scanPackage(pkgInfo);
		sendResult(result);
	}

	public void init(Context context, Handler handler, T data) {
		this.context = context;
		this.handler = handler;
		// Although the class is generic, data is cast to String, so it must be a package name.
		this.pkgName = (String) data;
	}

	/**
	 * Sends what = 100 unless the task is cancelled or the result or handler is null. The result
	 * is copied into an AppScanResult. The original-app fields are added only for category 1.
	 */
	public void sendResult(ScanResult2 result) {
		if (cancelled)
			return;
		if (result != null && handler != null) {
			AppScanResult appResult = new AppScanResult();
			appResult.packageName = result.pkgName;
			appResult.success = result.marsResult.statusCode == 200;
			try {
				appResult.category = Integer.parseInt(result.detail.category);
			} catch (Exception e) {
				appResult.category = 0;
			}
			// isOri is 1 when the scan named no virus and -1 otherwise.
			appResult.isOri = result.virusName == null ? 1 : -1;
			appResult.oriLabel = result.appName;
			Message msg = new Message();
			msg.what = 100;
			Bundle b = new Bundle();
			// The bundle carries the name given to init, not the package name from the scan
			// result; receivers must look for these exact keys.
			b.putString("key_pkg_name", pkgName);
			b.putBoolean("key_success", appResult.success);
			if (appResult.success) {
				b.putInt("key_category", appResult.category);
				if (appResult.category == 1) {
					b.putInt("key_isOri", appResult.isOri);
					b.putString("key_orilabel", appResult.oriLabel);
					b.putString("key_oriurl", appResult.oriUrl);
				}
			}
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}
}
