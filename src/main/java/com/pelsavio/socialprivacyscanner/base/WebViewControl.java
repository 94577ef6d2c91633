/*
 * Lazily creates one WebView per kind in static fields and hands the same instance back on every
 * later call. Each view is built on the application context, so the cached view does not keep an
 * Activity alive, and has password saving turned off. Each getter guards creation with its own
 * lock.
 */
package com.pelsavio.socialprivacyscanner.base;

import android.content.Context;
import android.webkit.WebView;

import com.pelsavio.tmmssuite.core.sys.Logger;

public class WebViewControl {

	private static WebView twitterWebView;
	private static WebView facebookWebView;

	public static boolean isLoggedin = false;
	public static boolean isPosting = false;

	/**
	 * String literals are interned, so any code synchronizing on the same literal shares this
	 * monitor.
	 */
	static String lock_fb = "lock_fb";
	static String lock_tw = "lock_tw";

	private WebViewControl() {
	}

	public static WebView getFbWebView(Context context) {
		try {
			synchronized (lock_fb) {
				if (facebookWebView == null) {
					facebookWebView = new WebView(context.getApplicationContext());
					facebookWebView.getSettings().setSavePassword(false);
					Logger.info("new a web view facebookWebView ...");
				} else {
					Logger.info("have a facebookWebView ...");
				}
			}
		} catch (Exception e) {
			// If construction throws, the exception is printed and the field, still null, is
			// returned.
			e.printStackTrace();
		}
		return facebookWebView;
	}

	public static WebView getTwWebView(Context context) {
		try {
			synchronized (lock_tw) {
				if (twitterWebView == null) {
					twitterWebView = new WebView(context.getApplicationContext());
					twitterWebView.getSettings().setSavePassword(false);
					Logger.info("new a web view twitterWebView ...");
				} else {
					Logger.info("have a twitterWebView ...");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return twitterWebView;
	}
}
