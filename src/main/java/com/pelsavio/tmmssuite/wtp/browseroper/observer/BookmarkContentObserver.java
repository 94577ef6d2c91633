/*
 * Content observer that posts MSG_SCAN_HISTORY to the shared BrowserHistoryChecker on each change,
 * unless the bookmarkChangeKey flag in AppContextProvider is already true.
 */
package com.pelsavio.tmmssuite.wtp.browseroper.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.pelsavio.tmmssuite.core.base.Action;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.wtp.browseroper.BrowserMonitor;
import com.pelsavio.tmmssuite.wtp.browseroper.kindle.BrowserHistoryChecker;

public class BookmarkContentObserver extends ContentObserver {
	private BrowserHistoryChecker bookmarkChecker = null;
	private Action dataSink = null;

	public BookmarkContentObserver(Context context, Handler handler, Action sink) {
		super(handler);
		Logger.d("new BookMarkContentObserver");
		dataSink = sink;
		// createInstance returns any existing checker, so this context and sink only take effect
		// for the first caller.
		bookmarkChecker = BrowserHistoryChecker.createInstance(context, dataSink);
	}
	
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Logger.d("onChange() called " + selfChange);
		// The flag is true only while the message is being posted, and the scan runs later on the
		// checker's thread, so it covers overlapping onChange calls and not the scan itself.
		if(AppContextProvider.get(BrowserMonitor.bookmarkChangeKey).booleanValue()){
			Logger.e("Bookmark onChanged is scanning, quit");
			return;
		}
		AppContextProvider.set(BrowserMonitor.bookmarkChangeKey, true);
		bookmarkChecker.sendWhat(BrowserHistoryChecker.MessageType.MSG_SCAN_HISTORY);
		AppContextProvider.set(BrowserMonitor.bookmarkChangeKey, false);
	}	
	
}
