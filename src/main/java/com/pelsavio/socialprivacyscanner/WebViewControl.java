/*
 * Holds one WebView for the whole process, created lazily under a lock from the application
 * context, plus two static flags that any caller can read or change.
 */
package com.pelsavio.socialprivacyscanner;

import android.content.Context;
import android.webkit.WebView;

import com.pelsavio.tmmssuite.core.sys.Logger;

public class WebViewControl {
    public static boolean isLoggedin = false;
    public static boolean isPosting = false;
    static String lock = "lock";
    private static WebView instance;

    //only one instance
    public static WebView getWebViewService(Context context) {
        try {
	    synchronized (lock) {
		if (instance == null) {
		    // Using the application context stops the shared view from keeping the first calling
		    // activity alive.
		    instance = new WebView(context.getApplicationContext());
		    instance.getSettings().setSavePassword(false);
		    Logger.info("new a web view instance ...");
		} else {
		    Logger.info("have a instance ...");
		}
	    }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    public static void setWebView(WebView w) {
        instance = w;
    }
}
