/*
 * Content observer that, on each change, posts a scan request to the shared BrowserHistoryChecker.
 * It posts the beta-bookmarks scan when built with isChromeBeta, and the history-plus-bookmarks
 * scan otherwise. While the public static scanning flag is true, changes are dropped.
 */
package com.pelsavio.tmmssuite.wtp.browseroper.kindle;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.pelsavio.tmmssuite.core.base.Action;
import com.pelsavio.tmmssuite.core.sys.Logger;

public class ChromeHistoryObserver extends ContentObserver {
	private BrowserHistoryChecker bookmarkChecker = null;
	private Action dataSink = null;
	private boolean isChromeBeta = false;
	public static boolean scanning = false;

	public ChromeHistoryObserver(Context context, Handler handler, Action sink, boolean isChromeBeta) {
		super(handler);
		dataSink = sink;
		// createInstance returns any existing checker, so this context and sink only take effect
		// for the first caller.
		bookmarkChecker = BrowserHistoryChecker.createInstance(context, dataSink);
		this.isChromeBeta = isChromeBeta;
	}
	
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Logger.d("Chrome browser history onChange() called " + selfChange);
		if(scanning)
			return;
        bookmarkChecker.sendWhat(isChromeBeta?BrowserHistoryChecker.MessageType.MSG_SCAN_HISTORY_CHROME_BETA:BrowserHistoryChecker.MessageType.MSG_SCAN_HISTORY_CHROME);
	}	
	
}
