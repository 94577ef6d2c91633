package com.pelsavio.tmmssuite.wtp.browseroper;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.app.module.ModuleBase;
import com.pelsavio.tmmssuite.core.base.Action;
import com.pelsavio.tmmssuite.core.base.DataKey;
import com.pelsavio.tmmssuite.core.base.DataMap;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.wtp.browseroper.observer.BookmarkContentObserver;
import com.pelsavio.tmmssuite.wtp.browseroper.kindle.BrowserHistoryChecker;
import com.pelsavio.tmmssuite.wtp.browseroper.kindle.ChromeHistoryObserver;
import com.pelsavio.tmmssuite.wtp.browseroper.kindle.KindleBrowser;
import com.pelsavio.tmmssuite.wtp.browseroper.kindle.SamsungBrowserDetector;

public class BrowserMonitor extends ModuleBase{
    public static final Object LOCK = new Object();
	public static final DataKey<Action> blockedActionKey=new DataKey<Action>("KeyWtpHistoryBlockedAction");
	public static final DataKey<Action> historyCheckActionKey=new DataKey<Action>("KeyWtpHistoryCheckAction");
	public static final DataKey<Action> accessibilityDestroyedKey=new DataKey<Action>("KeyWtpAccessibilityDestroyedAction");
	public static final DataKey<Action> showToastKey=new DataKey<Action>("KeyShowToastAction");
	public static final DataKey<Action> popUpActionKey=new DataKey<Action>("KeyShowOrHidePopUpAction");
	public static final DataKey<Boolean> bookmarkChangeKey=new DataKey<Boolean>("KeyWtpBookMarkOnChange", false);
	public static final DataKey<Integer> actionTypeKey=new DataKey<Integer>("KeyActionType", 0);
	public static Uri historyUri=null;
	private ContentResolver contentResolver= null;
	private BookmarkContentObserver historyObserver= null;
	private ChromeHistoryObserver browserObserver= null;
	private ChromeHistoryObserver chromeBookmarkObserver= null;
	private ChromeHistoryObserver bookmarkObserver= null;
	static {
		try {
			System.loadLibrary("tmwtp");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}catch (SecurityException e1) {
			e1.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}	
	}

	public BrowserMonitor(){
		Logger.verboseUntagged("new BrowserMonitor");
	}
	
	public boolean isHistoryUrl(String url){
		return matchUrl(url);
	}
	
	/**
	 * The manufacturer check comes first, so on Xiaomi devices the Samsung browser uri is never
	 * chosen.
	 */
	public static Uri getHistoryUri(){
		Context appContext=AppContextProvider.getContext(AppContextHolder.context);
		if(Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")){
			return Uri.parse("content://com.android.browser.history/history");
		}else if(SamsungBrowserDetector.isInstalled(appContext)){
			return Uri.parse("content://com.sec.android.app.sbrowser.browser/history");
		}else{
			return Uri.parse("content://browser/bookmarks");
		}
	}
	
	@Override
	public void initialize(){
		super.initialize();

		Logger.verboseUntagged("initialize");
		properties.set(nameKey, "BrowserMonitor");
		// Initialization always resets the bookmark-change flag to false.
		AppContextProvider.put(bookmarkChangeKey, false);
	}
	
	@Override
	protected void dispatchAction(DataMap event){
		Action action=null;
		// Codes 1, 2, 20, 30 and 40 select an action. Any other code, including the default 0, or
		// a code with no registered action, does nothing.
		switch(event.get(actionTypeKey)){
		case 1:
			action=properties.get(blockedActionKey);
			break;
		case 2:
			action=properties.get(historyCheckActionKey);
			break;
		case 20:
			action=properties.get(accessibilityDestroyedKey);
			break;
		case 30:
			action=properties.get(showToastKey);
			break;
		case 40:
			action=properties.get(popUpActionKey);
			break;
		default:
			break;
		}
		// Each selected action gets the event data, then executes, then finishes, in that order.
		if(action!=null){
			action.setData(event);
			action.execute();
			action.finish();
		}
	}
	
	@Override
	protected boolean startMonitoring(){
		// On a supported SDK the history checker is created. From API 23 on it returns here, so no
		// content observers are registered.
		if (WTPService.isSdkSupported()) {
			BrowserHistoryChecker.createInstance(AppContextProvider.getContext(AppContextHolder.context), getHandler());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return true;
			}
		}

		Context appContext=AppContextProvider.getContext(AppContextHolder.context);
		contentResolver= appContext.getContentResolver();
		Uri kindleUri = KindleBrowser.getKindleUri(appContext);
		historyObserver= new BookmarkContentObserver(appContext,new Handler(),getHandler());
		historyUri = getHistoryUri();
		// A Kindle uri, when present, is observed instead of the history uri. historyUri is static
		// and is reassigned on every start.
		contentResolver.registerContentObserver(kindleUri!=null? kindleUri:historyUri, true, historyObserver);
		chromeBookmarkObserver=new ChromeHistoryObserver(appContext,new Handler(),getHandler(),true);
		contentResolver.registerContentObserver(Uri.parse("content://com.chrome.beta.browser/bookmarks"), true, chromeBookmarkObserver);
		return true;
	}
}
