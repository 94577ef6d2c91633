package com.pelsavio.billingsecurity.payguard;

import android.content.Context;
import android.os.Handler;

import com.pelsavio.billingsecurity.model.AppScanTask;

/**
 * Scans one package on an executor thread and posts the result to the handler.
 */
public class AlertTask extends AppScanTask<String> implements Runnable {

	public void configure(Context context, Handler handler, String packageName) {
		init(context, handler, packageName);
	}

	@Override
	public void run() {
		scan();
	}
}
